package tk.beldavio.ical.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Button that squeezes its text horizontally so it stays on one line.
 */
public class SingleLineTextScaleXButton extends AppCompatButton {
	private boolean textScaled =  false;

	/**
	 * @param context  ${@link android.widget.Button#Button(Context)}
	 */
	public SingleLineTextScaleXButton(Context context) {
		super(context);
	}

	/**
	 * @param context ${@link android.widget.Button#Button(Context, AttributeSet)}
	 * @param attrs ${@link android.widget.Button#Button(Context, AttributeSet)}
	 */
	public SingleLineTextScaleXButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context ${@link android.widget.Button#Button(Context, AttributeSet, int)}
	 * @param attrs ${@link android.widget.Button#Button(Context, AttributeSet, int)}
	 * @param defStyleAttr ${@link android.widget.Button#Button(Context, AttributeSet, int)}
	 */
	public SingleLineTextScaleXButton (Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A new size invalidates the earlier scaling decision, so it is recomputed on the next
		// draw.
		textScaled =  false;
	}

	@Override
	public void draw(Canvas canvas) {
		// The flag is set first, so the redraw triggered by setTextScaleX skips this block.
		if (!textScaled) {
			textScaled = true;

			if (getLineCount() > 1 || getTextScaleX() < 1.0f) {
				TextPaint textPaint =  getPaint();

				// Measured upper-cased so the width is not underestimated when the button shows
				// capitals.
				float textWidth = textPaint.measureText(getText().toString().toUpperCase(Locale.getDefault()));
				float buttonWidth = getMeasuredWidth() - (getTotalPaddingLeft() + getTotalPaddingRight());
				// Take 97.5 % of button width to give a little bit margin.
				buttonWidth *= 0.975f;

				// Hysteresis keeps the scale from flip-flopping. With 200 px usable, the width
				// becomes 195. The scale goes back to 1.0 only when the text is under 185.25, and
				// text of 260 is squeezed to 0.75.
				if (getTextScaleX() < 1.0f && textWidth < buttonWidth * 0.95) {
					setTextScaleX(1.0f);
				} else if (textWidth > buttonWidth && getTextScaleX() == 1.0f) {
					setTextScaleX(buttonWidth / textWidth);
				}
			}
		}

		super.draw(canvas);
	}
}
