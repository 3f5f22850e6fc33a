/*
 * Persists app settings and one-time flags in two stores: a private SharedPreferences file named
 * after the package, written through applyEditor, and SettingsProvider, reached through
 * putSetting, getSetting and deleteSetting with a type tag and a default. Each key here is used
 * with only one of the two stores, so a getter has to read the store its setter writes.
 * getInstance lazily builds the single Preferences subclass instance that callers share. migrate
 * is an empty hook that Preferences overrides.
 */
package tk.beldavio.ical.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class BasePreferences {

	/**
	 * Backing file opened in the constructor. It is protected so Preferences can read and rewrite
	 * keys that have no accessor here, such as the ones its migrate converts.
	 */
	protected SharedPreferences preferences;

	/**
	 * Typed as the subclass, so getInstance callers get the full API. It is only assigned inside
	 * the synchronized getInstance.
	 */
	private static Preferences instance;

	/**
	 * Application context handed to every SettingsProvider call. Preferences keeps its own private
	 * field with the same name.
	 */
	private Context appContext;

	/**
	 * Both the file and the stored context come from getApplicationContext, so passing an Activity
	 * does not keep that Activity alive through this object. MODE_PRIVATE limits the file, named
	 * after the package, to this app.
	 */
	protected BasePreferences(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		appContext = context.getApplicationContext();
	}

	/**
	 * Synchronized, so concurrent first calls build only one instance. Later calls ignore their
	 * context argument and return the same object.
	 */
	public static synchronized Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context);
			// Runs once, right after the first instance is built. It calls SettingsProvider with a
			// null key and the "init" type tag and discards the result.
			SettingsProvider.getSetting(context, null, "init", null);
		}
		return instance;
	}

	/**
	 * On API levels above FROYO the edit is written with apply, which updates memory at once and
	 * writes to disk in the background. Older levels lack apply (it exists from API 9), so they
	 * use the blocking commit, and NewApi is suppressed because the version check guards the call.
	 * Every SharedPreferences setter in both classes goes through here.
	 */
	@SuppressLint("NewApi")
	public void applyEditor(SharedPreferences.Editor edit) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			edit.apply();
		}
		else {
			edit.commit();
		}
	}

	public void setLastArchiveTime(long currentTimeMillis) {
		// Stores the caller's timestamp unchanged. getLastArchiveTime reads 0 until the first
		// call.
		applyEditor(preferences.edit().putLong("lastArchiveTime", currentTimeMillis));
	}

	public long getLastArchiveTime() {
		return preferences.getLong("lastArchiveTime", 0L);
	}

	public void setLastArchiveExportSettings(int settings) {
		applyEditor(preferences.edit().putInt("lastArchiveExportSettings", settings));
	}

	/**
	 * Returns -1 until a value is stored. The transfer import and export getters below use the
	 * same -1 default.
	 */
	public int getLastArchiveExportSettings() {
		return preferences.getInt("lastArchiveExportSettings", -1);
	}

	public void setLastTransferImportSettings(int settings) {
		applyEditor(preferences.edit().putInt("lastTransferImportSettings", settings));
	}

	public int getLastTransferImportSettings() {
		return preferences.getInt("lastTransferImportSettings", -1);
	}

	public void setLastTransferExportSettings(int settings) {
		applyEditor(preferences.edit().putInt("lastTransferExportSettings", settings));
	}

	public int getLastTransferExportSettings() {
		return preferences.getInt("lastTransferExportSettings", -1);
	}

	public void setShowPullToRefreshCalDAVInfo(boolean show) {
		applyEditor(preferences.edit().putBoolean("showPullToRefreshCalDAVInfo", show));
	}

	/**
	 * Each pull-to-refresh info flag defaults to true, so it reads true until its setter stores
	 * false.
	 */
	public boolean getShowPullToRefreshCalDAVInfo() {
		return preferences.getBoolean("showPullToRefreshCalDAVInfo", true);
	}

	public void setShowPullToRefreshPlannerImportInfo(boolean show) {
		applyEditor(preferences.edit().putBoolean("showPullToRefreshPlannerImportInfo", show));
	}

	public boolean getShowPullToRefreshPlannerImportInfo() {
		return preferences.getBoolean("showPullToRefreshPlannerImportInfo", true);
	}

	public void setShowPullToRefreshPlannerExportInfo(boolean show) {
		applyEditor(preferences.edit().putBoolean("showPullToRefreshPlannerExportInfo", show));
	}

	public boolean getShowPullToRefreshPlannerExportInfo() {
		return preferences.getBoolean("showPullToRefreshPlannerExportInfo", true);
	}

	public void setShowPullToRefreshPlannerTransferInfo(boolean show) {
		applyEditor(preferences.edit().putBoolean("showPullToRefreshPlannerTransferInfo", show));
	}

	public boolean getShowPullToRefreshPlannerTransferInfo() {
		return preferences.getBoolean("showPullToRefreshPlannerTransferInfo", true);
	}

	public void setRetriggerPlannedOperations(boolean value) {
		applyEditor(preferences.edit().putBoolean("retriggerPlannedOperations", value));
	}

	public boolean isRetriggerPlannedOperations() {
		// Reads false until setRetriggerPlannedOperations(true) has been stored.
		return preferences.getBoolean("retriggerPlannedOperations", false);
	}

	/* Calendar */

	public void setCalendarId(long calendarIdentify) {
		// Older installs held this key as an int. Preferences.migrate rewrites it as a long
		// because getLong on an int-typed entry throws ClassCastException.
		applyEditor(preferences.edit().putLong("calendarid", calendarIdentify));
	}

	public long getCalendarId() {
		return preferences.getLong("calendarid", 0);
	}

	/* Version Code */
	public void setLastVersionCode(int versionCode) {
		applyEditor(preferences.edit().putInt("lastVC", versionCode));
	}

	public int getLastVersionCode() {
		// Reads 0 on a fresh install, so Preferences.migrate treats it as a version change and,
		// since 0 is below both of its thresholds, runs every upgrade branch.
		return preferences.getInt("lastVC", 0);
	}

	/* Last Check */

	public void setLastCheck(String lastCheck) {
		applyEditor(preferences.edit().putString("lastCheck", lastCheck));
	}

	public String getLastCheck() {
		// Null until set, and null again after clearLastCheck removes the key.
		return preferences.getString("lastCheck", null);
	}

	public void clearLastCheck() {
		applyEditor(preferences.edit().remove("lastCheck"));
	}

	/* Golden License Key */
	public void setGoldenLicenseKey(String key) {
		applyEditor(preferences.edit().putString("goldenLicenseKey", key));
	}

	public String getGoldenLicenseKey() {
		return preferences.getString("goldenLicenseKey", null);
	}

	public void clearGoldenLicenseKey() {
		// Removes the key, so getGoldenLicenseKey returns null afterwards.
		applyEditor(preferences.edit().remove("goldenLicenseKey"));
	}

	/* Disclaimer */

	public void acceptAbout() {
		SettingsProvider.putSetting(appContext, "aboutAccepted", "boolean", false);
	}

	public boolean isAboutPending() {
		// Reads true until acceptAbout stores false. Preferences also requires the
		// cache-dir file to be absent.
		return (Boolean) SettingsProvider.getSetting(appContext, "aboutAccepted", "boolean", true);
	}

	/* First Open */

	public void markFirstOpenShown() {
		// Stores false instead of removing the key. clearFirstOpen removes it, which makes
		// isFirstOpen read true again.
		applyEditor(preferences.edit().putBoolean("firstopen2", false));
	}

	public boolean isFirstOpen() {
		return preferences.getBoolean("firstopen2", true);
	}

	public void clearFirstOpen() {
		// Preferences.migrate calls this on every version change, so the first-open state comes
		// back after each update.
		applyEditor(preferences.edit().remove("firstopen2"));
	}

	/* Rating */

	public void setRatingEnabled(boolean enabled) {
		applyEditor(preferences.edit().putBoolean("rating", enabled));
	}

	public boolean isRatingEnabled() {
		return preferences.getBoolean("rating", true);
	}

	/* Vendor Specific Dialog */

	public void setShowVendorSpecificDialog(boolean show) {
		applyEditor(preferences.edit().putBoolean("showVendorSpecificDialog", show));
	}

	public boolean isShowVendorSpecificDialog() {
		return preferences.getBoolean("showVendorSpecificDialog", true);
	}

	/* Default Reminder */

	public long getDefaultReminder() {
		// Has no setter in this class. Preferences.loadReminders uses it as the fallback when no
		// reminder list is stored, and 0 there means no reminder.
		return preferences.getLong("defaultReminder", 0L);
	}

	/* Default export */

	public void setDefaultExportSettings(int settings) {
		applyEditor(preferences.edit().putInt("defaultExportSettings", settings));
	}

	public int getDefaultExportSettings() {
		return preferences.getInt("defaultExportSettings", 0);
	}

	/* Oneclick */

	public void setOneClickImport(boolean isOneClickImport) {
		applyEditor(preferences.edit().putBoolean("oneclickImport", isOneClickImport));
	}

	public boolean isOneClickImport() {
		return preferences.getBoolean("oneclickImport", false);
	}

	/* Auto filename */

	public void setAutoFilename(boolean autoFilename) {
		applyEditor(preferences.edit().putBoolean("autofilename", autoFilename));
	}

	public boolean isAutoFilename() {
		return preferences.getBoolean("autofilename", false);
	}

	/* Notifications */

	public void setNotifications(boolean notifications) {
		// The notification flags live in SettingsProvider and default to true. For installs older
		// than 158, Preferences.migrate copies them into the Database schedule configurations.
		SettingsProvider.putSetting(appContext, "notifications", "boolean", notifications);
	}

	public boolean isNotifications() {
		return (Boolean) SettingsProvider.getSetting(appContext, "notifications", "boolean", true);
	}

	public void setErrorNotifications(boolean notifications) {
		SettingsProvider.putSetting(appContext, "errornotifications", "boolean", notifications);
	}

	public boolean isErrorNotifications() {
		return (Boolean) SettingsProvider.getSetting(appContext, "errornotifications", "boolean", true);
	}

	public void setExportNotifications(boolean notifications) {
		SettingsProvider.putSetting(appContext, "notifications_export", "boolean", notifications);
	}

	public boolean isExportNotifications() {
		return (Boolean) SettingsProvider.getSetting(appContext, "notifications_export", "boolean", true);
	}

	public void setExportErrorNotifications(boolean notifications) {
		SettingsProvider.putSetting(appContext, "errornotifications_export", "boolean", notifications);
	}

	public boolean isExportErrorNotifications() {
		return (Boolean) SettingsProvider.getSetting(appContext, "errornotifications_export", "boolean", true);
	}

	public void setTransferNotifications(boolean notifications) {
		SettingsProvider.putSetting(appContext, "notifications_transfer", "boolean", notifications);
	}

	public boolean isTransferNotifications() {
		return (Boolean) SettingsProvider.getSetting(appContext, "notifications_transfer", "boolean", true);
	}

	public void setTransferErrorNotifications(boolean notifications) {
		SettingsProvider.putSetting(appContext, "errornotifications_transfer", "boolean", notifications);
	}

	public boolean isTransferErrorNotifications() {
		return (Boolean) SettingsProvider.getSetting(appContext, "errornotifications_transfer", "boolean", true);
	}

	/* License */

	public void setLicenseResetCount(int count) {
		applyEditor(preferences.edit().putInt("licenseResetted", count));
	}

	public int getLicenseResetCount() {
		return preferences.getInt("licenseResetted", 0);
	}

	/* Timezone Mapping */

	public void setRawTimezoneMappings(String mappings) {
		// Takes the whole serialised mapping string. Preferences.putTimezoneMapping and
		// getTimezoneMappings build and parse this string.
		SettingsProvider.putSetting(appContext, "timezonemappings", "String", mappings);
	}

	public String getRawTimezoneMappings() {
		return (String) SettingsProvider.getSetting(appContext, "timezonemappings", "String", null);
	}

	public void clearTimezoneMappings() {
		// Deletes the entry instead of storing an empty string, so getRawTimezoneMappings falls
		// back to its null default afterwards.
		SettingsProvider.deleteSetting(appContext, "timezonemappings");
	}

	/* Server License */
	public void setLastServerLicense(String licence) {
		applyEditor(preferences.edit().putString("lastserverlicense", licence));
	}

	public String getLastServerLicense() {
		return preferences.getString("lastserverlicense", null);
	}

	/* Update */
	public void updateLastUpdateCheck() {
		// Records the current wall-clock time, not a caller value. getLastUpdateCheck reads 0
		// before the first call.
		applyEditor(preferences.edit().putLong("lastUpdateCheck", System.currentTimeMillis()));
	}

	public long getLastUpdateCheck() {
		return preferences.getLong("lastUpdateCheck", 0L);
	}

	/* Generic unlock */

	public void setGenericUnlocked(boolean unlocked) {
		applyEditor(preferences.edit().putBoolean("genericIsUnlocked", unlocked));
	}

	public boolean isGenericUnlocked() {
		return preferences.getBoolean("genericIsUnlocked", false);
	}

	/* Planner or Import */

	public void setPlannerOrImport(int action) {
		applyEditor(preferences.edit().putInt("plannerOrImport", action));
	}

	public int getPlannerOrImport() {
		return preferences.getInt("plannerOrImport", 0);
	}

	/* Account migrated */

	public void resetAccountMigrated() {
		// Only false can be written here. isAccountMigrated reads true whenever the key is absent,
		// so it returns false only after this call.
		applyEditor(preferences.edit().putBoolean("accountMigrated", false));
	}

	public boolean isAccountMigrated() {
		return preferences.getBoolean("accountMigrated", true);
	}

	/* Ignore 404 */

	public void setIgnore404(boolean ignore) {
		SettingsProvider.putSetting(appContext, "ignore404", "boolean", ignore);
	}

	public boolean isIgnore404() {
		// Defaults to false. Preferences.migrate reads it into the import schedule configuration.
		return (Boolean) SettingsProvider.getSetting(appContext, "ignore404", "boolean", false);
	}

	/* Local Calendars Migrated */

	public void markLocalCalendarsMigrated() {
		// A one-way marker: no method here stores false.
		applyEditor(preferences.edit().putBoolean("localCalendarsMigrated", true));
	}

	public boolean isLocalCalendarsMigrated() {
		return preferences.getBoolean("localCalendarsMigrated", false);
	}

	/* Local Calendars Sync Event Migrated */

	public void markLocalCalendarsSyncEventMigrated() {
		applyEditor(preferences.edit().putBoolean("localCalendarsSyncEventMigrated", true));
	}

	/* AES IV vector */

	public void setAesIvVector(String iv) {
		SettingsProvider.putSetting(appContext, "aesivvector", "String", iv);
	}

	public String getAesIvVector() {
		// Returns null until setAesIvVector has stored a value.
		return (String) SettingsProvider.getSetting(appContext, "aesivvector", "String", null);
	}

	/* Encryption Test Value */

	public void setEncryptionTestValue(String testValue) {
		SettingsProvider.putSetting(appContext, "encryptiontestvalue", "String", testValue);
	}

	public String getEncryptionTestValue() {
		return (String) SettingsProvider.getSetting(appContext, "encryptiontestvalue", "String", null);
	}

	/* Update Enabled */
	public void setUpdateCheckEnabled(boolean enabled) {
		applyEditor(preferences.edit().putBoolean("updateCheckEnabled", enabled));
	}

	public boolean isUpdateCheckEnabled() {
		// Defaults to true, so update checks stay enabled until false is stored.
		return preferences.getBoolean("updateCheckEnabled", true);
	}

	/* Store overview */
	public void setStoreOverviewPlannedImport(boolean enabled) {
		SettingsProvider.putSetting(appContext, "storeOverviewPlannedImport", "boolean", enabled);
	}

	public boolean isStoreOverviewPlannedImport() {
		// The store-overview flags default to false. migrate copies each one into the schedule
		// type of the same name.
		return (Boolean) SettingsProvider.getSetting(appContext, "storeOverviewPlannedImport", "boolean", false);
	}

	public void setStoreOverviewPlannedExport(boolean enabled) {
		SettingsProvider.putSetting(appContext, "storeOverviewPlannedExport", "boolean", enabled);
	}

	public boolean isStoreOverviewPlannedExport() {
		return (Boolean) SettingsProvider.getSetting(appContext, "storeOverviewPlannedExport", "boolean", false);
	}

	public void setStoreOverviewPlannedTransfer(boolean enabled) {
		SettingsProvider.putSetting(appContext, "storeOverviewPlannedTransfer", "boolean", enabled);
	}

	public boolean isStoreOverviewPlannedTransfer() {
		return (Boolean) SettingsProvider.getSetting(appContext, "storeOverviewPlannedTransfer", "boolean", false);
	}

	public void setStoreOverviewCalDav(boolean enabled) {
		SettingsProvider.putSetting(appContext, "storeOverviewCalDAV", "boolean", enabled);
	}

	public boolean isStoreOverviewCalDav() {
		return (Boolean) SettingsProvider.getSetting(appContext, "storeOverviewCalDAV", "boolean", false);
	}

	public void setSkipInsertCheck(boolean skip) {
		SettingsProvider.putSetting(appContext, "skipInsertCheck", "boolean", skip);
	}

	public boolean isSkipInsertCheck() {
		return (Boolean) SettingsProvider.getSetting(appContext, "skipInsertCheck", "boolean", false);
	}

	public void setConnectTimeout(int timeout) {
		SettingsProvider.putSetting(appContext, "connectTimeout", "int", timeout);
	}

	public int getConnectTimeout() {
		// The three timeouts default to 15000, 90000 and 45000 when nothing is stored.
		// SettingsProvider returns each as an Integer that is unboxed here.
		return (Integer) SettingsProvider.getSetting(appContext, "connectTimeout", "int", 15000);
	}

	public void setReadTimeout(int timeout) {
		SettingsProvider.putSetting(appContext, "readTimeout", "int", timeout);
	}

	public int getReadTimeout() {
		return (Integer) SettingsProvider.getSetting(appContext, "readTimeout", "int", 90000);
	}

	public void setWriteTimeout(int timeout) {
		SettingsProvider.putSetting(appContext, "writeTimeout", "int", timeout);
	}

	public int getWriteTimeout() {
		return (Integer) SettingsProvider.getSetting(appContext, "writeTimeout", "int", 45000);
	}

	public void setSupportDeprecatedCiphers(boolean support) {
		SettingsProvider.putSetting(appContext, "supportDeprecatedCiphers", "boolean", support);
	}

	public boolean isSupportDeprecatedCiphers() {
		return (Boolean) SettingsProvider.getSetting(appContext, "supportDeprecatedCiphers", "boolean", false);
	}

	public void setOneClickAutoClose(boolean autoClose) {
		applyEditor(preferences.edit().putBoolean("oneClickAutoClose", autoClose));
	}

	public boolean isOneClickAutoClose() {
		return preferences.getBoolean("oneClickAutoClose", false);
	}

	/* Tags */

	public void setTagsMigrated(boolean migrated) {
		// The setter and getter share this exact key string, so changing it in one of them alone
		// would orphan the stored value.
		SettingsProvider.putSetting(appContext, "tagsMirgrated", "boolean", migrated);
	}

	public boolean isTagsMigrated() {
		return (Boolean) SettingsProvider.getSetting(appContext, "tagsMirgrated", "boolean", false);
	}

	/* Animate Fragment Transitions */

	public void setAnimateFragmentTransitions(boolean animate) {
		applyEditor(preferences.edit().putBoolean("animateFragmentTransitions", animate));
	}

	public boolean isAnimateFragmentTransitions() {
		return preferences.getBoolean("animateFragmentTransitions", true);
	}

	/* Last Boot Time */

	public void setLastBoot(long time) {
		applyEditor(preferences.edit().putLong("lastBoot", time));
	}

	public long getLastBoot() {
		return preferences.getLong("lastBoot", 0L);
	}

	/**
	 * Empty hook that Preferences overrides with its version migration. Nothing in this class
	 * calls it.
	 */
	protected void migrate(Context context) {
	}


}
