/*
 * Owns one CalDAV client for a server URL and account, created in the constructor, and uses it to
 * list and find remote calendars. initSyncUtils must run before getImportSyncUtils or
 * getExportSyncUtils return anything but null. Both helpers share this manager and the same
 * client.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.Context;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import java.util.List;

import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.inputAdapters.connectionhandles.CalDavSardineFactory;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

public class SyncManager {
    private CalDavSardineImpl sardine;
    private AccountHelper calDavManager;
    private String serverUrl;

    private ImportSyncUtils importSyncUtils;
    private ExportSyncUtils exportSyncUtils;

    public SyncManager(Context context, AccountHelper accountHelper, String serverUrl, String accountName) {
        this.calDavManager = accountHelper;
        this.serverUrl = serverUrl;
        this.sardine = CalDavSardineFactory.createSardine(context, serverUrl, accountName);
    }

    public List<CalDavCalendarWrapper> listCalendars(Account account) {
        // Looks up calendars under the account's base URI from AccountHelper, together with the
        // server URL, through the shared client.
        return CaldavHelper.retrieveCalendars(serverUrl,
            calDavManager.getBaseUri(account),
            sardine);
    }

    public static CalDavCalendarWrapper findCalendar(List<CalDavCalendarWrapper> calendars, CalendarInfo info) {
        // Matches on the stored calendar's full URI.
        return CaldavHelper.findCalendarByUrl(calendars, info.getFullUri());
    }

    public void initSyncUtils(SignalBroadcaster broadcaster, Context context, ProviderAccessor databaseHelper) {
        // Export is built before import; calling this again replaces both helpers, and with them
        // their collected and total counts.
        exportSyncUtils = new ExportSyncUtils(broadcaster, this, context, databaseHelper, sardine);
        importSyncUtils = new ImportSyncUtils(broadcaster, this, context, databaseHelper, sardine);
    }

    public void shutdown() {
        exportSyncUtils.startCollecting();
        importSyncUtils.startCollecting();
    }

    public ExportSyncUtils getExportSyncUtils() {
        return exportSyncUtils;
    }

    public ImportSyncUtils getImportSyncUtils() {
        return importSyncUtils;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
