/*
 * Wraps an EditText child with optional clear and paste buttons drawn over its right edge. The
 * buttons are enabled by two styled attributes. The child is picked up in onFinishInflate, or in
 * onLayout if it is still missing, and passed to setEditText. That method records the child's
 * original padding and installs a text watcher. Each text change, visibility change and enabled
 * change then reruns updateClearButton and updatePasteButton. Both of these end in updatePadding,
 * which widens the right padding while any button is visible so the text does not run under it.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import tk.beldavio.common.CommonR;
import tk.beldavio.ical.tools.ClipboardHelper;
import tk.beldavio.icalimportexport.premium.R;

public class CoolEditText extends RelativeLayout implements View.OnClickListener {
    /**
     * Minimum line count given to the field when both buttons are enabled.
     */
    private static int defaultMinLines = 2;
    private EditText editText;
    private View clearButton;
    private View pasteButton;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int buttonPadding;
    /**
     * Last min-lines value applied through setMinLines; 0 means none has been applied yet.
     */
    private int currentMinLines = 0;

    private boolean clearEnabled = false;
    private boolean pasteEnabled = false;
    private boolean multiline = false;

    public CoolEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public CoolEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_cooledittext, this);
        clearButton = findViewById(R.id.view_cooledittext_clear);
        clearButton.setOnClickListener(this);

        pasteButton = findViewById(R.id.view_cooledittext_paste);
        pasteButton.setOnClickListener(this);

        TypedArray atts = getContext().obtainStyledAttributes(attrs, CommonR.styleable.CoolEditText);

        // Attribute index 1 turns on the clear button and defaults to on; index 0 turns on the
        // paste button and defaults to off.
        clearEnabled = atts.getBoolean(1, true);
        pasteEnabled = atts.getBoolean(0, false);

        atts.recycle();
    }

    protected void setEditText(EditText editText) {
        this.editText = editText;

        // A multiline field gets NEXT as its keyboard action, and its min lines then change with
        // the clear button's visibility.
        if (editText instanceof EditTextMultiline) {
            multiline = true;

            ((EditTextMultiline) editText).setImeActions(EditorInfo.IME_ACTION_NEXT);
        }

        editText.addTextChangedListener(new ButtonStateWatcher());

        // Two buttons are stacked, so the field is kept at least two lines tall to fit both.
        if (clearEnabled && pasteEnabled) {
            editText.setMinLines(defaultMinLines);
        }

        if (clearEnabled || pasteEnabled) {
            buttonPadding = getResources().getDimensionPixelSize(R.dimen.cooledittext_button_padding);
            // The padding is captured once, before any change, so updatePadding can always go back
            // to the original and never adds buttonPadding twice.
            paddingLeft = editText.getPaddingLeft();
            paddingRight = editText.getPaddingRight();
            paddingTop = editText.getPaddingTop();
            paddingBottom = editText.getPaddingBottom();


        }

        // The buttons are raised above the edit text so they stay on top of it.
        pasteButton.bringToFront();
        clearButton.bringToFront();

        updatePasteButton();
        updateClearButton();

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateClearButton();
        updatePasteButton();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateClearButton();
        updatePasteButton();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A fallback for a child that was not found in onFinishInflate; it runs only once, while
        // editText is still null.
        if (editText == null) {
            setEditText(getEditText());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onFinishInflate() {
        EditText editText = getEditText();

        if (editText != null) {
            setEditText(editText);
        }
        super.onFinishInflate();
    }

    /**
     * Returns the first EditText among the direct children, or null if there is none.
     */
    private EditText getEditText() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        return null;
    }

    private void updateClearButton() {
        if (editText != null) {
            // Below KitKat any error shown on the field is cleared each time this refresh runs,
            // which happens on every text change.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                editText.setError(null);
            }
            // The clear button shows only for a visible, enabled field with text; the paste
            // button's visibility does not depend on text.
            if (clearEnabled && editText.getVisibility() == VISIBLE && editText.isEnabled() && editText.getText().length() > 0) {
                clearButton.setVisibility(VISIBLE);


                // With paste and multiline, the field grows to three lines while both buttons show
                // and shrinks to one when only paste remains.
                if (pasteEnabled && multiline) {
                    setMinLines(3);
                }
            } else {
                clearButton.setVisibility(GONE);

                if (pasteEnabled && multiline) {
                    setMinLines(1);
                }
            }

            updatePadding();
        }

    }

    private void updatePadding() {
        if (editText != null && (clearEnabled || pasteEnabled)) {
            if (clearButton.getVisibility() == VISIBLE || pasteButton.getVisibility() == VISIBLE) {
                editText.setPadding(paddingLeft, paddingTop, paddingRight + buttonPadding, paddingBottom);
            } else {
                editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
    }

    /**
     * Skips the call when the value has not changed, so typing does not set the same minimum over
     * and over.
     */
    private void setMinLines(int minLines) {
        if (currentMinLines != minLines) {
            editText.setMinLines(minLines);
            currentMinLines = minLines;
        }
    }

    private void updatePasteButton() {
        if (editText != null) {
            if (pasteEnabled && editText.isEnabled() && editText.getVisibility() == VISIBLE) {
                pasteButton.setVisibility(VISIBLE);
            } else {
                pasteButton.setVisibility(GONE);
            }
            updatePadding();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            editText.setText(null);
            editText.setError(null);
        } else if (v == pasteButton) {
            // An empty or missing clipboard leaves the field unchanged and shows a short message
            // instead.
            CharSequence clipboardText = ClipboardHelper.getClipboardText(getContext());
            if (TextUtils.isEmpty(clipboardText)) {
                Toast.makeText(getContext(), getResources().getText(R.string.clipboard_no_content), Toast.LENGTH_SHORT).show();
            } else {
                editText.setText(clipboardText);
                // The cursor is moved to the end of the pasted text.
                editText.setSelection(editText.getText().length());
                editText.setError(null);
            }
        }
    }

    /**
     * Only afterTextChanged does work; the paste button's state does not depend on the text, so
     * only the clear button is refreshed.
     */
    private class ButtonStateWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateClearButton();
        }
    }
}
