/*
 * Static view and app helpers. They size a view's height as a share of the screen height chosen by
 * orientation, show or hide the soft keyboard after a short delay, and read the app's version
 * code. They also turn a stack trace into text and find or remove list elements by identity (==)
 * rather than equals.
 */
package tk.beldavio.android.deprecatedutils.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

public class ViewUtils
{
	private static DisplayMetrics dm = new DisplayMetrics();

	/**
	 * Sets the height once now and again on every global layout, so a change in orientation or
	 * screen size reapplies the ratio. For example, a screen 1920 px high in portrait with
	 * portRatio 0.5 gives 960. The view must already have layout params.
	 */
	public static void setHeightRatio(final View view, final float portRatio, final float landRatio)
	{
		final Context context = view.getContext();
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		view.getLayoutParams().height = (int) (displayMetrics.heightPixels * selectRatio(context, portRatio, landRatio));
		view.getViewTreeObserver().addOnGlobalLayoutListener
				(new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout()
					{
						// Metrics are read again because the display height can change between
						// layout passes.
						display.getMetrics(displayMetrics);
						ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        int newHeight = (int) (displayMetrics.heightPixels * selectRatio(context, portRatio, landRatio));
                        // Only a changed height calls requestLayout, which stops the listener from
                        // looping on its own layout pass.
                        if (newHeight != layoutParams.height) {
                            layoutParams.height = newHeight;
                            view.requestLayout();
                        }


					}


				});
	}

	/**
	 * Any orientation other than portrait, including undefined, gets the landscape ratio.
	 */
	private static float selectRatio(final Context cxt, final float portRatio, final float landRatio)
	{
		final int orientation = cxt.getResources().getConfiguration().orientation;
		return (orientation == Configuration.ORIENTATION_PORTRAIT) ? portRatio	: landRatio;
	}

	/**
	 * Returns -1 when the package info cannot be read.
	 */
	public static int getVersionCode(Context context)
	{
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
		}

		return versionCode;
	}
	
	public static void hideKeyboard(final EditText editText)
	{
		final InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService
				(Context.INPUT_METHOD_SERVICE);
		editText.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs 300 ms after the call on the view's queue, so the window token is read at
				// that time.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}, 300);
	}
	
	public static void showKeyboard(final EditText editText)
	{
		final InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService
				(Context.INPUT_METHOD_SERVICE);
		editText.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Focus is requested first, then the keyboard is shown implicitly.
				editText.requestFocus();
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}
	
	public static String stackTraceToString(Throwable throwable)
	{
		StringWriter errors = new StringWriter();
		throwable
				.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * Matches by identity, so an equal but distinct object is not found.
	 */
	public static <E> boolean contains(List<E> list, E object)
	{
		return indexOf(object, list) > -1;
	}

	/**
	 * Returns the first index holding the same instance, or -1 for a null or empty list or when
	 * nothing matches.
	 */
	public static <E> int indexOf(E object, List<E> list)
	{
		int result = -1;


		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				if (object == list.get(i)) {
					result = i;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Removes the first element of the list that is identical (==) to the given object.
	 * @param object the object to remove.
     * @param list the list to remove the object from.
     * @param <E> the type of the list elements.
     * @return {@code true} if the object was removed (once), {@code false} if the object wasn't found.
     */
    public static <E> boolean removeItem(E object, List<E> list)
	{
		// Removal goes through the iterator, so the list must support Iterator.remove.
		if (list != null && !list.isEmpty()) {
			Iterator<E> listIterator = list.iterator();
			while (listIterator.hasNext()) {
				E listElement = listIterator.next();
				if (object == listElement) {
					listIterator.remove();
					return true;
				}
			}
		}
        return false;
	}



}
