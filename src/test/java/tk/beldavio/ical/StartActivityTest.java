package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import org.junit.Test;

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

        List<AlertDialog> licence = dialogsTitled(R.string.license_error_title);
        assertEquals(1, licence.size());
        assertTrue(licence.get(0).isShowing());
        assertEquals(app.getString(R.string.license_invalid), message(licence.get(0)));

        // The boot check asked JobService for the missed boot, and the service recorded it.
        assertTrue(Preferences.getInstance(app).getLastBoot() > 0);
    }
}
