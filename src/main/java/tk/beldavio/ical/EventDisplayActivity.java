package tk.beldavio.ical;

import android.os.Bundle;

import tk.beldavio.icalimportexport.premium.R;

/**
 * Full-screen host of EventDisplayFragment. The caller fills the fragment's static pending slot
 * (setPendingComponents or setPendingStatusObjects) before starting this activity; extras of the
 * starting intent reach the fragment in place of arguments.
 */
public class EventDisplayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout declares the fragment itself, as the transparent host's layout does.
        setContentView(R.layout.activity_event_display);
    }
}
