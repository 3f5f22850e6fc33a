package tk.beldavio.ical.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import tk.beldavio.ical.model.Preferences;

public class BootTool {
    public enum TYPE {
        /**
         * No missed boot was detected
         */
        BOOT_CALLED,
        /**
         * The application was updated after the last recorded boot
         */
        BOOT_MISSED_UPDATE,
        /**
         * The system was restarted after the last recorded boot
         */
        BOOT_MISSED_SYSTEM_BOOT,
        /**
         * The checking failed
         */
        BOOT_CHECKING_FAILED
    }

    public static TYPE getBootType(Context context) {
        return determineBootType(context, true, true);
    }

    /**
     * The system restart check runs before the update check, so it wins when both apply. Any
     * exception, including one from reading the preferences, gives BOOT_CHECKING_FAILED.
     */
    public static TYPE determineBootType(Context context, boolean checkUptimeBoot, boolean checkUpdate) {
        try {
            // currentTimeMillis minus elapsedRealtime is the wall-clock time of the current boot. For
            // example, now 10,000,000 with uptime 4,000,000 gives 6,000,000. A recorded boot
            // before that is treated as belonging to an earlier boot.
            long lastBoot = Preferences.getInstance(context).getLastBoot();

            // System restarted after the last recorded boot
            if (checkUptimeBoot && lastBoot < System.currentTimeMillis() - SystemClock.elapsedRealtime())
                return TYPE.BOOT_MISSED_SYSTEM_BOOT;

            // Application updated after the last recorded boot
            if (checkUpdate) {
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);

                    if (info == null)
                        return TYPE.BOOT_CHECKING_FAILED;

                    // lastUpdateTime is in wall-clock milliseconds, the same scale as lastBoot.
                    if (lastBoot < info.lastUpdateTime)
                        return TYPE.BOOT_MISSED_UPDATE;

                } catch (Exception e) {
                    return TYPE.BOOT_CHECKING_FAILED;
                }
            }

        } catch (Exception e) {
            return TYPE.BOOT_CHECKING_FAILED;
        }

        return TYPE.BOOT_CALLED;
    }
}
