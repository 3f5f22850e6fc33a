/*
 * Makes a clickable view unclickable for 500 ms so quick repeat taps are ignored, then restores it
 * through the view's message queue; null or already unclickable views are left alone.
 */
package tk.beldavio.ical.tools;

import android.view.View;

public class ClickGuard {
	public static void guard(View view) {
		if ((view == null) || (!view.isClickable())) {
			return;
		}
		view.setClickable(false);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setClickable(true);
			}
		}, 500L);
	}
}
