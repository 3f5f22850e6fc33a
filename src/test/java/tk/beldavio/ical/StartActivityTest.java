package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.fragments.DashboardFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.icalimportexport.premium.R;

public class StartActivityTest extends AppTestBase {

    /** Started from the launcher with the store answering unpaid: the dashboard and the licence dialog. */
    @Test
    public void startReachesDashboardAndShowsUnpaidLicence() throws Exception {
        StartActivity activity = launch().get();

        assertTrue(currentFragment(activity) instanceof DashboardFragment);

        List<String> licenceMessages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && title != null && app.getString(R.string.license_error_title).equals(title.getText().toString())) {
                licenceMessages.add(message.getText().toString());
            }
        }
        assertEquals(1, licenceMessages.size());
        assertEquals(app.getString(R.string.license_invalid), licenceMessages.get(0));

        // The boot check asked JobService for the missed boot, and the service recorded it.
        assertTrue(Preferences.getInstance(app).getLastBoot() > 0);
    }
}
