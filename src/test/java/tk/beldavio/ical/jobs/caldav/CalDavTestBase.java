package tk.beldavio.ical.jobs.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Process;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.sync.SyncService;
import tk.beldavio.ical.sync.SyncerReportActivity;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The CalDAV server on 127.0.0.1, the user's steps on the CalDAV screens, and the system's sync
 * manager, which runs the sync adapter for the syncs the app requested.
 */
public abstract class CalDavTestBase extends AppTestBase {

    private static final String[] GOOGLE_HOSTS = {"accounts.google.com", "www.googleapis.com", "apidata.googleusercontent.com"};

    protected CalDavServer server;

    private ProxySelector systemProxies;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (systemProxies != null) {
            ProxySelector.setDefault(systemProxies);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    /** The device trusts the server's certificate: the user accepted it in the app before. */
    protected void trustServerCertificate() throws Exception {
        ICalApplication.certificateStore.persistCertificate(CalDavServer.certificate());
    }

    /**
     * Google's hosts are reached through an HTTP proxy, the server, which tunnels them to itself
     * (their port 443 needs no privilege that way), and the system trusts the server's
     * certificate: settings of the JVM, as a phone's proxy setting and CA store.
     */
    protected void reachGoogleThroughServer() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("caldav", CalDavServer.certificate());
        File trustStore = new File(app.getCacheDir(), "system-ca.p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "system".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "system");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        trustServerCertificate();
        systemProxies = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Arrays.asList(GOOGLE_HOSTS).contains(uri.getHost()) ? Collections.singletonList(proxy) : systemProxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** From the dashboard to the connect screen of the provider "Nextcloud", a server of one's own. */
    protected void openConnectScreen(StartActivity activity) {
        openProvider(activity, "Nextcloud");
    }

    /** From the dashboard over the CalDAV overview to the provider's screen. */
    protected void openProvider(StartActivity activity, String provider) {
        activity.findViewById(R.id.fragment_dashboard_caldav).performClick();
        idle();
        activity.findViewById(R.id.fragment_caldavoverview_connect).performClick();
        idle();
        click(activity, provider);
    }

    /** Types the address, user and password into the connect screen and goes on. */
    protected void enterConnection(StartActivity activity, String url, String user, String password) {
        ((EditText) activity.findViewById(R.id.fragment_caldavconnect_url)).setText(url);
        ((EditText) activity.findViewById(R.id.fragment_caldavconnection_username)).setText(user);
        ((EditText) activity.findViewById(R.id.fragment_caldavconnection_password)).setText(password);
        activity.findViewById(R.id.fragment_caldavconnection_proceed).performClick();
        idle();
    }

    /**
     * Connects the server's calendar "Work" from the app's screens with the default settings and
     * turns on the device's automatic sync when asked. Ends on the CalDAV overview.
     */
    protected Account connectAccount(StartActivity activity) throws Exception {
        openConnectScreen(activity);
        enterConnection(activity, server.url(), CalDavServer.USER, CalDavServer.PASSWORD);
        return chooseWork(activity);
    }

    /** Chooses the calendar "Work" on the calendar list and creates the account with the default settings. */
    protected Account chooseWork(StartActivity activity) throws Exception {
        click(activity, "Work");
        activity.findViewById(R.id.fragment_caldavcreate_create).performClick();
        idle();
        activity.findViewById(R.id.fragment_caldavsettings_create).performClick();
        idle();
        press(dialogWith(app.getString(R.string.dialog_master_sync_message)), AlertDialog.BUTTON_POSITIVE);
        press(dialogWith("Work"), AlertDialog.BUTTON_POSITIVE);
        Account[] accounts = AccountManager.get(app).getAccountsByType(AppConstants.packagePrefix);
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    /** Opens the calendar "Work" from the CalDAV overview: its sync history. */
    protected void openCalendar(StartActivity activity) {
        click(activity, app.getString(R.string.activity_one_caldav_title, "Work"));
    }

    /** Pulls the sync history down, as the user does to sync now, and lets the app ask for the sync. */
    protected void pullToSync(StartActivity activity) throws Exception {
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                activity.findViewById(R.id.fragment_one_caldav_progress), "mListener");
        pull.onRefresh();
        runStartedServices();
    }

    /**
     * Does what the system's sync manager does for the sync the app requested for the account:
     * binds SyncService, starts its sync adapter on the calendar authority with the request's
     * extras, and lets the sync run to its end.
     */
    protected void runRequestedSync(Account account) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY);
        assertEquals("sync requested", 1, status.syncRequests);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        final CompletableFuture<SyncResult> finished = new CompletableFuture<>();
        // The adapter takes calls from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.complete(result);
                }
            }, CalendarContract.AUTHORITY, account, status.syncExtras);
        } finally {
            ShadowBinder.reset();
        }
        idle();
        finished.get(10, TimeUnit.SECONDS);
        // Ended: the sync is no longer active.
        status.syncRequests = 0;
    }

    /** Clicks the shown view that holds the text, as the user taps a button or a list row. */
    protected void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), TextView.class,
                shown -> shown.isShown() && text.equals(shown.getText().toString()));
        assertTrue("no view shows " + text, view != null);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    /** The notifications of the account's sync errors. */
    protected List<Notification> syncNotifications() {
        List<Notification> notifications = new ArrayList<>();
        for (Notification notification : notifications()) {
            if (app.getString(R.string.syncer_notification_title).equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /** Taps the notification of the account's sync errors and returns the report it opens. */
    protected Activity openSyncNotification(Account account) throws Exception {
        List<Notification> notifications = syncNotifications();
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.syncer_notification_message, account.name),
                notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
        notifications.get(0).contentIntent.send();
        return startNextActivity(SyncerReportActivity.class);
    }

    /** The dialog on screen whose message holds the text, or null. */
    protected static AlertDialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
