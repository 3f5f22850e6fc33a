/*
 * Header made of a text label and an arrow that acts as a checkbox: a tap on either one toggles
 * the checked state. The state shows or hides the layout's second child, and the arrow turns by 90
 * degrees. State is synced without animation on attach and on setChecked, and with animation on a
 * tap or on toggle.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tk.beldavio.common.CommonR;
import tk.beldavio.icalimportexport.premium.R;

public class ExpanderCheckbox extends LinearLayout implements View.OnClickListener, Checkable {
    private TextView textView;
    private ImageView arrowView;

    private RotateAnimation expandAnimation;
    private RotateAnimation collapseAnimation;
    private boolean checked = false;

    public ExpanderCheckbox(Context context) {
        super(context);
        initView(null);
    }

    public ExpanderCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public ExpanderCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public ExpanderCheckbox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        // Both rotations keep their end position after they finish, so the arrow stays pointing
        // down while the header is expanded.
        expandAnimation = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setFillAfter(true);

        collapseAnimation = new RotateAnimation(90, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setFillAfter(true);

        setOrientation(VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.view_expandercheckbox, this);
        textView = (TextView) findViewById(R.id.view_expandercheckbox_text);
        arrowView = (ImageView) findViewById(R.id.view_expandercheckbox_image);
        textView.setOnClickListener(this);
        arrowView.setOnClickListener(this);

        arrowView.setImageResource(R.drawable.ic_arrow_forward_black_24dp);

        if (attrs != null) {
            // The first styled attribute supplies the label text.
            TypedArray atts = getContext().obtainStyledAttributes(attrs, CommonR.styleable.ExpanderCheckBox);
            textView.setText(atts.getString(0));
            atts.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateState(false);
    }


    /**
     * Acts only when a second child exists; it is shown when checked and hidden otherwise.
     */
    private void updateState(boolean animate) {
        View childAt = getChildAt(1);
        if (childAt != null) {
            if (isChecked()) {
                childAt.setVisibility(VISIBLE);
            } else {
                childAt.setVisibility(GONE);
            }

            animateArrow(animate);
        }
    }

    private void animateArrow(boolean animate) {
        arrowView.clearAnimation();
        Animation animation;

        if (isChecked()) {
            animation = expandAnimation;
        } else {
            animation = collapseAnimation;
        }

        // A duration of 0 makes the arrow jump straight to its end angle, so restoring state does
        // not show a turn.
        if (animate) {
            animation.setDuration(250);
        } else {
            animation.setDuration(0);
        }

        arrowView.startAnimation(animation);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Applied without animation, which suits restoring state from code.
        this.checked = checked;
        updateState(false);
    }

    @Override
    public void onClick(View v) {
        checked = !checked;
        updateState(true);
    }

    @Override
    public void toggle() {
        checked = !checked;
        updateState(true);
    }
}
