/*
 * Sends back presses and finish calls through an optional exit prompt. Subclasses decide through
 * shouldConfirmExit whether to prompt. The prompt asks for a store rating only outside the GENERIC
 * app type while rating is still enabled in preferences. Each dialog button closes the activity
 * through exitActivity, which calls the superclass finish directly so the prompt is not shown
 * again.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tools.DialogFactory;

public abstract class ExitConfirmActivity extends CalendarSelectionActivity {

    private Preferences settings;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = Preferences.getInstance(getApplicationContext());
    }


    private void promptRatingOrExit() {
        if (AppType.getType(this) != AppType.TYPE.GENERIC
                && settings.isRatingEnabled()) {
            DialogFactory.showRateDialog(this,
                    new RateClickListener(),
                    new ExitClickListener(),
                    new NoRateClickListener());
        } else {
            exitActivity();
        }
    }

    private void exitActivity() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Bypasses shouldConfirmExit and the rating dialog entirely.
     */
    public void finishWithoutPrompt() {
        super.finish();
    }

    public void finish() {
        if (shouldConfirmExit()) {
            promptRatingOrExit();
        } else {
            super.finish();
        }
    }

    public abstract boolean shouldConfirmExit();

    private class RateClickListener implements
                                    android.content.DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            // Rating is switched off before the store opens, so the prompt does not return. A
            // failed store launch is ignored, and the activity still closes.
            settings.setRatingEnabled(false);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                // Ignore
            }

            exitActivity();
        }
    }

    private class NoRateClickListener implements
                                      android.content.DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            settings.setRatingEnabled(false);

            exitActivity();
        }
    }

    private class ExitClickListener implements
                                    android.content.DialogInterface.OnClickListener {

        /**
         * Leaves rating enabled, so the prompt appears again on the next confirmed exit.
         */
        public void onClick(DialogInterface dialog, int which) {
            exitActivity();
        }
    }
}
