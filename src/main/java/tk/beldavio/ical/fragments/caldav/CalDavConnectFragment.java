package tk.beldavio.ical.fragments.caldav;

import android.accounts.Account;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;

import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.ICloudTwoStepException;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.GoogleOAuthFragment;
import tk.beldavio.ical.inputAdapters.connectionhandles.CalDavSardineFactory;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.tools.net.UrlUtils;
import tk.beldavio.ical.views.ProtocolView;
import tk.beldavio.icalimportexport.premium.R;

public class CalDavConnectFragment extends CalendarFragment implements View.OnClickListener {
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.fragments.caldav.CalDavConnectFragment");
    /**
     * Argument keys; createArguments stores its accountName under BUNDLE_CALDAVURL, and the
     * presence of that key is what switches the screen into edit mode.
     */
    private static final String BUNDLE_USERNAME = "username",
            BUNDLE_PASSWORD = "password",
            BUNDLE_PROVIDER = "provider",
            BUNDLE_CALDAVURL = "caldavuri";
    private AccountHelper caldavManager;
    private View proceedButton, knownUrlsButton, deleteButton, urlContainer;
    private EditText urlField;
    private TextView usernameField, providerTitle, providerUrl, passwordField;
    /**
     * Filled in onCreate; findProvider walks it in list order, so the first matching entry wins.
     */
    private List<CalDAVProvider> providers;
    private ProtocolView protocolView;
    /**
     * Set only from arguments that carry BUNDLE_CALDAVURL; it makes onViewCreated connect right
     * away, stores the fetched calendars on the account, and reveals the delete button after a
     * failed connect.
     */
    private boolean editMode = false;
    private Account account;
    private String caldavUri, username, password;

    /**
     * The account name goes under the caldav URL key, so a fragment built with these arguments
     * opens in edit mode.
     */
    public static Bundle createArguments(String accountName, String username, String password) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_USERNAME, username);
        args.putString(BUNDLE_PASSWORD, password);
        args.putString(BUNDLE_CALDAVURL, accountName);
        return args;
    }

    /**
     * Only the server URL travels; the provider itself is found again later by prefix matching on
     * the URI.
     */
    public static Bundle createProviderArguments(CalDAVProvider provider) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_PROVIDER, provider.getServerUrl());
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so that updateFields, called from onViewCreated, can already match the URI
        // against the providers.
        providers = CalDAVProvider.getProviders(getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavconnect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must exist before the argument handling below, which calls findAccount on it.
        caldavManager = new AccountHelper(getActivity());
        proceedButton = view.findViewById(R.id.fragment_caldavconnection_proceed);
        deleteButton = view.findViewById(R.id.fragment_caldavconnection_delete);
        urlField = (EditText) view.findViewById(R.id.fragment_caldavconnect_url);
        // Each edit of the URL field is passed through protocolView.stripProtocol by this watcher.
        urlField.addTextChangedListener(new UrlTextWatcher());
        usernameField = (EditText) view.findViewById(R.id.fragment_caldavconnection_username);
        passwordField = (EditText) view.findViewById(R.id.fragment_caldavconnection_password);
        knownUrlsButton = view.findViewById(R.id.fragment_caldavconnect_knownurls);
        protocolView = (ProtocolView) view.findViewById(R.id.fragment_caldavconnect_protocol);
        urlContainer = view.findViewById(R.id.fragment_caldavconnect_url_container);
        providerTitle = (TextView) view.findViewById(R.id.fragment_caldavconnect_provider_title);
        providerUrl = (TextView) view.findViewById(R.id.fragment_caldavconnect_provider_url);
        knownUrlsButton.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        if (getArguments() != null) { // bundle could be null
            if (getArguments().containsKey(BUNDLE_CALDAVURL)) {
                editMode = true;
                caldavUri = getArguments().getString(BUNDLE_CALDAVURL);
                password = getArguments().getString(BUNDLE_PASSWORD);
                username = getArguments().getString(BUNDLE_USERNAME);
                // The account is looked up from the stored URI and username; the delete dialog and
                // updateAccount both act on it.
                account = caldavManager.findAccount(caldavUri, username);
                knownUrlsButton.setVisibility(View.GONE);
            } else if (getArguments().containsKey(BUNDLE_PROVIDER)) {
                caldavUri = getArguments().getString(BUNDLE_PROVIDER);
            }
        }

        // Runs after the arguments are read because it depends on caldavUri, username and
        // password.
        updateFields();

        if (editMode) {
            // In edit mode the stored credentials are checked right away, as if the user had
            // pressed proceed.
            onClick(proceedButton);
        }
    }

    /**
     * With a URI the field is set through setUrlAndFocus, which also refreshes the provider views;
     * without one only the provider views are refreshed.
     */
    private void updateFields() {
        if (!TextUtils.isEmpty(caldavUri)) {
            setUrlAndFocus(caldavUri);
        } else {
            updateProviderViews();
        }

        usernameField.setText(username);
        passwordField.setText(password);
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == proceedButton) {
            if (validateInput()) {
                // Built only after validateInput, because a provider's formatter may have just
                // rewritten the URL field.
                final String connection = createResultIntent();
                connect(connection, usernameField.getText().toString(), passwordField
                        .getText().toString());
            }
        } else if (v == knownUrlsButton) {
            DialogFactory.showCalDavProviderDialog(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked row in the provider dialog carries its CalDAVProvider as its
                    // tag.
                    final CalDAVProvider provider = (CalDAVProvider) v.getTag();
                    // OAuth providers have their own screen and never fill in the URL field.
                    if (provider.getUrlType() == CalDAVProvider.URL_TYPE.OAUTH) {
                        CalDavConnectFragment.this.getActivityHost().startFragment(GoogleOAuthFragment.class, new Bundle(), 0, true);
                        return;
                    }

                    // Errors left over from an earlier validation are cleared before the new
                    // provider URL is set.
                    usernameField.setError(null);
                    passwordField.setError(null);
                    setUrlAndFocus(provider.getServerUrl());
                }
            }, providers);
        } else if (v == deleteButton) {
            DialogFactory.showAccountDeleteDialog(getActivity(), account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The account is removed first, then this screen is closed.
                    caldavManager.removeAccount(account, null, null);
                    finishFragment();
                }
            });
        }
    }

    /**
     * Creates a Sardine client from the credentials, asks the server at uri for the calendars of
     * username and converts the returned wrappers to CalendarInfo; any failure propagates to the
     * caller.
     */
    private List<CalendarInfo> fetchCalendars(final String uri, final String username, final String password) throws Exception {
        return CalendarInfo.fromWrappers((CaldavHelper.retrieveCalendars(username, uri, CalDavSardineFactory.createSardine(getContext(), username, password))));
    }

    private void connect(final String uri, final String username, final String password) {
        LoadingTask connectTask = new LoadingTask(this, getLoadingPanel()) {
            // Set only when the https retry succeeded; showCalendars then writes it back to the
            // URL field.
            private String redirectedUrl;

            @Override
            @SneakyThrows
            protected Object doInBackground(Object arg) {
                return loadCalendars((Void) arg);
            }

            @Override
            protected void onResult(Object result) {
                showCalendars((List<CalendarInfo>) result);
            }

            protected List<CalendarInfo> loadCalendars(Void param) throws Exception {
                List<CalendarInfo> result = null;
                try {
                    result = fetchCalendars(uri, username, password);

                } catch (Exception e) {
                    if (uri.startsWith("http://")) {
                        log.info("Trying https intead of http");
                        try {
                            final String newUri = uri.replaceFirst("http://", "https://");
                            result = fetchCalendars(newUri, username, password);
                            this.redirectedUrl = newUri;
                        } catch (Exception ex) {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }

                return result;
            }

            // The base onResult runs first. The field is rewritten before updateAccount and
            // openCalendarList, because both rebuild the URI from the protocol picker and this
            // field.
            protected void showCalendars(List<CalendarInfo> result) {
                super.onResult(result);
                if (redirectedUrl != null) {
                    urlField.setText(redirectedUrl);
                }

                // In edit mode the account is updated even when no calendars came back.
                if (editMode) {
                    updateAccount(result);
                }

                // A null or empty list leaves the user on this screen with a toast.
                if (result != null && result.size() > 0) {

                    openCalendarList(result);
                } else {
                    Toast.makeText(getActivity(), R.string.activity_caldavconnect_no_calendars_found, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onError(Exception e) {
                // A message that contains the default error text is treated as an invalid server
                // response; other errors go through wrapException for the 401 case.
                String errorMessage = ExceptionToString.getErrorMessage(e, getContext2());
                Exception exception;
                if (errorMessage.contains(getContext2().getString(R.string.error_default))) {
                    exception = new InvalidResponseException(e);
                } else {
                    exception = wrapException(e);
                }

                super.onError(exception);

                // Only in edit mode, and only after a failure, can the user delete an account that
                // no longer connects.
                if (editMode) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }
        };

        connectTask.executeNoArgs();

    }

    /**
     * Handle any 401 exception
     */
    private Exception wrapException(Exception e) {
        Exception exception;
        int unauthorizedCode = 401;
        // A 401 becomes ICloudTwoStepException only when the current URI matches the provider
        // named iCloud; other 401s and all other errors are returned unchanged. The provider is
        // looked up from the fields as they are now.
        if (e instanceof SardineException && ((SardineException) e).getStatusCode() == unauthorizedCode) {
            CalDAVProvider provider = findProvider(createResultIntent());

            if (provider != null && "iCloud".equals(provider.getName())) {
                exception = new ICloudTwoStepException(e);
            } else {
                exception = e;
            }
        } else {
            exception = e;
        }
        return exception;
    }

    private void openCalendarList(List<CalendarInfo> result) {
        // The next screen gets the rebuilt URI, the fetched calendars and the credentials as they
        // read now in the fields.
        Bundle arguments = CalDavSyncFragment.createArguments(createResultIntent(), result, usernameField.getText().toString(), passwordField.getText().toString());
        getActivityHost().startFragment(updateResult(), arguments, 0, true);
    }

    /**
     * Public and non-final, so a subclass can send the user to a CalDavSyncFragment subtype.
     */
    public Class<? extends CalDavSyncFragment> updateResult() {
        return CalDavSyncFragment.class;
    }

    private void updateAccount(List<CalendarInfo> calendars) {
        log.info("Updateing account information");
        caldavManager.updateAccount(account, createResultIntent(), usernameField.getText().toString(), passwordField.getText().toString(), calendars);
    }

    public String createResultIntent() {
        return protocolView.getSelectedItem().toString() + urlField.getText().toString();
    }

    /**
     * Every field is checked so that each bad one shows its error, but focus moves only to the
     * first bad field. A provider's formatter runs only when all checks pass.
     */
    private boolean validateInput() {
        boolean result = true;
        CalDAVProvider.URLFormatter urlFormatter = null;
        CalDAVProvider.URLValidator urlValidator = null;


        final String connectUri = createResultIntent();
        // The endsWith check catches the case where the field is empty and only the protocol
        // remains.
        if (TextUtils.isEmpty(connectUri) || connectUri.endsWith("://") || !UrlUtils.isValidUrl(connectUri)) {
            urlField.setError(getString(R.string.activity_caldavconnect_error_wrong_url));
            urlField.requestFocus();
            result = false;
        }


        // The provider is looked up even when the URL failed, so its username validator still
        // applies. Its formatter is taken only when the URL passed.
        final CalDAVProvider provider = findProvider(connectUri);

        if (provider != null) {
            if (result) {
                urlFormatter = provider.getUrlFormatter();
            }

            urlValidator = provider.getValidator();
        }

        // Without a provider validator the username just has to be non-empty; with one, the
        // message of its exception becomes the field error.
        if (urlValidator != null) {
            try {
                urlValidator.validate(usernameField.getText());
            } catch (Exception e) {
                usernameField.setError(e.getMessage());
                if (result) {
                    usernameField.requestFocus();
                }
                result = false;
            }
        } else {
            if (TextUtils.isEmpty(usernameField.getText())) {
                usernameField
                        .setError(getString(R.string.activity_caldavconnect_error_wrong_username));
                if (result) {
                    usernameField.requestFocus();
                }
                result = false;
            }
        }

        if (TextUtils.isEmpty(passwordField.getText())) {
            passwordField
                    .setError(getString(R.string.activity_caldavconnect_error_wrong_password));
            if (result) {
                passwordField.requestFocus();
            }
            result = false;
        }

        // The formatted URI is written back to the field, and proceed rebuilds the connection
        // string from it afterwards.
        if (result && urlFormatter != null) {
            urlField.setText(urlFormatter.format(connectUri, usernameField.getText(), passwordField.getText()));
        }

        return result;
    }

    /**
     * Returns the first provider whose non-empty server URL is a prefix of the URI. It returns
     * null for an empty URI or when nothing matches. Providers with an empty server URL never
     * match.
     */
    private CalDAVProvider findProvider(String connectUri) {
        if (!TextUtils.isEmpty(connectUri)) {
            for (CalDAVProvider provider : providers) {
                if (!TextUtils.isEmpty(provider.getServerUrl())) {
                    if (connectUri.startsWith(provider.getServerUrl())) {
                        return provider;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The text is read back after setText because the protocol watcher may have changed it. A
     * bracketed placeholder gets selected: in cal.example.org/[user]/ the '[' is at 16 and the ']'
     * at 21, so 16 to 22 selects "[user]" for overtyping. Without a placeholder, focus goes to the
     * first empty credential field; if both are filled, the keyboard is hidden.
     */
    private void setUrlAndFocus(String connectUri) {
        urlField.setText(connectUri);
        String urlText = urlField.getText().toString();
        int selectStart = urlText.indexOf('[');
        int selectEnd = urlText.indexOf(']');

        if (selectStart > -1 && selectStart < selectEnd) {
            urlField.setSelection(selectStart, selectEnd + 1);
            urlField.requestFocus();
            ViewUtils.showKeyboard(urlField);
        } else if (TextUtils.isEmpty(usernameField.getText())) {
            // select field to enter username
            usernameField.requestFocus();
        } else if (TextUtils.isEmpty(passwordField.getText())) {
            // select field to enter password
            passwordField.requestFocus();
        } else {
            ViewUtils.hideKeyboard(urlField);
        }

        // The provider views are refreshed after every URL change, because the new URL may match a
        // different provider.
        updateProviderViews();
    }

    /**
     * Only a matched provider of type NONE hides the URL entry and shows the provider's name and
     * website instead. FULL, other types and no match all end in the showUrl branch with the
     * generic title and a visible URL container.
     */
    private void updateProviderViews() {
        final CalDAVProvider provider = findProvider(createResultIntent());
        boolean showUrl = true;
        if (provider != null) {
            switch (provider.getUrlType()) {
                case FULL:
                    urlContainer.setVisibility(View.VISIBLE);
                    break;
                case NONE:
                    urlContainer.setVisibility(View.GONE);
                    showUrl = false;
                    break;
                default:
                    break;
            }
        }

        if (showUrl) {
            providerUrl.setVisibility(View.GONE);
            providerTitle.setText(R.string.activity_caldavconnect_url);
            urlContainer.setVisibility(View.VISIBLE);
        } else {
            // provider cannot be null here, because showUrl is false only in the NONE case.
            providerTitle.setText(provider.getName());
            providerUrl.setVisibility(View.VISIBLE);
            //noinspection ConstantConditions
            providerUrl.setText(provider.getWebsite());
            urlContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_caldavconnect_subtitle);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    }

    private class UrlTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // When stripProtocol returns a value, the whole text is replaced with it; that replace
            // fires this watcher again with the new text.
            final String protocolPrefix = protocolView.stripProtocol(s.toString());
            if (protocolPrefix != null) {
                s.replace(0, s.length(), protocolPrefix);
            }
        }
    }
}
