/*
 * Shows a color-picker dialog with a vertical hue bar, a saturation-brightness square and an
 * optional alpha slider. All three controls edit one shared HSV array, and the alpha comes from
 * the slider's progress. getColor combines them, and every touch or slider change repaints the
 * new-color swatch from it. The touch handlers turn touch coordinates into HSV values and then
 * move the cursor images, while moveHueCursor and moveTargetCursor map HSV back to pixel margins.
 * Placing the cursors depends on measured view sizes, so the first placement happens in a one-shot
 * layout listener. OK and Cancel report to the listener, which may be null.
 */
package yuku.ambilwarna;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Dialog Color-Picker
 */
public class AmbilWarnaDialog {
    /**
     * onCancel fires both for the cancel button and when the dialog itself is cancelled.
     */
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);
        void onOk(AmbilWarnaDialog dialog, int color);
    }

    final AlertDialog dialog;
    final OnAmbilWarnaListener listener;
    final View viewHue;
    final AmbilWarnaKotak viewSatBri;
    final ImageView viewCursor;
    final View viewOldColor;
    final View viewNewColor;
    final ImageView viewTarget;
    final ViewGroup viewContainer;
    /**
     * Hue is in degrees from 0 to 360, and saturation and brightness run from 0 to 1. Apart from
     * the alpha slider, this array is the only color state.
     */
    final float[] hsv = new float[3];
    private SeekBar alphaSeekBar;

    public AmbilWarnaDialog(Context context, int oldColor, int color, OnAmbilWarnaListener listener) {
        super();

        this.listener = listener;
        Color.colorToHSV(color, hsv);

        final View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
        this.viewHue = view.findViewById(R.id.ambilwarna_viewHue);
        this.viewSatBri = (AmbilWarnaKotak) view.findViewById(R.id.ambilwarna_viewSatBri);
        this.viewCursor = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
        this.viewOldColor = view.findViewById(R.id.ambilwarna_warnaLama);
        this.viewNewColor = view.findViewById(R.id.ambilwarna_warnaBaru);
        this.viewTarget = (ImageView) view.findViewById(R.id.ambilwarna_target);
        this.viewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);

        // The slider is hidden when the starting color is fully opaque, yet getColor still reads
        // its progress.
        view.findViewById(R.id.ambilwarna_alpha_container).setVisibility(Color.alpha(color) != 255 ? View.VISIBLE : View.GONE);
        this.alphaSeekBar = (SeekBar) view.findViewById(R.id.ambilwarna_alpha);
        this.alphaSeekBar.setProgress(Color.alpha(color));
        this.alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                viewNewColor.setBackgroundColor(getColor());
            }
        });

        // Paints the square in the starting hue before any touch happens.
        viewSatBri.setHue(getHue());
        viewOldColor.setBackgroundColor(oldColor);
        viewNewColor.setBackgroundColor(color);

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                // DOWN, MOVE and UP are handled alike, so both a tap and a drag set the hue; other
                // actions are left unconsumed.
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();
                    if (y < 0.f)
                        y = 0.f;

                    if (y > viewHue.getMeasuredHeight())
                        y = viewHue.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.

                    // The top of the bar is 360 and the bottom is 0. On a 360 px bar, y 90 gives
                    // hue 270, and y 0 gives 360, which is folded to 0 below.
                    float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;
                    if (hue == 360.f)
                        hue = 0.f;
                    // The HSV value is updated first because the square, the cursor and the swatch
                    // all read it.
                    setHue(hue);

                    // update view
                    viewSatBri.setHue(getHue());
                    moveHueCursor();
                    viewNewColor.setBackgroundColor(getColor());

                    result = true;
                }

                return result;
            }
        });

        viewSatBri.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    // Clamping keeps a drag outside the square from producing saturation or
                    // brightness outside 0 to 1.
                    if (x < 0.f)
                        x = 0.f;
                    if (x > viewSatBri.getMeasuredWidth())
                        x = viewSatBri.getMeasuredWidth();
                    if (y < 0.f)
                        y = 0.f;
                    if (y > viewSatBri.getMeasuredHeight())
                        y = viewSatBri.getMeasuredHeight();


                    // Saturation grows from left to right and brightness falls from top to bottom.
                    // On a 200 by 100 square, x 50 and y 25 give saturation 0.25 and brightness
                    // 0.75.
                    setSaturation(1.f / viewSatBri.getMeasuredWidth() * x);
                    setBrightness(1.f - (1.f / viewSatBri.getMeasuredHeight() * y));

                    // update view
                    moveTargetCursor();
                    viewNewColor.setBackgroundColor(getColor());

                    result = true;
                }

                return result;
            }
        });

        this.dialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (AmbilWarnaDialog.this.listener != null) {
                            AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (AmbilWarnaDialog.this.listener != null) {
                            AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .create();

        // kill all padding from the dialog window
        dialog.setView(view, 0, 0, 0, 0);

        // move cursor & target on first draw
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Before the first layout the measured sizes are still zero, so the cursor positions can
        // only be computed once layout has run.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                moveHueCursor();
                moveTargetCursor();
                // don't forget to remove our listener when you are done.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    protected void moveHueCursor() {
        // This inverts the touch mapping: on a 360 px bar, hue 90 gives y 270. Hue 0 gives y equal
        // to the height and is folded to 0, placing it at the top, where a touch at y 0 also
        // yields hue 0.
        float y = viewHue.getMeasuredHeight() - (getHue() * viewHue.getMeasuredHeight() / 360.f);
        if (y == viewHue.getMeasuredHeight())
            y = 0.f;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCursor.getLayoutParams();
        // Subtracting half the cursor's size centers it on the bar's left edge and on y. The
        // container's padding is also subtracted from the bar's left and top.
        layoutParams.leftMargin = (int) (viewHue.getLeft() - Math.floor(viewCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (y + viewHue.getTop() - Math.floor(viewCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        viewCursor.setLayoutParams(layoutParams);
    }

    protected void moveTargetCursor() {
        float x = getSaturation() * viewSatBri.getMeasuredWidth();
        float y = (1.f - getBrightness()) * viewSatBri.getMeasuredHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewTarget.getLayoutParams();
        // x and y are the HSV-derived point inside the square; the target image is centered on it
        // the same way the hue cursor is.
        layoutParams.leftMargin = (int) (viewSatBri.getLeft() + x - Math.floor(viewTarget.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (viewSatBri.getTop() + y - Math.floor(viewTarget.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        viewTarget.setLayoutParams(layoutParams);
    }

    public void show() {
        this.dialog.show();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    /**
     * Uses the slider's progress as alpha together with the current HSV array; every swatch
     * repaint and the OK button call this.
     */
    public int getColor() {
        int alpha = alphaSeekBar.getProgress();
        return Color.HSVToColor(alpha, hsv);
    }

    private float getHue() {
        return hsv[0];
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getBrightness() {
        return hsv[2];
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    private void setBrightness(float brightness) {
        hsv[2] = brightness;
    }
}
