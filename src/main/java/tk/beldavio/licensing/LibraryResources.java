package tk.beldavio.licensing;

import tk.beldavio.icalimportexport.premium.R;

/**
 * The styleables of the library views, held in the app's resources.
 */
public final class LibraryResources
{

	public static final class Styleable
	{
		/** [0] text, [1] HTML text, [2] help text. */
		public static final int[] HelpCheckBox = R.styleable.HelpCheckBox;
		/** [0] header text. */
		public static final int[] ExportSettingsView = R.styleable.ExportSettingsView;
	}
}
