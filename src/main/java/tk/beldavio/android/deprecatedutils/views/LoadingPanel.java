/*
 * A frame overlay that shows either a progress state, with optional text and button, or an error
 * state with an action button, inflated from view_loadingpanel. Settings come from styled
 * attributes or a Config object and are applied once in applyConfig, which builds the child views.
 * A disabled Config skips all inflation, so most view-touching methods check config.disabled
 * first. The show methods all funnel into showWithButton, which sets showing; showError clears
 * showing and switches to the error layout, while hide resets the state and makes the panel
 * invisible. The cancel button follows a listener that is set separately.
 */
package tk.beldavio.android.deprecatedutils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tk.beldavio.android.deprecatedutils.R;

/**
 * A panel which can show information about the state of the application, like
 * <ul>
 * <li>error messages with button (retry)</li>
 * <li>loading messages with optional button (cancel)</li>
 * </ul>
 */
public class LoadingPanel extends FrameLayout {
    private TextView loadingText;
    private TextView errorText;
    private TextView actionButton;
    private ProgressBar progressBar;
    private ViewGroup buttonContainer;
    private View cancelButton;
    /**
     * Also read by ensureVisible to show the cancel button again.
     */
    private OnClickListener cancelListener;
    private Config config;

    /**
     * Used only by setError as the error button's listener.
     */
    private OnClickListener retryListener;
    private int showCount = 0;
    /**
     * True after a show call and false after showError or hide; isShowing reports this flag, not
     * the visibility, so an error state reads as not showing even though the panel is visible.
     */
    private boolean showing = false;

    /**
     * A disabled panel inflates no children, so show and hide calls only update its counters and
     * flag.
     */
    public static LoadingPanel createDisabled(Context context) {
        Config config = new Config();
        config.disabled = true;
        return new LoadingPanel(context, config);
    }

    /**
     * Each attribute defaults to 0 except catchClicks, which defaults to true; 0 means unset.
     * Every value is copied into config before the TypedArray is recycled.
     */
    public LoadingPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Config config = new Config();
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.LoadingPanel, defStyle, 0);
        config.backgroundRes = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelBackgroundRes, 0);
        config.buttonTextStyle = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelButtonTextStyle, 0);
        config.buttonLayoutRes = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelButtonLayoutRes, 0);
        config.errorTextStyle = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelErrorTextStyle, 0);
        config.textStyle = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelLoadingTextStyle, 0);
        config.defaultRetryTextRes = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelDefaultButtonRetryTextRes, 0);
        config.defaultCancelTextRes = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelDefaultButtonCancelTextRes, 0);
        config.defaultErrorTextRes = styledAttrs.getResourceId(R.styleable.LoadingPanel_loadingpanelDefaultErrorTextRes, 0);
        config.catchClicks = styledAttrs.getBoolean(R.styleable.LoadingPanel_loadingpanelCatchClicks, true);
        config.width = styledAttrs.getLayoutDimension(R.styleable.LoadingPanel_loadingpanelWidth, 0);
        config.height = styledAttrs.getLayoutDimension(R.styleable.LoadingPanel_loadingpanelHeight, 0);
        styledAttrs.recycle();
        applyConfig(config);
    }

    /**
     * A fresh Config leaves catchClicks false, unlike the attribute path.
     */
    public LoadingPanel(Context context, Config config) {
        super(context);
        applyConfig(config);
    }

    /**
     * Passes the loadingPanelStyle theme attribute as the default style, so a theme can supply the
     * attributes.
     */
    public LoadingPanel(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.loadingPanelStyle);
    }

    private void applyConfig(Config config) {
        this.config = config;

        if (!config.disabled) {

            // An empty click listener makes the panel clickable, so taps are consumed here instead
            // of reaching the views underneath.
            if (config.catchClicks) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            // Inflated without attaching, so the container's layout params can be changed before
            // addView.
            View loadingPanel = LayoutInflater.from(getContext()).inflate(R.layout.view_loadingpanel, this, false);
            View container = loadingPanel.findViewById(R.id.view_loadingpanel_container);

            // A layout dimension can also be MATCH_PARENT (-1) or WRAP_CONTENT (-2); both pass
            // this non-zero test and are applied.
            if (config.width != 0) container.getLayoutParams().width = config.width;
            if (config.height != 0) container.getLayoutParams().height = config.height;

            addView(loadingPanel);
            // These lookups work only after addView, because the ids live in the inflated subtree.
            errorText = (TextView) findViewById(R.id.view_loading_error);
            progressBar = (ProgressBar) findViewById(R.id.view_loading_progressbar);
            loadingText = (TextView) findViewById(R.id.view_loading_text);
            cancelButton = findViewById(R.id.view_loading_cancel);
            // INVISIBLE rather than GONE keeps the panel's space in the layout while it is hidden.
            setVisibility(View.INVISIBLE);

            setupButton();
            if (config.backgroundRes != 0) {
                loadingPanel.setBackgroundResource(config.backgroundRes);
            }

            if (config.errorTextStyle != 0) {
                errorText.setTextAppearance(getContext(), config.errorTextStyle);
            }

            if (config.textStyle != 0) {
                loadingText.setTextAppearance(getContext(), config.textStyle);
            }
        }
    }

    private void setupButton() {
        buttonContainer = (ViewGroup) findViewById(R.id.view_loading_container_button);
        // The root of a custom button layout must be a TextView (a Button is one) for this cast.
        if (config.buttonLayoutRes != 0) {
            actionButton = (TextView) LayoutInflater.from(getContext()).inflate(config.buttonLayoutRes, buttonContainer, false);
        } else {
            actionButton = new Button(getContext());
        }

        if (config.buttonTextStyle != 0) actionButton.setTextAppearance(getContext(), config.buttonTextStyle);

        this.buttonContainer.addView(actionButton);
    }

    public void setTextColor(int color) {
        errorText.setTextColor(color);
        loadingText.setTextColor(color);
    }

    /**
     * Show the loadingpanel without text and without button
     */
    public synchronized void show() {
        showWithButton(null, null, null);
    }

    /**
     * Show the loadingpanel with given text, without a button.
     *
     * @param message Message to show. 0 - no text
     */
    public synchronized void showMessage(int message) {
        showMessageWithButton(message, 0, null);
    }

    /**
     * Show the loadingpanel with given text and an optional button.
     *
     * @param message    Message to show. 0 - no text
     * @param buttonText Text of the button. 0 - no button
     * @param listener   Listener of the click. ignored if buttonText is 0
     */
    public synchronized void showMessageWithButton(int message, int buttonText, OnClickListener listener) {
        // A resource id of 0 maps to null; e.g. a message id with buttonText 0 shows the text and
        // hides the button.
        showWithButton(message == 0 ? null : getContext().getString(message), buttonText != 0 ? getContext().getString(buttonText) : null, listener);
    }

    /**
     * Show the loadingpanel with given text and an optional button.
     *
     * @param text       Text to show. Null - no text
     * @param buttonText Text of the button. Null - no button
     * @param listener   Listener of the click. ignored if buttonText is null
     */
    public synchronized void showWithButton(CharSequence text, CharSequence buttonText, OnClickListener listener) {
        showCount++;
        showing = true;
        if (!config.disabled) {
            setVisibility(View.VISIBLE);

            // The button needs both text and a listener; if either is null the container is
            // hidden, as with showMessage, which always passes a null listener.
            if (buttonText == null || listener == null) {
                buttonContainer.setVisibility(View.GONE);
            } else {
                buttonContainer.setVisibility(View.VISIBLE);
                actionButton.setText(buttonText);
                actionButton.setOnClickListener(listener);
            }

            // Clears any earlier error state, so a show after showError switches back to the
            // progress layout.
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // isEmpty treats both null and "" as no text.
            if (!TextUtils.isEmpty(text)) {
                loadingText.setVisibility(View.VISIBLE);
                loadingText.setText(text);
            } else {
                loadingText.setVisibility(View.GONE);
            }
        }
    }

    public void setError(Spanned error) {
        showError(error, null, this.retryListener);
    }

    public void setRetryListener(OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Leaves showing unchanged; it only makes the panel and text visible and shows the cancel
     * button again when a listener is set.
     */
    public void setLoadingText(final CharSequence text) {
        if (!config.disabled) {
            ensureVisible();
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(text);
        }
    }

    public void setLoadingText(final int text) {
        if (!config.disabled) {
            ensureVisible();
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(text);
        }
    }

    private void ensureVisible() {
        if (!config.disabled) {
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            if (cancelListener != null) {
                if (cancelButton.getVisibility() != View.VISIBLE) {
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public synchronized void hide() {
        showCount = 0;
        showing = false;
        if (!config.disabled) {
            // The cancel button is hidden too; ensureVisible or setOnCancelListener must show it
            // again.
            cancelButton.setVisibility(View.GONE);
            this.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the listener which will be called when the cancel-button is clicked.
     * If the listener is null, the button will be hidden
     */
    public void setOnCancelListener(OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        if (!config.disabled) {
            // A null listener also clears the button's click handler.
            cancelButton.setVisibility(cancelListener == null ? View.GONE : View.VISIBLE);
            cancelButton.setOnClickListener(cancelListener);
        }
    }

    public OnClickListener getOnCancelListener() {
        return cancelListener;
    }

    /**
     * The button label depends on the arguments: with no text and no listener it uses the default
     * cancel text, and with a listener but no text the default retry text. A null message falls
     * back to the default error resource parsed as HTML.
     */
    public synchronized void showError(CharSequence errorMessage, CharSequence actionText, final OnClickListener actionListener) {

        showing = false;
        if (!config.disabled) {

            if (actionText == null && actionListener == null) {
                actionText = getResources().getString(config.defaultCancelTextRes);
            } else if (actionText == null) {
                actionText = getResources().getString(config.defaultRetryTextRes);
            }
            actionButton.setText(actionText);

            if (errorMessage == null) {
                errorMessage = Html.fromHtml(getResources().getString(config.defaultErrorTextRes));
            }

            // In the error state only the action button stays; the cancel button is hidden.
            cancelButton.setVisibility(GONE);
            this.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
            errorText.setText(errorMessage);
            // Without a listener, HideListener makes the button dismiss the panel the same way
            // hide does.
            actionButton.setOnClickListener(actionListener == null ? new HideListener() : actionListener);
            requestLayout();
        }
    }

    public synchronized boolean isShowing() {
        return showing;
    }

    private class HideListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            hide();
        }
    }

    /**
     * Holds resource ids and sizes, where 0 means unset. disabled is private, so code outside
     * LoadingPanel can get a disabled panel only through createDisabled.
     */
    public static class Config {
        public int textStyle;
        public int buttonTextStyle;
        public int buttonLayoutRes;
        public int errorTextStyle;
        public int backgroundRes;
        public int defaultErrorTextRes;
        public int defaultRetryTextRes;
        public int defaultCancelTextRes;
        public int width;
        public int height;
        public boolean catchClicks;
        private boolean disabled = false;
    }
}
