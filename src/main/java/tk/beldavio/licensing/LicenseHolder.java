/*
 * Holds a constant licensed activity class reference, which is null.
 */
package tk.beldavio.licensing;

import tk.beldavio.ical.licensing.LicenseProvider;

public final class LicenseHolder
{

	public static final Class<? extends LicenseProvider> licensedActivity = null;
}
