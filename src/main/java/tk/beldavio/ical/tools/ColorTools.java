package tk.beldavio.ical.tools;

import android.graphics.Color;

/**
 * Colour helpers for calendar colours.
 */
public class ColorTools {

	/**
	 * The same colour, fully opaque.
	 */
	public static int removeAlpha(int color) {
		return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Black on light backgrounds, white on dark ones, by the perceived brightness of the
	 * background colour.
	 */
	public static int getForegroundColor(int backgroundColor) {
		double brightness = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
				+ 0.114 * Color.blue(backgroundColor);
		return brightness > 127.5 ? Color.BLACK : Color.WHITE;
	}
}
