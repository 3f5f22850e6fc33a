/*
 * Works out, and then caches, whether the app is the free, premium or generic build.
 */
package tk.beldavio.ical.licensing;

import android.content.Context;

import tk.beldavio.ical.AppConstants;

public class AppType {

    public static enum TYPE {
        FREE, PREMIUM, GENERIC
    }

    /**
     * Seeded from a constant; only when that is null is the type derived from the package name on
     * the first call and kept for later calls.
     */
    private static AppType.TYPE cachedType = AppConstants.currentAppType;

    public static AppType.TYPE getType(Context ctx) {
        if (cachedType == null) {
            String packageName = ctx.getPackageName();
            // A package name ending in "premium" yields PREMIUM, and one ending in neither suffix
            // yields FREE.
            if (packageName.endsWith("premium")) {
                cachedType = AppType.TYPE.PREMIUM;
            } else if (packageName.endsWith("generic")) {
                cachedType = AppType.TYPE.GENERIC;
            } else {
                cachedType = AppType.TYPE.FREE;
            }
        }

        return cachedType;
    }
}
