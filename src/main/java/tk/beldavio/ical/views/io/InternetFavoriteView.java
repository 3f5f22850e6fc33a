/*
 * A form that lets the user describe a calendar location of one of several types (web, WebDAV,
 * FTP, local file, email or a system document) and turns it into a CredentialInputAdapter, while
 * keeping a persisted list of such adapters as favorites. The selected type in the type spinner
 * decides which edit texts are shown and read. Every layout refresh goes through updateForType,
 * and createAdapter hands the shared widgets to a per-type handler from the handlers map. Typed
 * URLs and chosen favorites both flow back into the form through setBasicInputAdapter and
 * setInputUrlText. setup must be called before any button is used, because it supplies the
 * activity and fragment and starts the background load of the favorites. enableExportMode switches
 * the whole view to the export variant.
 */
package tk.beldavio.ical.views.io;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.adapters.CredentialTypeListAdapter;
import tk.beldavio.ical.adapters.FavoriteAdapter;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.settings.EncryptionFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.checks.EncryptionManager;
import tk.beldavio.ical.tools.dialog.FileChooserFactory;
import tk.beldavio.ical.tools.dialog.LocalFileWrapper;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.ProtocolView;
import tk.beldavio.ical.views.io.handlers.AdapterInputHandler;
import tk.beldavio.ical.views.io.handlers.EmailInput;
import tk.beldavio.ical.views.io.handlers.FtpInput;
import tk.beldavio.ical.views.io.handlers.ImportDocumentInput;
import tk.beldavio.ical.views.io.handlers.LocalFileInput;
import tk.beldavio.ical.views.io.handlers.SaveDocumentInput;
import tk.beldavio.ical.views.io.handlers.WebDavInput;
import tk.beldavio.ical.views.io.handlers.WebFavoriteHandler;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.icalimportexport.premium.R;

public class InternetFavoriteView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.views.InternetFavoriteView");

    private LoadingPanel  progressDisplay;
    private EditText      urlEditText;
    private EditText      urlSdEditText;
    private CheckBox      authCheckBox;
    private View          credentialsGroup;
    private EditText      usernameEditText;
    private EditText      passwordEditText;
    private View          filenameGroup;
    private EditText      filenameEditText;
    private EditText      filenameSdEditText;
    private CheckBox      autoTimestampCheckBox;
    private HelpCheckBox  compressionCheckBox;
    private HelpCheckBox  rollingCheckBox;
    private Spinner       typeSpinner;
    private View          mailGroup;
    private View          addFavoriteButton;
    private EditText      recipientEditText;
    private EditText      subjectEditText;

    /**
     * Stays null until LoadFavoritesTask has run. getFiltered treats null as an empty list, and
     * the add button stays disabled until then, because addToFavorites calls contains on this
     * list.
     */
    private List<CredentialInputAdapter> favorites;
    private Preferences                  settings;
    /**
     * Set only by enableExportMode. It changes which types the spinner offers, how setInputUrlText
     * splits a path, which favorites are listed and which header texts are used.
     */
    private boolean                      exporting;
    /**
     * Filled once by createHandlers and looked up by createAdapter for the selected type. Each
     * handler reads the same edit-text instances that this view shows and hides.
     */
    private Map<CredentialInputAdapter.TYPE, AdapterInputHandler> handlers = new HashMap<>();
    private Dialog                favoritesDialog;
    private TextView              browseButton;
    private View                  searchButton;
    /**
     * Replaced by enableExportMode with the export list. For that reason getType always resolves
     * the spinner position against the current instance.
     */
    private CredentialTypeListAdapter typeAdapter;
    private AndroidCalendar       calendar;
    private AppCompatActivity               activity;
    private Fragment              fragment;
    private ProtocolView          protocolSpinner;
    private TextView              headerText;
    private EditText              documentUrlEditText;
    private EditText              documentFolderEditText;

    public InternetFavoriteView(Context context) {
        super(context);
        initViews(null);
    }

    public InternetFavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    /**
     * Keeps the host references that later callbacks need. If the encryption manager reports a key
     * error, the user is offered the encryption settings or leaving the fragment, and the
     * favorites are not loaded. In that case the add button is left disabled.
     */
    public void setup(BaseActivity2 activity, final CalendarFragment calendarFragment, final LoadingPanel progressDisplay) {
        this.activity = activity;
        this.progressDisplay = progressDisplay;
        this.fragment = calendarFragment;

        EncryptionManager encryptionManager = EncryptionManager.obtain(activity);
        if (encryptionManager.hasKeyError()) {
            DialogFactory.showEncryptionBrokenDialog(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            calendarFragment.openFragment(EncryptionFragment.class, new Bundle(), 0, true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            calendarFragment.finishFragment();
                        }
                    });
        } else {
            new LoadFavoritesTask(calendarFragment).executeNoArgs();
        }
    }

    public void setCalendar(AndroidCalendar calendar) {
        this.calendar = calendar;
        checkFilenameFixRequired();
    }

    /**
     * Regenerates the file name only when a calendar is known and auto-timestamp is on. It writes
     * the name to both the remote and the local file-name fields and clears their errors, so a
     * stale validation message does not remain on a name the user cannot edit.
     */
    private void checkFilenameFixRequired() {
        if (this.calendar != null) {
            if (autoTimestampCheckBox.isChecked()) {
                String fileName = BasicInputAdapter.createFileName(this.calendar);
                filenameEditText.setText(fileName);

                filenameEditText.setError(null);

                filenameSdEditText.setText(fileName);
                filenameSdEditText.setError(null);
            }
        }
    }

    /**
     * Both file-name fields are switched together because the visible one depends on the selected
     * type.
     */
    private void setFileFieldEnabled(boolean enabled) {
        filenameEditText.setEnabled(enabled);
        filenameSdEditText.setEnabled(enabled);
    }

    private void initViews(AttributeSet attrs) {
        setOrientation(VERTICAL);

        // The layout is inflated into this LinearLayout itself. Every findViewById below therefore
        // resolves against the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_favorite_internet, this);
        settings = Preferences.getInstance(getContext());

        authCheckBox = (CheckBox) findViewById(R.id.view_input_internet_requires_authentication);
        credentialsGroup = findViewById(R.id.view_input_internet_credentials);
        urlEditText = (EditText) findViewById(R.id.view_input_internet_url);
        urlEditText.addTextChangedListener(new UrlTextWatcher());

        urlSdEditText = (EditText) findViewById(R.id.view_input_internet_url_sd);
        urlSdEditText.addTextChangedListener(new UrlTextWatcher());

        documentUrlEditText = (EditText) findViewById(R.id.view_input_internet_url_document);
        documentFolderEditText = (EditText) findViewById(R.id.view_input_internet_url_documentfolder);

        filenameGroup = findViewById(R.id.view_favorite_internet_filenamegroup);
        filenameEditText = (EditText) findViewById(R.id.view_internet_favorite_filename);
        filenameSdEditText = (EditText) findViewById(R.id.view_internet_favorite_filename_sd);
        autoTimestampCheckBox = (CheckBox) findViewById(R.id.view_favorite_internet_useautotimestamp);
        compressionCheckBox = (HelpCheckBox) findViewById(R.id.view_favorite_internet_compression);
        rollingCheckBox = (HelpCheckBox) findViewById(R.id.view_favorite_internet_filerolling);

        final TextView protocolGroupHeader = (TextView) findViewById(R.id.view_favorite_internet_protocol_group_header);
        headerText = (TextView) findViewById(R.id.view_favorite_internet_header_text);

        usernameEditText = (EditText) findViewById(R.id.view_input_internet_username);
        passwordEditText = (EditText) findViewById(R.id.view_input_internet_pwd);

        browseButton = (TextView) findViewById(R.id.view_input_internet_browse);
        searchButton = findViewById(R.id.view_input_internet_search);

        protocolSpinner = (ProtocolView) findViewById(R.id.view_favorite_internet_protocol_spinner);
        typeSpinner = (Spinner) findViewById(R.id.view_favorite_internet_protocol_group);
        mailGroup = findViewById(R.id.view_favorite_internet_mail_group);
        addFavoriteButton = findViewById(R.id.view_favorite_internet_add_to_favorites);
        // Disabled until favorites have been loaded. Only enableAddButton turns it back on.
        addFavoriteButton.setEnabled(false);

        recipientEditText = (EditText) findViewById(R.id.view_favorite_internet_email_recipient);
        subjectEditText = (EditText) findViewById(R.id.view_favorite_internet_email_subject);
        // Starts with the import list (false); enableExportMode swaps in the export list.
        typeAdapter = new CredentialTypeListAdapter(getContext(), false);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(this);

        // The saved auto-filename state is restored before the checked-change listener is
        // attached. This way restoring it neither writes back to settings nor runs the filename
        // logic while the view is still half built.
        loadSettings();
        autoTimestampCheckBox.setOnCheckedChangeListener(this);

        addFavoriteButton.setOnClickListener(this);
        browseButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        authCheckBox.setOnCheckedChangeListener(this);
        // Called by hand once so that the credentials group starts out matching the initial
        // checkbox state; setChecked is never called here.
        onCheckedChanged(authCheckBox, authCheckBox.isChecked());

        int headerId = 0;

        if (attrs != null) {
            // Index 0 of the styled attributes is read as a string resource id for the protocol
            // group header. A missing attribute yields 0, which hides the header.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InternetFavoriteView);
            headerId = a.getResourceId(0, 0);
            a.recycle();
        }

        if (headerId == 0) {
            protocolGroupHeader.setVisibility(GONE);
        } else {
            protocolGroupHeader.setText(headerId);
        }

        createHandlers();
    }

    private void loadSettings() {
        autoTimestampCheckBox.setChecked(settings.isAutoFilename());
    }

    /**
     * Maps each type to a handler bound to the widgets it reads. WEB, WEBDAV and FTP share the
     * URL, file-name, credential and protocol widgets. FILE, EMAIL and DOCUMENT_SAVE use the local
     * file-name field, and DOCUMENT gets no file-name field (null).
     */
    private void createHandlers() {
        this.handlers.put(CredentialInputAdapter.TYPE.DOCUMENT,
                          new ImportDocumentInput(getContext(), this.documentUrlEditText, null));

        this.handlers.put(CredentialInputAdapter.TYPE.DOCUMENT_SAVE,
                          new SaveDocumentInput(getContext(), this.documentFolderEditText, this.filenameSdEditText));
        this.handlers.put(CredentialInputAdapter.TYPE.EMAIL,
                          new EmailInput(getContext(), this.filenameSdEditText, this.recipientEditText, this.subjectEditText));
        this.handlers.put(CredentialInputAdapter.TYPE.FILE,
                          new LocalFileInput(getContext(), this.urlSdEditText, this.filenameSdEditText));
        this.handlers.put(CredentialInputAdapter.TYPE.WEBDAV,
                          new WebDavInput(getContext(), this.urlEditText, this.filenameEditText, this.authCheckBox, this.usernameEditText,
                                          this.passwordEditText, this.protocolSpinner));
        this.handlers.put(CredentialInputAdapter.TYPE.WEB,
                          new WebFavoriteHandler(getContext(), this.urlEditText, this.filenameEditText, this.authCheckBox, this.usernameEditText,
                                                 this.passwordEditText, this.protocolSpinner));
        this.handlers.put(CredentialInputAdapter.TYPE.FTP,
                          new FtpInput(getContext(), this.urlEditText, this.filenameEditText, this.authCheckBox, this.usernameEditText,
                                       this.passwordEditText, this.protocolSpinner));
    }

    /**
     * Switches the view into export mode. onCheckedChanged is replayed for the timestamp box so
     * that the file fields and settings match its current state, and the spinner gets the export
     * type list. The local path field is prefilled with the external storage root, and the
     * file-name group and compression option become visible.
     */
    public void enableExportMode() {

        autoTimestampCheckBox.setVisibility(VISIBLE);
        onCheckedChanged(autoTimestampCheckBox, autoTimestampCheckBox.isChecked());

        typeAdapter = new CredentialTypeListAdapter(getContext(), true);
        this.typeSpinner.setAdapter(typeAdapter);

        this.exporting = true;

        if (Environment.getExternalStorageDirectory() != null) {
            this.urlSdEditText.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        this.filenameGroup.setVisibility(VISIBLE);
        this.compressionCheckBox.setVisibility(VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // For the auto-timestamp box, the choice is persisted first. setCalendar then regenerates
        // the timestamped name, manual file-name entry is disabled while the box is checked, and
        // the rolling option is shown or hidden.
        if (buttonView == authCheckBox) {
            setAuthVisible(isChecked);
        } else if (buttonView == autoTimestampCheckBox) {
            settings.setAutoFilename(isChecked);
            setCalendar(calendar);
            setFileFieldEnabled(!isChecked);
            updateLogVisibility();
        }
    }

    private void setAuthVisible(boolean visible) {
        credentialsGroup.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Besides enabling the button, the options menu is invalidated so that onCreateOptionsMenu can
     * add or drop the favorites entry once the list has changed.
     */
    private void enableAddButton() {
        addFavoriteButton.setEnabled(true);
        this.activity.supportInvalidateOptionsMenu();
    }

    /**
     * Fills the form from an adapter, either a chosen favorite or one parsed from a typed URL. The
     * two document types only set the spinner and fields and return early. The finally block still
     * runs on those returns and hides the rolling option whenever auto-timestamp is off.
     */
    public void setBasicInputAdapter(CredentialInputAdapter basicInputAdapter) {
        try {
            CredentialInputAdapter.TYPE inputType = basicInputAdapter.getType();
            this.compressionCheckBox.setChecked(basicInputAdapter.isCompressionEnabled());
            this.rollingCheckBox.setChecked(basicInputAdapter.hasFileRoller());

            if (inputType == CredentialInputAdapter.TYPE.DOCUMENT) {
                typeSpinner.setSelection(this.typeAdapter.positionOf(CredentialInputAdapter.TYPE.DOCUMENT));

                getInputPathEditText().setText(basicInputAdapter.getResource().toString());
                return;
            } else if (inputType == CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
                typeSpinner.setSelection(this.typeAdapter.positionOf(CredentialInputAdapter.TYPE.DOCUMENT_SAVE));

                getInputPathEditText().setText(basicInputAdapter.getResource().getParentLocation());
                // A stored file name equal to the auto-timestamp marker turns the checkbox on, and
                // the name shown is a freshly generated one.
                if (TextUtils.equals(basicInputAdapter.getResource().getFileName(), "[autotimestamp]")) {
                    this.autoTimestampCheckBox.setChecked(true);
                    getInputFileEditText().setText(BasicInputAdapter.createFileName(calendar));
                } else {
                    getInputFileEditText().setText(basicInputAdapter.getResource().getFileName());
                }

                return;
            }

            // Export mode has no plain WEB entry in its list, so a WEB favorite is shown as
            // WEBDAV.
            if (exporting && inputType == CredentialInputAdapter.TYPE.WEB) {
                inputType = CredentialInputAdapter.TYPE.WEBDAV;
            }

            CredentialInputAdapter.TYPE currentType = this.getType();

            // When a WEB adapter arrives outside export mode while WEBDAV is selected, the spinner
            // is left on WEBDAV and only the URL and credentials are filled in.
            if (!(inputType == CredentialInputAdapter.TYPE.WEB && currentType == CredentialInputAdapter.TYPE.WEBDAV)) {
                typeSpinner.setSelection(typeAdapter.positionOf(inputType));
                updateForType(inputType);
            }

            if (inputType == CredentialInputAdapter.TYPE.FTP) {
                // Protocol index 1 is chosen for the ftps scheme and index 0 otherwise. For WEB
                // and WEBDAV below, index 1 is chosen for http and index 0 otherwise.
                if (basicInputAdapter.getResource().getScheme().equals("ftps")) {
                    protocolSpinner.setSelection(1);
                } else {
                    protocolSpinner.setSelection(0);
                }
            }

            if (inputType == CredentialInputAdapter.TYPE.WEB || inputType == CredentialInputAdapter.TYPE.WEBDAV) {
                if (basicInputAdapter.getResource().getScheme().equals("http")) {
                    protocolSpinner.setSelection(1);
                } else {
                    protocolSpinner.setSelection(0);
                }
            }

            if (inputType == CredentialInputAdapter.TYPE.EMAIL) {
                setInputUrlText(basicInputAdapter.getCurrentResource().getExternalForm());
            } else {
                String currentInput = basicInputAdapter.getResource().getExternalForm().replaceFirst(".*?://?", "");

                if (TextUtils.equals(currentInput, basicInputAdapter.getResource().getScheme() + ":")) {
                    setInputUrlText("");
                } else {
                    setInputUrlText(currentInput);
                }
            }

            // Email adapters never fill the credential fields. Their user and pass values are the
            // recipient and subject, which are copied below.
            if (basicInputAdapter.hasCredentials() && inputType != CredentialInputAdapter.TYPE.EMAIL) {
                authCheckBox.setChecked(true);
                usernameEditText.setText(basicInputAdapter.getUsername());
                passwordEditText.setText(basicInputAdapter.getPassword());
            } else {
                authCheckBox.setChecked(false);
                usernameEditText.setText("");
                passwordEditText.setText("");
            }

            if (inputType == CredentialInputAdapter.TYPE.EMAIL) {
                recipientEditText.setText(basicInputAdapter.getUser());
                subjectEditText.setText(basicInputAdapter.getPass());
            }
        } finally {
            if (!this.autoTimestampCheckBox.isChecked()) {
                this.rollingCheckBox.setVisibility(GONE);
            }
        }
    }

    /**
     * Splits a scheme-less location at its last slash into a folder part and a file part and
     * writes them to the fields of the current type. For example, "host/dir/cal.ics" gives path
     * "host/dir/" and file "cal.ics", while "host/dir/" gives an empty file part. Outside export
     * mode the path field gets the full text back, "host/dir/cal.ics".
     */
    public void setInputUrlText(String url) {
        String path = "";

        if (!TextUtils.isEmpty(url)) {
            final int fileStart = url.lastIndexOf("/");

            if (fileStart < 0) {
                path = "";
            } else {
                path = url.substring(0, fileStart + 1);

                if (fileStart < url.length()) {
                    url = url.substring(fileStart + 1, url.length());
                } else {
                    url = "";
                }
            }
        } else {
            url = "";
        }

        if (TextUtils.isEmpty(url)) {
            url = "";
        }

        if (TextUtils.isEmpty(path)) {
            path = "";
        }

        boolean urlTimestampEnabled = false;

        // In export mode, an empty file part with auto-timestamp on, or the marker string,
        // produces a generated name and keeps the box checked. Any other explicit file name turns
        // auto-timestamp off.
        if (exporting) {
            if (TextUtils.isEmpty(url) && autoTimestampCheckBox.isChecked()) {
                url = BasicInputAdapter.createFileName(calendar);
                urlTimestampEnabled = true;
            } else if ("[autotimestamp]".equals(url)) {
                autoTimestampCheckBox.setChecked(true);
                url = BasicInputAdapter.createFileName(calendar);
                urlTimestampEnabled = true;
            } else {
                autoTimestampCheckBox.setChecked(false);
            }
        } else {
            // On import the marker is not a real file name, so it is dropped and the path field
            // holds only the folder.
            if ("[autotimestamp]".equals(url)) {
                url = "";
            }
        }

        if (!exporting) {
            path += url;
        } else if (TextUtils.isEmpty(path) && !urlTimestampEnabled) {
            path = url;
            url = "";
        }

        // For EMAIL the path field is the local file field, so it is not overwritten here. Only
        // the file part below is written.
        if (getType() != CredentialInputAdapter.TYPE.EMAIL) {
            setTextAndSelect(getInputPathEditText(), path);
        }

        // An empty file part leaves the file field as it was rather than clearing it.
        if (!TextUtils.isEmpty(url)) {
            setTextAndSelect(getInputFileEditText(), url);
        }
    }

    /**
     * Moves the caret to the end of the new text and clears any earlier validation error on the
     * field.
     */
    private void setTextAndSelect(EditText editText, String text) {
        editText.setText(text);
        editText.setSelection(editText.length());
        editText.setError(null);
    }

    /**
     * FILE and EMAIL use the local path field, DOCUMENT uses the document URL field, DOCUMENT_SAVE
     * uses the folder field, and every other type uses the remote URL field.
     */
    private EditText getInputPathEditText() {
        CredentialInputAdapter.TYPE type = getType();

        if (type != CredentialInputAdapter.TYPE.FILE && type != CredentialInputAdapter.TYPE.EMAIL) {
            if (type == CredentialInputAdapter.TYPE.DOCUMENT) {
                return this.documentUrlEditText;
            } else if (type == CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
                return this.documentFolderEditText;
            } else {
                return this.urlEditText;
            }
        } else {
            return this.urlSdEditText;
        }
    }

    /**
     * FILE, EMAIL and DOCUMENT_SAVE read the local file-name field; every other type reads the
     * remote one.
     */
    private EditText getInputFileEditText() {
        CredentialInputAdapter.TYPE type = getType();

        if (type != CredentialInputAdapter.TYPE.FILE
                && type != CredentialInputAdapter.TYPE.EMAIL
                && type != CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
            return this.filenameEditText;
        } else {
            return this.filenameSdEditText;
        }
    }

    private String getInputFileText() {
        return getInputFileEditText().getText().toString();
    }

    private String getInputPathText() {
        return getInputPathEditText().getText().toString();
    }

    public CredentialInputAdapter getBasicInputAdapter() {
        return createAdapter(false, false);
    }

    /**
     * Builds the adapter through the handler for the selected type, passing the export mode and
     * auto-timestamp state. A null result is returned unchanged to callers, which check for it.
     * Compression is always copied, but the rolling flag only when its checkbox is visible, so a
     * hidden checkbox cannot switch file rolling on.
     */
    public CredentialInputAdapter createAdapter(boolean ignoreAutotimestamp, boolean skipValidators) {
        CredentialInputAdapter.TYPE type = getType();
        AdapterInputHandler handler = this.handlers.get(type);
        CredentialInputAdapter inputAdapter = handler.buildAdapter(this.exporting, autoTimestampCheckBox.isChecked(), ignoreAutotimestamp,
                                                                   skipValidators);

        if (inputAdapter != null) {
            inputAdapter.setCompressionEnabled(this.compressionCheckBox.isChecked());

            if (this.rollingCheckBox.getVisibility() == VISIBLE) {
                inputAdapter.setFileRoller(this.rollingCheckBox.isChecked());
            }
        }

        return inputAdapter;
    }

    public CredentialInputAdapter.TYPE getType() {
        // The position is only meaningful against typeAdapter, the list currently attached to the
        // spinner.
        int typeSelection = typeSpinner.getSelectedItemPosition();
        return (CredentialInputAdapter.TYPE) typeAdapter.getItem(typeSelection);
    }

    @Override
    public void onClick(View v) {
        // ClickGuard.guard is applied before any branch, to every click this view handles.
        ClickGuard.guard(v);

        if (v == addFavoriteButton) {
            addToFavorites();
        } else if (v == searchButton) {
            // For FILE the validators are skipped and the chooser opens even if no adapter was
            // built. Other types need a non-null adapter. Auto-timestamp is ignored because only
            // the folder matters for browsing.
            CredentialInputAdapter inputAdapter = createAdapter(true, getType() == CredentialInputAdapter.TYPE.FILE);

            if (getType() == CredentialInputAdapter.TYPE.FILE || inputAdapter != null) {
                showFileDialog(inputAdapter);
            }
        } else if (v == browseButton) {
            CredentialInputAdapter.TYPE type = getType();

            // The document types open the system picker, which needs no adapter, so nothing is
            // built for them.
            if (type == CredentialInputAdapter.TYPE.DOCUMENT || type == CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
                browse((CredentialInputAdapter) null);
            } else {
                CredentialInputAdapter inputAdapter = createAdapter(true, type == CredentialInputAdapter.TYPE.FILE);

                if (type == CredentialInputAdapter.TYPE.FILE || inputAdapter != null) {
                    browse(inputAdapter);
                }
            }
        }
    }

    private void showFileDialog(CredentialInputAdapter inputAdapter) {
        CredentialInputAdapter.TYPE type = getType();

        // Remote search: WEBDAV passes the resource converted to a URL, and FTP passes the
        // resource itself. A malformed URL becomes a log entry and a toast.
        if (type == CredentialInputAdapter.TYPE.WEBDAV || type == CredentialInputAdapter.TYPE.FTP) {
            try {
                if (type == CredentialInputAdapter.TYPE.WEBDAV) {
                    FileChooserFactory.showUrlChooser(fragment, inputAdapter, inputAdapter.getResource().toUrl(), this, this.progressDisplay);
                } else if (type == CredentialInputAdapter.TYPE.FTP) {
                    FileChooserFactory.showResourceChooser(fragment, inputAdapter, inputAdapter.getResource(), this, this.progressDisplay);
                }
            } catch (MalformedURLException e) {
                LOG.error("Failed parsing url.", e);
                Toast.makeText(getContext(), R.string.view_internet_favorite_toast_invalid_url, Toast.LENGTH_LONG).show();
            }
        } else if (type == CredentialInputAdapter.TYPE.FILE) {
            ArrayList<File> paths = new ArrayList<>();

            File[] externals =
                    android.support.v4.content.ContextCompat.getExternalFilesDirs(getContext(), null);

            // Each app-specific external directory is cut back to its storage root by removing
            // everything from "Android/data/" on. For example,
            // "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0/". Null
            // entries are skipped.
            for (File external : externals) {
                if (external != null && external.getAbsolutePath() != null) {
                    paths.add(new File(external.getAbsolutePath().replaceFirst("Android/data/.*", "")));
                }
            }

            File externalStorageDirectory = Environment.getExternalStorageDirectory();

            // The primary storage root is added only if one of the derived roots does not already
            // equal it, so it is not listed twice.
            if (!paths.contains(externalStorageDirectory)) {
                paths.add(externalStorageDirectory);
            }

            FileChooserFactory.showFileChooser(fragment,
                                               LocalFileWrapper.wrapFilesAsList(paths.toArray(new File[paths.size()]),
                                                                                null), this, this.progressDisplay);
        }
    }

    /**
     * The first block handles local and document types and returns. Only WEBDAV and FTP fall
     * through to the remote choosers in the second block. Any failure in either block is shown in
     * an error dialog and logged.
     */
    private void browse(CredentialInputAdapter inputAdapter) {
        CredentialInputAdapter.TYPE type;

        try {
            type = getType();

            if (type != CredentialInputAdapter.TYPE.WEBDAV && type != CredentialInputAdapter.TYPE.FTP) {
                if (type == CredentialInputAdapter.TYPE.FILE) {
                    File currentPath = null;

                    // The chooser starts in the adapter's parent folder when that folder exists
                    // and can be read. Otherwise it starts at the external storage root.
                    if (inputAdapter != null) {
                        currentPath = new File(inputAdapter.getCurrentResource().getParentLocation());
                    }

                    if (currentPath == null || !currentPath.exists() || !currentPath.canRead()) {
                        currentPath = Environment.getExternalStorageDirectory();
                    }

                    FileChooserFactory.showFileChooser(activity, currentPath, this, exporting);
                } else if (type == CredentialInputAdapter.TYPE.DOCUMENT) {
                    // The document picker runs in create mode when exporting and in open mode when
                    // importing. The result comes back through onActivityResult.
                    fragment.startActivityForResult(DocumentConnectionHandle.createIntent(
                                    this.exporting ? DocumentConnectionHandle.DOCUMENT_TYPE.CREATE : DocumentConnectionHandle.DOCUMENT_TYPE.OPEN),
                            1023);
                } else if (type == CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
                    fragment.startActivityForResult(DocumentConnectionHandle.createIntent(DocumentConnectionHandle.DOCUMENT_TYPE.OPEN_TREE),
                            1023);
                }
                return;
            }
        } catch (Exception e) {
            DialogFactory.showErrorDialog(activity, e);
            LOG.error("Opening browser failed…", e);
            return;
        }

        // Failures of the remote choosers are reported in an error dialog.
        try {
            if (type == CredentialInputAdapter.TYPE.WEBDAV) {
                FileChooserFactory.showUrlChooser(activity, inputAdapter, inputAdapter.getResource().toUrl(), this, exporting);
            } else {
                FileChooserFactory.showResourceChooser(activity, inputAdapter, inputAdapter.getResource(), this, exporting);
            }
        } catch (Exception e) {
            DialogFactory.showErrorDialog(activity, e);
            LOG.error("Opening browser failed…", e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Clears validation errors on all fields first, so that messages left over from the previous
     * type do not stay visible. The protocol list is then chosen, with WEB and WEBDAV sharing the
     * http list, and buttons and header follow.
     */
    private void updateForType(CredentialInputAdapter.TYPE type) {
        filenameEditText.setError(null);
        filenameSdEditText.setError(null);
        urlEditText.setError(null);
        urlSdEditText.setError(null);
        documentUrlEditText.setError(null);
        usernameEditText.setError(null);
        passwordEditText.setError(null);

        if (type == CredentialInputAdapter.TYPE.FILE || type == CredentialInputAdapter.TYPE.EMAIL) {
            protocolSpinner.setProtocols(R.array.protocol_sdcard);
        } else if (type == CredentialInputAdapter.TYPE.FTP) {
            protocolSpinner.setProtocols(R.array.protocol_ftp);
        } else if (type == CredentialInputAdapter.TYPE.WEB) {
            protocolSpinner.setProtocols(R.array.protocol_http);
        } else if (type == CredentialInputAdapter.TYPE.WEBDAV) {
            protocolSpinner.setProtocols(R.array.protocol_http);
        }

        if (exporting) {
            updateLogVisibility();
        }

        updateButtons();
        updateHeader(type);
    }

    /**
     * The rolling option shows only when auto-timestamp is on and the type is neither EMAIL nor
     * DOCUMENT.
     */
    private void updateLogVisibility() {
        CredentialInputAdapter.TYPE type = getType();

        if (type == CredentialInputAdapter.TYPE.EMAIL || type == CredentialInputAdapter.TYPE.DOCUMENT) {
            rollingCheckBox.setVisibility(GONE);
        } else if (!autoTimestampCheckBox.isChecked()) {
            rollingCheckBox.setVisibility(GONE);
        } else {
            rollingCheckBox.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
        updateForType((CredentialInputAdapter.TYPE) typeAdapter.getItem(position));
    }

    /**
     * EMAIL replaces the protocol spinner and header with the mail fields. Every other type shows
     * the add button and the header text. The protocol spinner is also shown, except for the two
     * document types.
     */
    private void updateHeader(CredentialInputAdapter.TYPE type) {
        if (type == CredentialInputAdapter.TYPE.EMAIL) {
            this.protocolSpinner.setVisibility(GONE);
            this.headerText.setVisibility(GONE);
            this.mailGroup.setVisibility(VISIBLE);
        } else {
            this.addFavoriteButton.setVisibility(VISIBLE);

            if (type == CredentialInputAdapter.TYPE.DOCUMENT || type == CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
                protocolSpinner.setVisibility(GONE);
            } else {
                protocolSpinner.setVisibility(VISIBLE);
            }

            this.headerText.setVisibility(VISIBLE);
            this.mailGroup.setVisibility(GONE);

            switch (type) {
                case FTP:
                case WEBDAV:
                    if (exporting) {
                        this.headerText.setText(R.string.view_favorite_internet_header_url_indirect_export);
                    } else {
                        this.headerText.setText(R.string.view_favorite_internet_header_url_indirect);
                    }

                    break;
                case WEB:
                    if (exporting) {
                        this.headerText.setText(R.string.view_favorite_internet_header_url_direct_export);
                    } else {
                        this.headerText.setText(R.string.view_favorite_internet_header_url_direct);
                    }

                    break;
                case FILE:
                case DOCUMENT:
                case DOCUMENT_SAVE:
                    if (exporting) {
                        this.headerText.setText(R.string.view_favorite_internet_header_path_export);
                    } else {
                        this.headerText.setText(R.string.view_favorite_internet_header_path);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Worked example: for WEBDAV in export mode with auto-timestamp on, the file-name argument is
     * !true || !true, which is false, so the name cannot be edited. For FILE the expression
     * reduces to exporting && !checked, so outside export mode the local file name stays disabled.
     */
    private void updateButtons() {
        CredentialInputAdapter.TYPE type = getType();

        LOG.debug("Updateing buttons...{}", getType());

        switch (type) {
            case FTP:
            case WEBDAV:
                setButtonsVisibility(true, true, false, false, false, false, true,
                                     !exporting || !autoTimestampCheckBox.isChecked(), true, true, true);
                break;
            case FILE:
                setButtonsVisibility(false, false, true, true, false, false, false, !(!exporting || autoTimestampCheckBox.isChecked()), false,
                                     true, true);
                break;
            case EMAIL:
                setButtonsVisibility(false, false, false, true, false, false, false, !(!exporting || autoTimestampCheckBox.isChecked()), false,
                                     false, false);
                break;
            case WEB:
                setButtonsVisibility(true, true, false, false, false, false, true,
                                     !exporting || !autoTimestampCheckBox.isChecked(), true, false, false);
                break;
            case DOCUMENT:
                setButtonsVisibility(false, false, false, false, true, false, false, null, false, true, false);
                break;
            case DOCUMENT_SAVE:
                setButtonsVisibility(false, false, false, true, false, true, false, !autoTimestampCheckBox.isChecked(), false, true, false);
                break;
            default:
                break;
        }

        // In export mode the browse button reads as a create-file action for the document types
        // and as a folder/file browser for the others.
        if (exporting) {
            autoTimestampCheckBox.setVisibility(VISIBLE);

            if (type == CredentialInputAdapter.TYPE.DOCUMENT || type == CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
                this.browseButton.setText(R.string.view_favorite_internet_create_file);
            } else {
                this.browseButton.setText(R.string.view_favorite_internet_browse_folderfile);
            }
        }
    }

    /* Shows or hides the input fields and buttons; a null filenameEnabled leaves the file field's state unchanged.
     */
    private void setButtonsVisibility(boolean url, boolean output, boolean urlSd, boolean outputSd, boolean docUrl, boolean docFolder, boolean credentialsAvailable,
                                      Boolean filenameEnabled, boolean pathEnabled, boolean browsingAvailable, boolean searchAvailable) {
        urlEditText.setVisibility(url ? VISIBLE : GONE);
        filenameEditText.setVisibility(output ? VISIBLE : GONE);

        urlSdEditText.setVisibility(urlSd ? VISIBLE : GONE);
        filenameSdEditText.setVisibility(outputSd ? VISIBLE : GONE);

        documentUrlEditText.setVisibility(docUrl ? VISIBLE : GONE);
        documentFolderEditText.setVisibility(docFolder ? VISIBLE : GONE);

        authCheckBox.setVisibility(credentialsAvailable ? VISIBLE : GONE);
        // When credentials do not apply to the type, the credential group is hidden even if the
        // checkbox was left checked.
        setAuthVisible(credentialsAvailable ? authCheckBox.isChecked() : false);

        if (filenameEnabled != null) {
            getInputFileEditText().setEnabled(filenameEnabled);
        }

        // The enabled states are applied to whichever fields getInputPathEditText and
        // getInputFileEditText return for the current type.
        getInputPathEditText().setEnabled(pathEnabled);

        browseButton.setVisibility(browsingAvailable ? VISIBLE : GONE);
        searchButton.setVisibility(searchAvailable ? VISIBLE : GONE);
    }

    private void addToFavorites() {
        // Auto-timestamp is ignored for every type except EMAIL. For EMAIL the adapter's URL is
        // then set to the timestamp marker or to the typed file name.
        final CredentialInputAdapter inputAdapter = createAdapter(this.getType() != CredentialInputAdapter.TYPE.EMAIL, false);

        if (inputAdapter != null) {
            if (getType() == CredentialInputAdapter.TYPE.EMAIL) {
                try {
                    inputAdapter.setUrl(autoTimestampCheckBox.isChecked() ? "[autotimestamp]" : getInputFileText());
                } catch (MalformedURLException e) {
                }
            }

            // The duplicate check relies on the list's contains, that is, on the adapter's equals.
            // Only a new entry reaches the name prompt, and the entered name becomes the profile
            // name before saving.
            if (favorites.contains(inputAdapter)) {
                Toast.makeText(getContext(), R.string.activity_input_toast_already_in_favorites, Toast.LENGTH_SHORT).show();
            } else {
                DialogFactory.showFavoriteDialog(getContext(), null, new DialogFactory.InputCallback() {
                    @Override
                    public void onInput(String value) {
                        inputAdapter.setProfileName(value);
                        saveFavorite(inputAdapter);
                    }

                    @Override
                    public void onCancel3() {
                        // do nothing.
                    }
                });
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The favorites menu is added only when the filtered list for the current mode has at
        // least one entry.
        if (getFiltered().size() > 0) {
            inflater.inflate(R.menu.menu_favorites, menu);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_favorites_favorites) {
            showFavorites();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The adapter is appended in memory, and then the whole list is saved in the background.
     */
    private void saveFavorite(CredentialInputAdapter inputAdapter) {
        favorites.add(inputAdapter);
        new SaveFavoritesTask(fragment, progressDisplay).saveInBackground(favorites);

        Toast.makeText(getContext(), R.string.activity_input_toast_added_to_favorites, Toast.LENGTH_SHORT).show();
        enableAddButton();
    }

    private void showFavorites() {
        favoritesDialog = DialogFactory.showFavoritesImportDialog(getContext(), getFiltered(), new FavoritesDialogListener());
        favoritesDialog.show();
    }

    /**
     * Export mode hides WEB favorites. Import mode hides EMAIL and DOCUMENT_SAVE favorites, which
     * only make sense as destinations.
     */
    private List<CredentialInputAdapter> getFiltered() {
        if (this.favorites == null) {
            return new ArrayList<>();
        } else {
            if (exporting) {
                return Lists.newArrayList(com.google.common.collect.Collections2.filter(this.favorites, new com.google.common.base.Predicate<CredentialInputAdapter>() {
                    @Override
                    public boolean apply(CredentialInputAdapter input) {
                        return input.getType() != CredentialInputAdapter.TYPE.WEB;
                    }
                })
                );
            } else {
                return Lists.newArrayList(com.google.common.collect.Collections2.filter(this.favorites, new com.google.common.base.Predicate<CredentialInputAdapter>() {
                    @Override
                    public boolean apply(CredentialInputAdapter input) {
                        CredentialInputAdapter.TYPE type = input.getType();

                        return type != CredentialInputAdapter.TYPE.EMAIL && type != CredentialInputAdapter.TYPE.DOCUMENT_SAVE;
                    }
                })
                );
            }
        }
    }

    /**
     * Writes the picked document URI into the path field of the current type. It then takes
     * persistable read and write permission so that the URI stays usable after a restart.
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data.getData() != null) {
            Uri result = data.getData();

            EditText editText = getInputPathEditText();
            editText.setText(data.getDataString());

            getContext().getContentResolver().takePersistableUriPermission(result,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Loads the favorites with a disabled loading panel. The background step assigns the favorites
     * field directly, and the result step enables the add button and refreshes the menu.
     */
    private class LoadFavoritesTask extends LoadingTask {
        LoadFavoritesTask(Fragment fragment) {
            super(fragment, LoadingPanel.createDisabled(fragment.getContext()));
        }

        @Override
        protected Object doInBackground(Object param) {
            return loadFavorites((Void) param);
        }

        @Override
        protected void onResult(Object result) {
            onFavoritesLoaded((List) result);
        }

        protected List<CredentialInputAdapter> loadFavorites(Void param) {
            favorites = settings.getInputAdapters();

            return favorites;
        }

        protected void onFavoritesLoaded(List<CredentialInputAdapter> favorites) {
            super.onResult(favorites);
            enableAddButton();
        }
    }

    /**
     * Saves a copy of the list taken when the save is requested. Later changes to favorites
     * therefore do not alter a save that is already running.
     */
    private class SaveFavoritesTask extends LoadingTask {
        private List<CredentialInputAdapter> pending;

        SaveFavoritesTask(Fragment fragment, LoadingPanel progressDisplay) {
            super(fragment, progressDisplay);
        }

        private void saveInBackground(List<CredentialInputAdapter> list) {
            this.pending = new ArrayList<>(list);
            executeNoArgs();
        }

        @Override
        protected Object doInBackground(Object param) {
            // A non-null task argument takes precedence; otherwise the snapshot from
            // saveInBackground is saved.
            return saveFavorites(param != null ? (List) param : pending);
        }

        protected Void saveFavorites(List<CredentialInputAdapter> list) {
            settings.setInputAdapters(list);

            return null;
        }
    }

    private class FavoritesDialogListener implements FavoriteAdapter.FavoriteListener {
        @Override
        public void onProfileSelected(CredentialInputAdapter credentailInputAdapter) {
            setBasicInputAdapter(credentailInputAdapter);
            dismissDialog();
        }

        private void dismissDialog() {
            if (favoritesDialog != null && favoritesDialog.isShowing()) {
                favoritesDialog.dismiss();
            }
        }

        @Override
        public void onProfileChanged(CredentialInputAdapter credentailInputAdapter) {
            new SaveFavoritesTask(fragment, progressDisplay).saveInBackground(favorites);
        }

        @Override
        public void onProfileRemoved(CredentialInputAdapter profile, FavoriteAdapter searchAdapter) {
            favorites.remove(profile);
            new SaveFavoritesTask(fragment, progressDisplay).saveInBackground(favorites);

            // Once no visible favorites remain, the menu is refreshed and the dialog closed.
            // Otherwise the dialog is given the new filtered list.
            if (getFiltered().size() == 0) {
                enableAddButton();
                dismissDialog();
            } else {
                searchAdapter.setItems(getFiltered());
            }
        }
    }

    private class UrlTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Reacts to a full URL typed or pasted into a URL field. A webcal prefix is changed to
         * http. An ftp or http(s) URL is parsed and loaded through setBasicInputAdapter, which
         * rewrites the fields without the scheme. When the watcher fires again on that rewritten
         * text, the prefix check fails and the buttons are simply refreshed.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String url = s.toString().trim();

            if (url.startsWith("webcal://")) {
                url = url.replaceFirst("webcal://", "http://");
            }

            if (url.startsWith("ftp://")
                    || url.startsWith("http://")
                    || url.startsWith("https://")) {
                try {
                    CredentialInputAdapter.TYPE type = getType();
                    Resource resource;

                    // The document types keep the text as an Android Uri; all other types need a
                    // java.net.URL, which can throw.
                    if (type == CredentialInputAdapter.TYPE.DOCUMENT || type == CredentialInputAdapter.TYPE.DOCUMENT_SAVE) {
                        resource = new Resource(Uri.parse(url));
                    } else {
                        resource = new Resource(new URL(url));
                    }

                    CredentialInputAdapter input = new CredentialInputAdapter(resource, null, null, null);
                    setBasicInputAdapter(input);
                } catch (MalformedURLException e) {
                    LOG.error("URL could not be parsed.", e);

                    // A URL that cannot be parsed is still split into fields, with the scheme
                    // removed.
                    url = url.replaceFirst(".*?://", "");
                    setInputUrlText(url);
                }
            }

            updateButtons();
        }
    }
}
