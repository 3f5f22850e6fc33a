package tk.beldavio.common;

import tk.beldavio.icalimportexport.premium.R;

/**
 * The styleables of the shared views, held in the app's resources.
 */
public final class CommonR
{

	public static final class styleable
	{
		/** [0] paste button shown, [1] clear button shown. */
		public static final int[] CoolEditText = R.styleable.CoolEditTextButtons;
		/** [0] label text. */
		public static final int[] ExpanderCheckBox = R.styleable.ExpanderCheckBox;
	}
}
