/*
 * Floating activity for one event that closes when touched outside its container and reports how
 * it was left: the back button and system back give RESULT_OK, the close button RESULT_CANCELED.
 */
package tk.beldavio.ical;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import tk.beldavio.icalimportexport.premium.R;

public class TransparentEventDisplayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent_event_display);

        final Rect virtualRect = new Rect();

        final View container = findViewById(R.id.activity_transparent_event_display_container);

        // The rectangle is allocated once and refilled on each touch from the container's current
        // visible bounds; returning false leaves the touch to the normal views.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                container.getGlobalVisibleRect(virtualRect);

                if (!virtualRect.contains((int) event.getX(), (int) event.getY())) {
                    finish();
                }

                return false;
            }
        });

        findViewById(R.id.activity_transparent_status_back).setOnClickListener(new View.OnClickListener
                () {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // RESULT_CANCELED makes TransparentStatusActivity finish as well, closing both overlays.
        findViewById(R.id.activity_transparent_status_close).setOnClickListener(new View.OnClickListener
                () {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
