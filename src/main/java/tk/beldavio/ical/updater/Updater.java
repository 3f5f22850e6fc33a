/*
 * Checks a remote endpoint for a newer app version and, when one exists, posts a notification that
 * opens an update link. Callers call checkForUpdate, which returns null on any failure, then pass
 * its result to handleUpdateInfo, which records the check time and compares versions. For the FREE
 * and PREMIUM app types the link is the forced URL or the market details page for this package;
 * for any other type it is the download URL.
 */
package tk.beldavio.ical.updater;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.rest.RestModelProvider;
import tk.beldavio.ical.tools.NotificationHelper;
import tk.beldavio.icalimportexport.premium.R;

public class Updater {

    private static final org.slf4j.Logger LOG = LoggerFactory
            .getLogger("tk.beldavio.ical.updater.Updater");

    public static         UpdateInfo checkForUpdate(Preferences preferences,
                                                    Context context) {
        // Stays null if the request throws; the failure is logged without its details and not
        // rethrown.
        UpdateInfo updateInfo = null;
        try {
            updateInfo = RestModelProvider.getInstance(context)
                .get(Uri.parse("https://www.ical-updates.example:4569/ical/update"),
                       UpdateInfo.class);
        } catch (Exception e) {
            LOG.error("Update checking failed.");
        }
        return updateInfo;
    }

    public static void handleUpdateInfo(Preferences preferences, Context context, UpdateInfo updateInfo) {
        if (updateInfo != null) {
            // The check time is recorded for any non-null result, even when no update is offered.
            preferences.updateLastUpdateCheck();
            long       lastVersionCode = ViewUtils.getVersionCode(context);
            // Example: installed version code 41 and app_version 42 show the notification; an
            // equal or higher installed code shows nothing.
            if (lastVersionCode < updateInfo.getAppVersion()) {
                try {
                    showUpdateNotification(context, updateInfo);
                } catch (Exception e) {
                    LOG.error("Update notification could not be created.");
                }
            }
        }
    }

    private static void showUpdateNotification(Context context, UpdateInfo updateInfo) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // target URI on each call.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW,
                                                                        getUpdateUri(context, updateInfo)),
                                          PendingIntent.FLAG_UPDATE_CURRENT);

        String message = context.getString(R.string.update_message);

        final NotificationCompat.Builder builder = NotificationHelper.createBuilder(context)
                .setContentText(message)
                .setContentTitle(context.getString(R.string.update_title))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id means a newer update notification replaces any that is still showing.
        manager.notify(1273891689, builder.build());

    }

    private static Uri getUpdateUri(Context context, UpdateInfo updateInfo) {
        return isFreeOrPremium(context) ? (updateInfo.hasForcedUrl() ? Uri.parse(updateInfo.getForcedUrl()) :
                Uri.parse("market://details?id=" + context.getPackageName())) : Uri.parse(updateInfo.getDownloadUrl());
    }

    private static boolean isFreeOrPremium(Context context) {
        AppType.TYPE type = AppType.getType(context);
        return type == AppType.TYPE.FREE || type == AppType.TYPE.PREMIUM;
    }
}
