/*
 * Shows the result of a sync for one account and offers to sync again or to edit the account.
 * onCreate picks one of three modes from the extras that the static factories build. A sync-again
 * request starts a job and closes at once. A data Uri is read in the background as a serialized
 * ErrorCollector and shown as one page per calendar with failures. Otherwise a single page shows
 * the passed exception. An unknown account shows a toast, opens the launcher activity and closes,
 * and a report Uri is deleted through the content resolver when the activity finishes.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.BaseActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.caldav.CalDavOverviewFragment;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.icalimportexport.premium.R;

public class SyncerReportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys shared by the factory methods and onCreate; every bundle carries the account name.
     */
    private static String EXTRA_EXCEPTION = "exception";
    private static String EXTRA_DATA = "data";
    private static String EXTRA_ACCOUNT_NAME = "accountname";
    private static String EXTRA_SYNC_AGAIN = "syncagain";
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.SyncerReportActivity");
    private View syncAgainButton;
    private View editAccountButton;
    private Account account;
    private ViewPager viewPager;
    private AccountHelper calDavHelper;

    public static Bundle createDataBundle(String accountName, Uri data) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ACCOUNT_NAME, accountName);
        bundle.putParcelable(EXTRA_DATA, data);
        return bundle;
    }

    public static Bundle createSyncAgainBundle(String accountName) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ACCOUNT_NAME, accountName);
        bundle.putBoolean(EXTRA_SYNC_AGAIN, true);
        return bundle;
    }

    public static Bundle createExceptionBundle(String accountName, Exception e) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ACCOUNT_NAME, accountName);
        bundle.putSerializable(EXTRA_EXCEPTION, e);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_syncerreport);
        syncAgainButton = findViewById(R.id.activity_syncerreport_syncagain);
        editAccountButton = findViewById(R.id.activity_syncerreport_editaccount);

        syncAgainButton.setOnClickListener(this);
        editAccountButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.activity_syncerreport_viewpager);

        LoadingPanel loadingPanel = (LoadingPanel) findViewById(R.id.loading);

        calDavHelper = new AccountHelper(this);
        String accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        this.account = findAccount(accountName);

        if (account == null) {
            showLoadFailure();
        } else {
            cancelNotification(accountName);

            // Checked first, so a sync-again bundle never shows a report.
            if (getIntent().hasExtra(EXTRA_SYNC_AGAIN) && getIntent().getBooleanExtra(EXTRA_SYNC_AGAIN, false)) {
                syncAgain();
                finish();
            } else if (getIntent().hasExtra(EXTRA_DATA)) {
                // The report is read off the UI thread by ErrorCollectorLoader, and its result
                // arrives in showErrors.
                new ErrorCollectorLoader(this, loadingPanel).execute(
                    (Uri) getIntent().getExtras().getParcelable(EXTRA_DATA));
            } else {
                // With no data Uri the exception extra may also be missing, which gives an adapter
                // with no pages.
                ReportPagerAdapter reportPagerAdapter = new ReportPagerAdapter(getSupportFragmentManager(),
                        (Exception) getIntent().getSerializableExtra(EXTRA_EXCEPTION), null, null);
                viewPager.setAdapter(reportPagerAdapter);
            }
        }

    }

    public Account getAccount() {
        return account;
    }

    private void cancelNotification(String account) {
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the account name's hashCode, so only that account's notification
        // is removed.
        notificationManager.cancel(account.hashCode());
    }

    private void showLoadFailure() {
        Toast.makeText(this, R.string.activity_syncerreport_report_loading_failed, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, AppConstants.launcherActivityClass));
        finish();
    }

    private Account findAccount(String account) {
        for (Account acc : calDavHelper.getAccounts()) {
            if (account.equals(acc.name)) {
                return acc;
            }
        }

        return null;
    }

    private void showErrors(ErrorCollector collector) {
        LOG.debug("Initializing collector...");

        // A collector without a map shows nothing and leaves the activity open.
        if (collector.getCollectorMap() == null) {
            LOG.error("Collector map is empty. Closing.");
            return;
        }

        for (CalendarInfo calendarInfo : collector.getCollectorMap().keySet()) {
            LOG.debug("Info: {}", calendarInfo.getDisplayName());
            if (collector.getCollectorMap().get(calendarInfo) == null) {

            }
        }

        showFailedCollectors(collector);
    }

    private boolean hasErrors(ErrorCollector.Collector collector) {
        // A calendar counts as failing when it has an exception, or any FAILED or QUITE_FAILED
        // events in its import or export listener; null means nothing was collected for it.
        if (collector == null) {
            return false;
        } else if (collector.getException() != null) {
            return true;
        } else if (hasFailures(collector.getImportListener())) {
            return true;
        } else if (hasFailures(collector.getExportListener())) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasFailures(CountingProcessListener listener) {
        return listener != null && listener.getSuccess().getCountByState(ProcessListener.STATE.FAILED) + listener.getSuccess()
            .getCountByState(ProcessListener.STATE.QUITE_FAILED) > 0;
    }

    private void showFailedCollectors(ErrorCollector collector) {
        // The two lists are filled in step, so index i of infos names the calendar of collector i,
        // which the adapter relies on.
        List<CalendarInfo> infos = new ArrayList<>();
        List<ErrorCollector.Collector> collectorList = new ArrayList<>();

        for (CalendarInfo calendarInfo : collector.getCollectorMap().keySet()) {
            ErrorCollector.Collector collectorItem = collector.getCollectorMap().get(calendarInfo);
            if (hasErrors(collectorItem)) {
                infos.add(calendarInfo);
                collectorList.add(collectorItem);
            }
        }

        // Page order follows the map's key iteration order.
        ReportPagerAdapter reportPagerAdapter = new ReportPagerAdapter(getSupportFragmentManager(), collector.getOverallException(), infos, collectorList);
        viewPager.setAdapter(reportPagerAdapter);
    }

    @Override
    protected void onDestroy() {
        // Only when finishing, so a configuration change that recreates the activity keeps the
        // report for the new instance.
        if (isFinishing() && getIntent().hasExtra(EXTRA_DATA)) {
            Uri report = getIntent().getParcelableExtra(EXTRA_DATA);
            getContentResolver().delete(report, null, null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        ClickGuard.guard(view);

        if (view == syncAgainButton) {
            syncAgain();
            finish();
        } else if (view == editAccountButton) {
            openEditAccount();
            finish();
        }
    }

    private void syncAgain() {
        // Requests a new sync job for this account only.
        JobService.requestStart("SyncerReport", this, JobService.createWhoFromAccount(this, account));
        Toast.makeText(this, R.string.activity_syncerreport_syncstarted, Toast.LENGTH_SHORT).show();
    }

    private void openEditAccount() {
        Intent intent = new Intent(this, StartActivity.class);
        StackRebuilder stackRebuilder = new StackRebuilder();
        // Rebuilds StartActivity's back stack with CalDavOverviewFragment on it.
        stackRebuilder.addFragment(CalDavOverviewFragment.class).putInto(intent);
        startActivity(intent);
    }

    /**
     * Pages are the optional global exception at position 0 followed by one page per failing
     * calendar; for example, with an exception and two calendars count is 3, and position 2 maps
     * to collector index 1.
     */
    private class ReportPagerAdapter extends FragmentPagerAdapter {

        private final Exception globalException;
        private final List<CalendarInfo> calendarInfos;
        private final List<ErrorCollector.Collector> collectors;
        /**
         * Fixed at construction from the arguments; later changes to the lists are not reflected.
         */
        private int count = 0;

        public ReportPagerAdapter(FragmentManager fm, Exception globalException, List<CalendarInfo> calendarInfos,
            List<ErrorCollector.Collector> collectors) {
            super(fm);
            if (globalException != null) {
                count++;
            }

            if (calendarInfos != null) {
                count += calendarInfos.size();
            }

            this.globalException = globalException;
            this.calendarInfos = calendarInfos;
            this.collectors = collectors;
        }

        @Override
        public Fragment getItem(int position) {
            if (globalException != null && position == 0) {
                return SyncerReportFragment.newExceptionFragment(globalException);
            } else {
                if (globalException != null) {
                    position--;
                }
                // Shifting by one when a global page exists maps pager positions onto list
                // indices.
                return SyncerReportFragment.newCollectorFragment(collectors.get(position), calendarInfos.get(position));
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (globalException != null && position == 0) {
                return getResources().getString(R.string.list_item_syncerreport_global_errors);
            } else {
                if (globalException != null) {
                    position--;
                }
                // Uses the same shift as getItem, so titles and fragments stay aligned.
                return calendarInfos.get(position).getDisplayName();
            }
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    private class ErrorCollectorLoader extends LoadingTask {

        public ErrorCollectorLoader(Activity activity, LoadingPanel loadingPanel) {
            super(activity, loadingPanel);
        }

        /**
         * Deserializes the ErrorCollector from the Uri's input stream; any failure is thrown on
         * unchanged.
         */
        protected ErrorCollector readCollector(Uri data) {
            ObjectInputStream inputStream = null;
            try {
                inputStream = new ObjectInputStream(getContentResolver().openInputStream(data));
                return (ErrorCollector) inputStream.readObject();
            } catch (Exception e) {
                // rethrow never returns; the throw only tells the compiler this path ends.
                throw rethrow(e);
            } finally {
                IoUtils.close((ParcelFileDescriptor) null);
                IoUtils.close(inputStream);
            }
        }

        // Passes checked exceptions on unchanged without declaring them.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        @Override
        protected void onError(Exception e) {
            // A report that can't be read sends the user to the launcher, the same as an unknown
            // account.
            showLoadFailure();
        }

        @Override
        protected void onResult(Object object) {
            onReportLoaded((ErrorCollector) object);
        }

        protected void onReportLoaded(ErrorCollector collector) {
            // The base result handling runs before the report is shown.
            super.onResult(collector);
            showErrors(collector);

        }

        @Override
        protected Object doInBackground(Object data) {
            return readCollector((Uri) data);
        }
    }
}
