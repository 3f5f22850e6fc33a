/*
 * Returns short weekday names indexed like Calendar day constants, with index 0 empty and Sunday
 * at 1. Newer platform versions use the locale's symbols. Older ones use a fixed German array, or
 * a fixed array with some English names.
 */
package tk.beldavio.android.deprecatedutils.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.text.DateFormatSymbols;
import java.util.Locale;

@SuppressLint("NewApi")
public class WeekdayNames
{
	public static String[] getWeekdayNames()
	{
		String[] weekdayNames;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			weekdayNames = DateFormatSymbols.getInstance().getShortWeekdays();
		}

		else if (Locale.getDefault().getDisplayLanguage().equals(Locale.GERMAN
				.getDisplayLanguage())) {
			weekdayNames = new String[] { "", "So", "Mo", "Di", "Mi", "Do",
					"Fr", "Sa" };
		} else {
			weekdayNames = new String[] { "", "So", "Mo", "Tue", "Wed", "Thu",
					"Fr", "Sa" };
		}

		return weekdayNames;
	}
}
