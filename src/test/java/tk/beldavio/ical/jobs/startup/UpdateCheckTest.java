package tk.beldavio.ical.jobs.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The start asks the update server (a stand-in on this machine, serving the certificate the app
 * pins) at most every two days, and notifies only a version newer than the installed one.
 */
public class UpdateCheckTest extends AppTestBase {

    /** The port of the code's update address; its host name maps to this machine (hosts file). */
    private static final int UPDATE_PORT = 4569;

    private MockWebServer server;

    /** The version the update server announces. */
    private volatile int announced;

    @Before
    public void startUpdateServer() throws Exception {
        server = new MockWebServer();
        PemTls.serve(server, app.getAssets().open("certs/server.crt"), getClass().getResourceAsStream("/certs/server.key"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"app_version\": "
                        + announced + ", \"download_url\": \"https://www.ical-updates.example/ical.apk\"}");
            }
        });
        server.start(InetAddress.getByName("localhost"), UPDATE_PORT);
    }

    @After
    public void stopUpdateServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void notifiesANewerVersionAndAsksAtMostEveryTwoDays() throws Exception {
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        Preferences preferences = Preferences.getInstance(app);

        announced = installed;
        launch();
        assertTrue(server.getRequestCount() > 0);
        assertEquals("/ical/update", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertTrue(preferences.getLastUpdateCheck() > 0);
        assertTrue(notifications().isEmpty());

        // The next start within two days does not ask, so the newer version stays unknown.
        announced = installed + 1;
        launch();
        assertTrue(notifications().isEmpty());

        // Two days and a minute later it asks again, and the newer version is notified.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("lastUpdateCheck", System.currentTimeMillis() - 172860000L).commit();
        launch();
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.update_title), shadowOf(notification).getContentTitle().toString());
        Intent store = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }
}
