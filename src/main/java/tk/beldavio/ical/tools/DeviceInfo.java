/*
 * Builds a plain-text report about the device and app, and checks whether the device maker is one
 * of two vendors. The report has one "Key: value" line per build field, then the text
 * VersionInfo.describe returns for a VersionInfo whose extra info is the current time, then a
 * blank line.
 */
package tk.beldavio.ical.tools;

import android.content.Context;
import android.os.Build;

import java.util.Date;

import tk.beldavio.android.deprecatedutils.info.VersionInfo;

public class DeviceInfo {
    public static StringBuilder buildDeviceReport(Context context) {
        return new StringBuilder().append("Android-SDK-Version: ")
                .append(Build.VERSION.SDK_INT).append("\n")
                .append("Package: ").append(context.getPackageName()).append("\n")
                .append("Model: ").append(Build.MODEL).append("\n")
                .append("Manufacturer: ").append(Build.MANUFACTURER).append("\n")
                .append("Brand: ").append(Build.BRAND).append("\n")
                .append("Device: ").append(Build.DEVICE).append("\n")
                .append(VersionInfo.describe(context, new VersionInfo() {
                    @Override
                    public String getExtraInfo() {
                        return new Date().toString();
                    }
                })).append("\n\n");
    }

    public static boolean isHuawei() {
        // Lowercases the maker name first, so "HUAWEI" and "Huawei" both match, and any maker name
        // containing the word counts.
        return Build.MANUFACTURER.toLowerCase().contains("huawei");
    }

    public static boolean isXiaomi() {
        return Build.MANUFACTURER.toLowerCase().contains("xiaomi");
    }
}
