/*
 * Strategy contract: requestLicense reports a result through the callback, and getLicense returns
 * the provider's current license.
 */
package tk.beldavio.ical.licensing;

public interface LicenseProvider {

	public void requestLicense(LicenseController.LicenseCallback callback);

	LicenseController.LICENSE getLicense();
}
