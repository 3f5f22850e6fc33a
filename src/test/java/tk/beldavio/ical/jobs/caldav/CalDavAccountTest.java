package tk.beldavio.ical.jobs.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import de.ralrenor.sardine.oauth.TokenSet;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.icalimportexport.premium.R;

public class CalDavAccountTest extends CalDavTestBase {

    /**
     * From the dashboard, a Digest-protected server's calendar becomes an account with its
     * calendar on the device, synced automatically and periodically.
     */
    @Test
    public void connectsAccountFromItsScreens() throws Exception {
        server = new CalDavServer(CalDavServer.Auth.DIGEST);
        StartActivity activity = start();
        Account account = connectAccount(activity);

        AccountManager accounts = AccountManager.get(app);
        assertEquals(CalDavServer.USER + "@" + server.url(), account.name);
        assertEquals(CalDavServer.PASSWORD, accounts.getPassword(account));
        assertEquals(server.url(), accounts.getUserData(account, "baseuri"));
        assertEquals(CalDavServer.USER, accounts.getUserData(account, "username"));
        try (Cursor calendar = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {"name", "calendar_displayName", "account_type", "calendar_color"}, "account_name = ?",
                new String[] {account.name}, null)) {
            assertTrue(calendar.moveToFirst());
            assertEquals(server.url().replace("remote.php/dav/", "calendars/alice/work/"), calendar.getString(0));
            assertEquals("Work", calendar.getString(1));
            assertEquals(AppConstants.packagePrefix, calendar.getString(2));
            // The server's #RRGGBBAA colour, as Android's ARGB.
            assertEquals(0x80FF0000, calendar.getInt(3));
            assertTrue(!calendar.moveToNext());
        }
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY);
        assertEquals(1, periodic.size());
        assertEquals(7200, periodic.get(0).period);
        assertTrue(texts(activity.getWindow().getDecorView()).contains(app.getString(R.string.activity_one_caldav_title, "Work")));
    }

    /** An address typed with http is tried again with https when the server speaks TLS only. */
    @Test
    public void httpAddressIsRetriedOverHttps() throws Exception {
        server = new CalDavServer(CalDavServer.Auth.BASIC, true, false);
        trustServerCertificate();
        Account account = connectAccount(start());
        assertEquals(server.url().replace("http:", "https:"), AccountManager.get(app).getUserData(account, "baseuri"));
    }

    /** Google's sign-in page hands over a code; its token endpoint turns it into the tokens that open the calendars. */
    @Test
    public void connectsGoogleAccountThroughItsSignIn() throws Exception {
        Account account = signInWithGoogle("http://127.0.0.1:9004/?code=" + CalDavServer.CODE);

        String calendars = "https://apidata.googleusercontent.com/caldav/v2/alice@gmail.com/user";
        assertEquals("alice@gmail.com@" + calendars, account.name);
        assertEquals(calendars, AccountManager.get(app).getUserData(account, "baseuri"));
        TokenSet tokens = TokenSet.parse(AccountManager.get(app).getPassword(account));
        assertEquals(CalDavServer.REFRESH_TOKEN, tokens.getRefreshToken().getRefreshToken());
        assertEquals(CalDavServer.ACCESS_TOKEN, tokens.getAuthorizationToken().getAccessToken());
        List<String> requests = server.requests();
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /oauth2/v4/token ") && requests.get(0).contains("grant_type=authorization_code"));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /oauth2/v4/token ") && requests.get(1).contains("grant_type=refresh_token"));
        assertEquals(Arrays.asList("PROPFIND /caldav/v2/alice@gmail.com/user", "PROPFIND /principals/alice/",
                "PROPFIND /calendars/alice/"), requests.subList(2, requests.size()));
    }

    /** Google's redirect also names the granted scope after the code: the code alone is exchanged and the account made. */
    @Test
    public void googleRedirectWithScopeAfterTheCodeMakesTheAccount() throws Exception {
        Account account = signInWithGoogle("http://127.0.0.1:9004/?code=" + CalDavServer.CODE
                + "&scope=https://www.googleapis.com/auth/calendar");
        assertEquals("alice@gmail.com@https://apidata.googleusercontent.com/caldav/v2/alice@gmail.com/user", account.name);
        String exchange = server.requests().get(0);
        assertTrue(exchange, exchange.startsWith("POST /oauth2/v4/token code=" + CalDavServer.CODE + "&client_id="));
    }

    /** Signs in on Google's page, which redirects to the app with the address given, and chooses "Work". */
    private Account signInWithGoogle(String redirect) throws Exception {
        server = new CalDavServer(CalDavServer.Auth.BEARER, true, true);
        reachGoogleThroughServer();
        StartActivity activity = start();
        openProvider(activity, "Google");
        WebView webView = activity.findViewById(R.id.fragment_oauth_webview);
        String signIn = shadowOf(webView).getLastLoadedUrl();
        assertTrue(signIn, signIn.startsWith("https://accounts.google.com/o/oauth2/v2/auth?"));

        // Google's part, as the WebView would play it: the sign-in page loads, its script hands the
        // page to the app, and once the user signed in, the page redirects with the code.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, signIn);
        ReflectionHelpers.callInstanceMethod(shadowOf(webView).getJavascriptInterface("HTMLOUT"), "processHTML",
                ReflectionHelpers.ClassParameter.from(String.class, "<head><title>Google</title></head><body>"
                        + "<div title=\"Google Account: alice@gmail.com\"></div></body>"));
        assertTrue(client.shouldOverrideUrlLoading(webView, redirect));
        idle();
        return chooseWork(activity);
    }

    /** An empty address is not sent; a wrong password gets the server's 401 and no account. */
    @Test
    public void emptyAddressAndWrongPasswordAreRefused() throws Exception {
        server = new CalDavServer(CalDavServer.Auth.BASIC);
        StartActivity activity = start();
        openConnectScreen(activity);
        enterConnection(activity, "", CalDavServer.USER, CalDavServer.PASSWORD);
        assertEquals(app.getString(R.string.activity_caldavconnect_error_wrong_url),
                ((EditText) activity.findViewById(R.id.fragment_caldavconnect_url)).getError().toString());

        // The refused http address is retried over https, which this plain server never answers:
        // the shortest read timeout the settings allow ends that wait.
        Preferences.getInstance(app).setReadTimeout(10000);
        enterConnection(activity, server.url(), CalDavServer.USER, "wrong");
        String error = texts(latestDialog().getWindow().getDecorView());
        assertTrue(error, error.contains(app.getString(R.string.error_authentication)) && error.contains("401"));
        assertEquals(0, server.requests().size());
        assertEquals(0, AccountManager.get(app).getAccountsByType(AppConstants.packagePrefix).length);
    }
}
