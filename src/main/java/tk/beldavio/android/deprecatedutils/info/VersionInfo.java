/*
 * Formats a version string from this app's package version name and code plus extra text supplied
 * by a VersionInfo subclass.
 */
package tk.beldavio.android.deprecatedutils.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import tk.beldavio.android.deprecatedutils.R;

public abstract class VersionInfo {
    public static String describe(Context context, VersionInfo info) {
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Arguments fill the version_information resource in order: name, code, then
            // getExtraInfo; a failed package lookup leaves null as the result.
            version = context.getString(R.string.version_information, pInfo.versionName, pInfo.versionCode, info.getExtraInfo());
        } catch (PackageManager.NameNotFoundException ignore) {
            // version stays null
        }
        return version;
    }

    public abstract String getExtraInfo();
}
