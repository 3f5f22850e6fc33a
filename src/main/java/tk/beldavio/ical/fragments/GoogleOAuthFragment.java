/*
 * Runs a Google OAuth sign-in inside a WebView and turns the result into a list of CalDAV
 * calendars. onViewCreated either tries a stored token set from the arguments for an existing
 * account or loads the consent page. While a Google accounts page is shown, its HTML goes through
 * the HtmlCallback JavaScript bridge, which captures the user's e-mail address. When the WebView
 * is sent to the loopback redirect address, the authorization code is wrapped in a TokenSet, and
 * CalendarLoadTask fetches the calendars in the background, updates a stored account if there is
 * one, and opens CalDavSyncFragment with the results. A failed load falls back to the consent
 * page.
 */
package tk.beldavio.ical.fragments;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.oauth.TokenSet;
import de.ralrenor.sardine.oauth.authenticators.NoPermissionToGoogleCalendar;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tk.beldavio.android.deprecatedutils.tasks.FragmentChecker;
import tk.beldavio.android.deprecatedutils.tasks.TaskChecker;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.fragments.caldav.CalDavSyncFragment;
import tk.beldavio.ical.inputAdapters.connectionhandles.CalDavSardineFactory;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.icalimportexport.premium.R;

public class GoogleOAuthFragment extends CalendarFragment {


    WebView webView;
    /**
     * Written by HtmlCallback on the bridge thread and read when the code redirect arrives; it
     * stays null if the e-mail pattern never matched.
     */
    String userEmail;
    private String username;
    private String baseUri;

    private Account account;
    private AccountHelper caldavClient;

    /**
     * Set when the redirect starts a calendar load; onPageFinished checks it so it does not hide
     * the panel while that load runs.
     */
    LoadingTask<?, ?> loadTask;

    TaskChecker connectionState;
    /**
     * Volatile because the JavaScript bridge reads it on a different thread from the WebView
     * callbacks that write it.
     */
    private volatile String currentPageUrl;
    // Picks the signed-in account's e-mail address out of a title attribute of the page
    private java.util.regex.Pattern emailPattern = Pattern.compile("title=\".*?(\\S*?@\\S*?)\"", Pattern.MULTILINE);


    /**
     * The "username" key is what makes onViewCreated skip the consent page and try the stored
     * token set first.
     */
    public static Bundle createArguments(String baseUri, String username, String tokenset) {
        Bundle arguments = new Bundle();
        arguments.putString("baseUri", baseUri);
        arguments.putString("username", username);
        arguments.putString("tokenset", tokenset);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionState = new FragmentChecker(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oauth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (WebView) view.findViewById(R.id.fragment_oauth_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.addJavascriptInterface(new HtmlCallback(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                currentPageUrl = url;
                if (isAuthPage(url)) {
                    // Sends the inner markup of the html element, wrapped in head tags, to the
                    // bridge so that processHTML can search it for the e-mail address.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
                // The panel is hidden only when no calendar load has started, so a page that
                // finishes during the load does not hide its progress.
                if (loadTask == null || !loadTask.isStarted()) {
                    getLoadingPanel().hide();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentPageUrl = url;
                getLoadingPanel().showMessage(R.string.task_emptyloading);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images are ignored; only a failed main page
                // ends the fragment.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Only shows the toast and finishes while the checker reports the fragment as
                // alive.
                if (connectionState.isAlive()) {
                    Toast.makeText(view.getContext(), R.string.fragment_oauth_failed, Toast.LENGTH_LONG).show();
                    finishFragment();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Redirect target of the OAuth flow: take the authorization code from the query
                if (url.startsWith("http://127.0.0.1:9004")) {
                    String[] codeString = url.substring(url.indexOf("?") + 1).split("&")[0].split("=", 2);
                    if (codeString.length > 1 && codeString[1].endsWith("#")) {
                        codeString[1] = codeString[1].substring(0, codeString[1].length() - 1);
                    }
                    // If the first parameter is anything but a non-empty-split "code" (for example
                    // an OAuth error parameter after the user denies access), the no-permission
                    // dialog is shown and the consent page is loaded again.
                    if (codeString.length > 1 && TextUtils.equals(codeString[0], "code")) {
                        TokenSet token = new TokenSet();
                        token.setType(TokenSet.TYPE.GOOGLE);
                        token.setCode(codeString[1]);
                        loadTask = new CalendarLoadTask(GoogleOAuthFragment.this, getLoadingPanel(), token.serialize(), userEmail);
                        loadTask.executeNoArgs();
                        webView.stopLoading();
                    } else {
                        DialogFactory.showErrorDialog(getActivity(), new NoPermissionToGoogleCalendar(null));
                        webView.stopLoading();
                        loadAuthPage();
                    }
                    // Returning true keeps the WebView from loading the redirect address itself.
                    return true;
                } else return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Existing-account path: the stored token set is tried first, and the consent page is
        // shown only if that load fails.
        if (getArguments() != null && getArguments().containsKey("username")) {
            caldavClient = new AccountHelper(getContext());
            username = getArguments().getString("username");
            baseUri = getArguments().getString("baseUri");
            account = caldavClient.findAccount(baseUri, username);
            new CalendarLoadTask(this, getLoadingPanel(), getArguments().getString("tokenset"), username) {
                @Override
                protected void onError(Exception error) {
                    // Replaces the CalendarLoadTask error handling without calling super.onError,
                    // so the base LoadingTask error handling does not run here; it only hides the
                    // panel and shows the consent page.
                    getLoadingPanel().hide();
                    loadAuthPage();
                }
            }.executeNoArgs();
        } else {
            loadAuthPage();
        }
    }

    final void loadAuthPage() {
        // The redirect_uri here must match the prefix checked in shouldOverrideUrlLoading, or the
        // authorization code is never intercepted.
        webView.loadUrl(
                "https://accounts.google.com/o/oauth2/v2/auth?\n" +
                        "scope=https://www.googleapis.com/auth/calendar&\n" +
                        "redirect_uri=http://127.0.0.1:9004&\n" +
                        "response_type=code&\n" +
                        "client_id=YOUR_CLIENT_ID.apps.googleusercontent.com");
    }

    private static boolean isAuthPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Only https pages on accounts.google.com count; a null URL or any other scheme or host
        // gives false.
        return "https".equals(uri.getScheme()) && "accounts.google.com".equals(uri.getHost());
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_oauth_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    class HtmlCallback {
        @JavascriptInterface
        public void processHTML(String html) {
            if (html == null || !isAuthPage(currentPageUrl)) {
                return;
            }
            Matcher matcher = emailPattern.matcher(html);
            // Only the first match is kept; if nothing matches, userEmail keeps its earlier value.
            if (matcher.find()) {
                userEmail = matcher.group(1);
            }
        }
    }

    /**
     * The result pairs the calendars with the token set the sardine client holds after the calls,
     * not with the token string passed in.
     */
    class CalendarLoadTask extends LoadingTask<Void, Pair<List<CalendarInfo>, TokenSet>> {
        private String accessToken;
        private String userEmail;
        private String davUrl;

        CalendarLoadTask(Fragment fragment, LoadingPanel loadingPanel, String accessToken, String userEmail) {
            super(fragment, loadingPanel);
            this.accessToken = accessToken;
            this.userEmail = userEmail;
            davUrl = "https://apidata.googleusercontent.com/caldav/v2/" + userEmail + "/user";
        }


        @Override
        protected Pair<List<CalendarInfo>, TokenSet> doInBackground(Void data) {
            CalDavSardineImpl sardine = CalDavSardineFactory.createSardine(getContext2(), userEmail, accessToken);
            List<CalendarInfo> calendarInfos = CalendarInfo.fromWrappers(CaldavHelper.retrieveCalendars(userEmail, davUrl, sardine));
            // Only the stored-token path sets caldavClient, and account is non-null only if
            // findAccount found a match, so after a fresh consent nothing is written to an account
            // here.
            if (caldavClient != null && account != null) {
                caldavClient.updateAccount(account, baseUri, userEmail, sardine.getTokenSet().serialize(), calendarInfos);
            }
            return new Pair<List<CalendarInfo>, TokenSet>(calendarInfos, sardine.getTokenSet());
        }

        @Override
        protected void onError(Exception error) {
            super.onError(error);
            // After the base error handling, the consent page is loaded again so that the user can
            // sign in.
            loadAuthPage();
        }

        @Override
        protected void onResult(Pair<List<CalendarInfo>, TokenSet> result) {
            super.onResult(result);
            // The e-mail goes in as the username and the serialized token set as the password
            // argument of CalDavSyncFragment.
            Bundle arguments = CalDavSyncFragment.createArguments(davUrl, result.first, userEmail, result.second.serialize());
            getActivityHost().startFragmentWithCalendarCheck(CalDavSyncFragment.class, arguments, 0, true, true);
        }
    }
}
