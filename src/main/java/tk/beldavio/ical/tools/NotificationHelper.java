/*
 * Posts and cancels status-bar notifications. Each one starts from createBuilder, which picks the
 * small icon by API level, and then gets a title, a big-text body, a tap intent and auto-cancel;
 * the caller's id serves as both the notification id and the PendingIntent request code. The
 * error, disclaimer and certificate variants are thin wrappers over showNotification, while the
 * sync variant adds two action buttons.
 */
package tk.beldavio.ical.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.CertFixActivity;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.icalimportexport.premium.R;

public class NotificationHelper {
	public static void showErrorNotification(Context context, int id, String title, Exception e, Intent intent) {
		// The error message comes back as HTML and is turned into styled text, so its tags show as
		// formatting.
		showNotification(context, id, title, HtmlConverter.fromHtml(ExceptionToString.getErrorMessage(e, context)), intent);
	}

	public static void showNotification(Context context, int id, String title, CharSequence text, Intent intent) {
		// The notification id as request code keeps each notification's PendingIntent apart,
		// so FLAG_UPDATE_CURRENT only refreshes the extras of the same notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Big-text style repeats the title and text so the full message shows when expanded, not
		// only the single content line.
		NotificationCompat.Builder builder = createBuilder(context)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title));
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		// Posting again with the same id replaces the earlier notification instead of adding
		// another.
		notificationManager.notify(id, builder.build());
	}

	public static void showDisclaimerNotification(Context context) {
		Intent intent = new Intent(context, AppConstants.mainActivityClass);
		// A fixed id means repeated disclaimers replace one another.
		showNotification(context, 1000000001,
				context.getString(R.string.notification_disclaimer_title),
				context.getString(R.string.notification_disclaimer_message), intent);
	}

	public static void showCertNotification(Context context, Who who, String accountName, int id, String title) {
		Intent intent = new Intent(context, CertFixActivity.class);
		// The extras carry the Who value and account name to CertFixActivity.
		intent.putExtras(CertFixActivity.createExtras(who, accountName));
		showNotification(context, id, title, context.getString(R.string.error_ssl_no_trust), intent);
	}

	public static void showSyncNotification(Context context, int id, String title, String message, Intent showErrorIntent, Intent syncAgainIntent) {
		// Request codes id + 1 and id + 2 keep the two PendingIntents apart; for id 10 they are 11
		// and 12, so another notification using 11 or 12 as request code with a matching intent
		// would share one and overwrite its extras.
		PendingIntent showErrorsPendingIntent = PendingIntent.getActivity(context, id + 1, showErrorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent syncAgainPendingIntent = PendingIntent.getActivity(context, id + 2, syncAgainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = createBuilder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title));
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the body and pressing the show-errors button fire the same PendingIntent.
		builder.setContentIntent(showErrorsPendingIntent);
		// Icon 0 means the action has no icon.
		builder.addAction(0, context.getString(R.string.syncer_notification_button_sync_again), syncAgainPendingIntent);
		builder.addAction(0, context.getString(R.string.syncer_notification_button_show_errors), showErrorsPendingIntent);

		builder.setAutoCancel(true);
		notificationManager.notify(id, builder.build());
	}

	public static void cancelNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public static NotificationCompat.Builder createBuilder(Context context) {
		// This constructor takes no channel id.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.icon_l);
		} else {
			builder.setSmallIcon(R.drawable.icon);
		}
		return builder;
	}
}
