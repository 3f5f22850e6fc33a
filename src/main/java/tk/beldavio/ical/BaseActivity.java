/*
 * Base activity for the app's screens that sets up the toolbar and loading panel when a layout is
 * set, and builds a shared options menu whose items depend on the subclass and the app type. Menu
 * choices lead to dialogs or other screens. A CalendarManager follows its lifecycle: registered in
 * onCreate, notified on resume and pause, and released in onDestroy. While resumed, the activity
 * is the application's current activity. The nested listeners handle the donate and PayPal dialog
 * buttons, and request codes 8896 and 8897 link the license screen back to onActivityResult.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.util.Locale;

import tk.beldavio.android.deprecatedutils.util.IntentUtils;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.fragments.settings.SettingsFragment;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.icalimportexport.premium.R;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    private CalendarManager lifecycleTracker;
    private LoadingPanel loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reflection on a private platform field; any failure, such as the field being absent, is
        // swallowed so the activity still starts with the default menu behaviour.
        try {
            // Forces the overflow menu even on devices with a hardware menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // Ignore
        }

        // The tracker is held for the activity's whole life and released in onDestroy to balance
        // this registration.
        lifecycleTracker = CalendarManager.getOrCreate(this);
        lifecycleTracker.register(this);
    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        // Expects the layout to contain a Toolbar with id toolbar, which becomes the action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Runs after the toolbar is set, since both calls act on the result of getSupportActionBar().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.loadingView = (LoadingPanel) findViewById(R.id.loading);
    }

    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    public LoadingPanel getLoadingView() {
        return loadingView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.menu_new, menu);
        // Settings appears only in BaseActivity2, which the settings handler casts to. Donate is
        // hidden on the license screen, and unlock shows only for the GENERIC app type outside
        // LicenseActivity.
        if (!(this instanceof BaseActivity2)) {
            menu.findItem(R.id.menu_settings).setVisible(false);
        }
        menu.findItem(R.id.menu_donate).setVisible(!(this instanceof LicenseActivity));
        boolean toUnlock = false;
        if (AppType.getType(this) == AppType.TYPE.GENERIC && !(this instanceof LicenseActivity)) {
            toUnlock = true;
        }
        menu.findItem(R.id.menu_unlock).setVisible(toUnlock);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.menu_help) {
            DialogFactory.showAbout(this);
        } else if (item.getItemId() == R.id.menu_changelog) {
            DialogFactory.showChangelogDialog(this, null);
        } else if (item.getItemId() == R.id.menu_license) {
            DialogFactory.showLicenseDialog(this);
        } else if (item.getItemId() == R.id.menu_donate) {
            DialogFactory.showDonateDialog(this, new DonateClickListener(), new PaypalClickListener(), null);
        } else if (item.getItemId() == R.id.menu_support) {
            DialogFactory.showSupportDialog(this, new SupportEmailSender(this, "Support"), null);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_unlock) {
            startActivity(new Intent(this, LicenseActivity.class));
        } else if (item.getItemId() == R.id.menu_settings) {
            // Skips opening settings again when the settings fragment already fills the content
            // container.
            if (!(getSupportFragmentManager().findFragmentById(R.id.content_start_fragment) instanceof SettingsFragment)) {
                ((BaseActivity2) this).startFragment(SettingsFragment.class, new Bundle(), 0, true);
            }
        }


        // Every branch falls through to the superclass, so the returned value comes from it rather
        // than from whether an item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // Sets this activity as current context
        ICalApplication.setCurrentActivity(this);

        // Rebuilds the menu on every resume so the item visibilities reflect the current app type,
        // for example after returning from the license screen.
        this.supportInvalidateOptionsMenu();

        this.lifecycleTracker.onActivityResumed();

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 8896 comes from a DonateClickListener created with finishOnSuccess, so this activity
        // closes once the license screen returns. 8897 is consumed without action, and other codes
        // go to the superclass.
        if (requestCode == 8896) {
            finish();
        } else if (requestCode != 8897) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onDestroy() {
        this.lifecycleTracker.release();

        super.onDestroy();
    }

    public CalendarManager getLifecycleTracker() {
        return this.lifecycleTracker;
    }

    protected void onPause() {
        // Cleared on pause so the application does not keep pointing at this activity while it is
        // in the background.
        ICalApplication.setCurrentActivity(null);

        this.lifecycleTracker.onActivityPaused();

        super.onPause();
    }


    public boolean isLicensed() {
        return LicenseController.getInstance(this).isPremium();
    }

    /**
     * Handles the donate button: outside the GENERIC app type it opens a store listing, and for
     * GENERIC it starts the license screen for a result.
     */
    public class DonateClickListener implements DialogInterface.OnClickListener {

        private boolean finishOnSuccess;

        private DialogInterface.OnClickListener fallbackListener;

        public DonateClickListener(boolean finishOnSuccess) {
            super();
            this.finishOnSuccess = finishOnSuccess;
        }

        public DonateClickListener(DialogInterface.OnClickListener listener) {
            this(false);
            this.fallbackListener = listener;
        }

        public DonateClickListener() {
            this(false);
        }

        public void onClick(DialogInterface dialog, int which) {

            if (AppType.getType(BaseActivity.this) != AppType.TYPE.GENERIC) {
                try {
                    String packageName = getPackageName();

                    // Derives the listing's package id: "a.b.trial" becomes "a.b", and any other
                    // name such as "a.b" becomes "a.b.premium". replace removes every ".trial"
                    // occurrence, not only the suffix.
                    if (packageName.endsWith(".trial")) {
                        packageName = packageName.replace(".trial", "");
                    } else {
                        packageName += ".premium";
                    }

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (Exception e) {
                    // If the store intent fails, for instance when no app handles market URIs, the
                    // payment web page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.license_payment_url))));
                }

                if (finishOnSuccess) {
                    finish();
                }
            } else {
                // The request code tells onActivityResult whether to finish this activity when the
                // license screen returns.
                int requestCode = finishOnSuccess
                                  ? 8896
                                  : 8897;

                startActivityForResult(new Intent(BaseActivity.this, LicenseActivity.class), requestCode);
            }

            // The fallback listener runs after either branch.
            if (fallbackListener != null) {
                fallbackListener.onClick(dialog, which);
            }
        }
    }

    public class PaypalClickListener implements DialogInterface.OnClickListener {
        private boolean finishAfter;

        private DialogInterface.OnClickListener listener;

        public PaypalClickListener(boolean finishAfter) {
            this.finishAfter = finishAfter;
        }

        public PaypalClickListener(DialogInterface.OnClickListener listener) {
            this(false);
            this.listener = listener;
        }

        public PaypalClickListener() {
            this(false);
        }

        public void onClick(DialogInterface dialog, int which) {

            DialogFactory.showBeerDialog(BaseActivity.this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A which of zero or less opens no link, but the finish and listener steps
                    // below still run.
                    if (which > 0) {
                        // which is the chosen count at 3.5 each, formatted to two decimals, with
                        // the decimal comma some locales produce turned into a dot: which 3 gives
                        // "10.50".
                        String price = String.format("%.02f", 3.5 * which).replace(',', '.');

                        String server = getApplicationContext()
                                .getString(R.string.paypal_link, Locale.getDefault().getCountry(), which, price);
                        IntentUtils.openUri(BaseActivity.this, server);
                    }

                    if (finishAfter) {
                        finish();
                    }

                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
