/*
 * Runs the certificate flow end to end against a local HTTPS MockWebServer whose key and
 * self-signed certificate come from the test resources. The test stores a daily import schedule
 * aimed at that server and fires the alarm for RunningMuini. It expects a failed handshake, no
 * imported events and the error notification. It then starts CertFixActivity from that
 * notification's intent, presses the dialog's neutral button, runs the started services again, and
 * expects one request and two imported events. The server field is created in the @Before method
 * and shut down in the @After method, so each test gets its own server.
 */
package tk.beldavio.ical.jobs.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.CertFixActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.icalimportexport.premium.R;

/**
 * A planned import from an HTTPS server with a self-signed certificate fails with the certificate
 * notification; from it, CertFixActivity lets the user trust the certificate and runs the import
 * again, which then goes through.
 */
public class UntrustedCertificateTest extends AppTestBase {

    private MockWebServer server;

    @Before
    public void startSelfSignedServer() throws Exception {
        server = new MockWebServer();
        // The test expects the app not to trust this certificate at first, which is why the first
        // run must end with error_ssl_no_trust.
        PemTls.serve(server, getClass().getResourceAsStream("/startup/selfsigned.crt"),
                getClass().getResourceAsStream("/startup/selfsigned.key"));
        // The body is read once here; dispatch hands out a clone, because sending a Buffer drains
        // it, and a second request would otherwise get an empty body.
        final Buffer calendar = new Buffer().readFrom(getClass().getResourceAsStream("/startup/two-events.ics"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path is ignored, so any path on this server gets the same calendar.
                return new MockResponse().setHeader("Content-Type", "text/calendar").setBody(calendar.clone());
            }
        });
        // Port 0 lets the system pick a free port; the schedule's address reads it back through
        // getPort.
        server.start(InetAddress.getByName("localhost"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void untrustedServerIsTrustedFromTheNotificationAndTheImportRunsAgain() throws Exception {
        // Planned runs are licensed: the store answers paid. The app then goes to the background,
        // where alarms find it: no screen to ask the user in.
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        // Pause and stop come right after launch, so the alarm later finds the app in the
        // background, where it cannot ask the user.
        launch().pause().stop();

        long calendarId = addCalendar("Personal");
        // A planned daily import, stored and planned as its screens do; it notifies errors only.
        Schedule schedule = new Schedule(false, true, false, false);
        schedule.setType(Schedule.TYPE.IMPORT);
        schedule.setAdapter(CredentialInputAdapter.fromUri(Uri.parse("https://127.0.0.1:" + server.getPort() + "/two-events.ics")));
        schedule.setConfiguration(new ImportConfiguration());
        schedule.setCalendarId(calendarId);
        schedule.setInterval(Interval.forInterval(AlarmManager.INTERVAL_DAY));
        // saveSchedule's return value replaces the local schedule, so getId gives the stored id
        // that the notification lookup below needs.
        schedule = Database.getInstance(app).saveSchedule(schedule);
        // fireAlarmOf below fires the planned alarm at once instead of waiting a day for
        // getNextRunTime.
        JobService.requestAddForRetrigger("test", app, JobService.createWho(schedule).setNextSync(schedule.getNextRunTime()));
        runStartedServices();
        fireAlarmOf(RunningMuini.class);

        // Zero requests: the TLS handshake fails before the server records any HTTP request.
        assertEquals(0, server.getRequestCount());
        assertEquals(0, eventCount(calendarId));
        // The notification is looked up by the schedule id cast to int.
        Notification notification = notification((int) schedule.getId());
        assertEquals(app.getString(R.string.running_muini_scheduled_operation_failed), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.error_ssl_no_trust), shadowOf(notification).getContentText().toString());

        // getSavedIntent gives the Intent inside the notification's PendingIntent, so the activity
        // starts as a tap on the notification would start it.
        Intent certFix = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CertFixActivity.class.getName(), certFix.getComponent().getClassName());
        CertFixActivity activity = Robolectric.buildActivity(CertFixActivity.class, certFix).setup().get();
        press(awaitDialog(R.string.dialog_certificate_title), DialogInterface.BUTTON_NEUTRAL);
        // A finishing activity shows that the press was handled and the screen closed itself.
        assertTrue(activity.isFinishing());

        // The rerun requested from CertFixActivity happens only here; one request and two events
        // show that the handshake now passes.
        runStartedServices();
        assertEquals(1, server.getRequestCount());
        assertEquals(2, eventCount(calendarId));
    }

    /** Fires the alarm that starts this service, as the phone's alarm manager does when it is due. */
    private void fireAlarmOf(Class<?> service) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the class name of the component in their saved intent; only
            // the first match fires, then the method returns.
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                // Firing only delivers the intent, so the service it started has to be run before
                // the caller checks results.
                runStartedServices();
                return;
            }
        }
        // Reached when no planned alarm targets the service, for example when the schedule was
        // never planned.
        throw new AssertionError("No alarm starts " + service.getSimpleName());
    }
}
