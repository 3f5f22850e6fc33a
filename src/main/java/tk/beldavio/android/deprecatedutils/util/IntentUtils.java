package tk.beldavio.android.deprecatedutils.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.shared.utils.res.R;

public class IntentUtils
{
	public static void openUri(Context context, String uriString)
	{
		// Any failure, such as no app able to handle the URI, shows a toast instead of throwing.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));

		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.intent_utils_error), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void openAppSettings(final Context context)
	{
		openAppSettingsForPackage(context, context.getPackageName());
	}
	
	public static void openAppSettingsForPackage(final Context context, final String packageName)
	{
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The details screen expects the package as a "package:" URI.
			intent.setData(Uri.fromParts("package", packageName, null));
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.intent_utils_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * If the activity was launched from the history, starts the given activity
	 * in its place and finishes this one.
     *
	 * @param activity The activity to check.
	 * @param returnToActivity The activity to return to.
	 *
	 * @return {@code true} if the activity was re-launched and is finished, {@code false} if the activity should
	 *  			        continue handling events.
	 */
	public static boolean relaunchIfReopened(Activity activity, Class<? extends Activity>
			returnToActivity)
	{
		// Only an activity started from the recent-apps history is relaunched; a normal launch
		// returns false and continues.
		if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
				!= 0) {
			Intent intent = new Intent(activity, returnToActivity);
			// REORDER_TO_FRONT brings an existing instance of the target forward instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
			activity.finish();
			return true;

		} else {
			return false;
		}
	}
}
