/*
 * Extends BasePreferences with structured settings: plan and CalDAV intervals, import
 * configurations, reminder lists, timezone mappings, a cycling "buy" counter, disclaimer state and
 * input-adapter records. Adapter lists and last-used adapters are stored as strings encrypted
 * through EncryptionManager, and parseAdapter turns each decrypted record back into a
 * CredentialInputAdapter. migrate upgrades stored data when the saved version code differs from
 * 183, and it also assigns the context field that the encrypted methods pass to EncryptionManager.
 * Disclaimer acceptance is kept both as a SettingsProvider setting and as a marker file in the
 * cache directory.
 */
package tk.beldavio.ical.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tk.beldavio.ical.exceptions.DisclaimerNotAcceptedException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.checks.EncryptionManager;

public class Preferences extends BasePreferences {

	/**
	 * Assigned only in migrate. Every adapter getter and setter passes it to
	 * EncryptionManager.obtain.
	 */
	private Context context;

	/**
	 * Delimiter between adapter records in the "input" string. Within one record, parseAdapter
	 * splits fields on ">;<" instead.
	 */
	private String separator = "<;>";

	/**
	 * Application context used to locate the disclaimer marker file.
	 */
	private Context appContext;

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.model.Preferences");

	public Preferences(Context context) {
		super(context);
		this.appContext = context.getApplicationContext();
	}

	@Override
	protected void migrate(Context context) {
		this.context = context;
		// When this differs from the stored code, each branch below is checked, and the code is
		// written last so the block runs once per update. For example, a stored 150 runs the long
		// conversion, the schedule copy and the disclaimer step, then stores 183.
		int currentVersionCode = 183;
		int lastVersionCode = getLastVersionCode();
		if (currentVersionCode != lastVersionCode) {
			log.info("Version update: {} -> {}", lastVersionCode, currentVersionCode);
			clearFirstOpen();
			if (lastVersionCode == 63) {
				applyEditor(preferences.edit().remove("lastexport"));
			}

			if (lastVersionCode < 158) {
				// calendar ids were stored as int before, now as long
				try {
					// getInt throws ClassCastException when the value is already a long, and the
					// empty catch absorbs it so the stored long is kept. An absent key reads 0 and
					// is written back as a long 0.
					int calendar = preferences.getInt("calendarid", 0);
					applyEditor(preferences.edit().remove("calendarid").putLong("calendarid", calendar));
				}
				catch (Exception e) {}
				try {
					int calendar = preferences.getInt("oneclickCalendar", 0);
					applyEditor(preferences.edit().remove("oneclickCalendar").putLong("oneclickCalendar", calendar));
				}
				catch (Exception e) {}

				try {
					// Copies the notification, ignore-404 and overview flags into each schedule
					// type's generic configuration. Export, transfer and CalDAV pass false where
					// they have no such setting. Any failure is swallowed, and the version code is
					// still updated.
					Database database = Database.getInstance(context);
					database.updateGenericConfigurationByType(Schedule.TYPE.IMPORT,
							new Schedule(isNotifications(), isErrorNotifications(), isIgnore404(), isStoreOverviewPlannedImport())
									.getGenericConfiguration());
					database.updateGenericConfigurationByType(Schedule.TYPE.EXPORT,
							new Schedule(isExportNotifications(), isExportErrorNotifications(), false, isStoreOverviewPlannedExport())
									.getGenericConfiguration());
					database.updateGenericConfigurationByType(Schedule.TYPE.TRANSFER,
							new Schedule(isTransferNotifications(), isTransferErrorNotifications(), false, isStoreOverviewPlannedTransfer())
									.getGenericConfiguration());
					database.updateGenericConfigurationByType(Schedule.TYPE.CALDAV,
							new Schedule(false, false, false, isStoreOverviewCalDav()).getGenericConfiguration());
				}
				catch (Exception e) {
				}
			}

			// For installs up to 166 whose disclaimer setting is already accepted, creates the
			// marker file so the file matches the stored setting.
			if (lastVersionCode <= 166 && !isAboutPending()) {
				createDisclaimerFile();
			}
			setLastVersionCode(183);
		}
	}

	public Interval getPlanInterval() {
		Interval planInterval;
		// Prefers the string form under "planIntervalNew". When that is missing or fails to parse,
		// it falls back to the long "planInterval" via Interval.forInterval, reading 0 if that key
		// is absent too.
		if (preferences.contains("planIntervalNew")) {
			try {
				planInterval = Interval.parse(preferences.getString("planIntervalNew", null));
			}
			catch (Exception e) {
				planInterval = Interval.forInterval(preferences.getLong("planInterval", 0));
			}
		}
		else {
			planInterval = Interval.forInterval(preferences.getLong("planInterval", 0));
		}
		return planInterval;
	}

	public void setPlanInterval(Interval planInterval) {
		applyEditor(preferences.edit().putString("planIntervalNew", planInterval.toString()));
	}

	public Interval getCaldavInterval() {
		// Without a stored string it uses Interval.forInterval(7200000L). A stored string that
		// Interval.parse rejects is not caught here.
		return preferences.contains("caldavInterval") ? Interval.parse(preferences.getString("caldavInterval", null)) : Interval
				.forInterval(7200000L);
	}

	public void setCaldavInterval(Interval planInterval) {
		applyEditor(preferences.edit().putString("caldavInterval", planInterval.toString()));
	}

	public long getOneClickCalendar() {
		return preferences.getLong("oneclickCalendar", 0);
	}

	public void setOneClickCalendar(AndroidCalendar calendar) {
		applyEditor(preferences.edit().putLong("oneclickCalendar", calendar.getId()));
	}

	public ImportConfiguration getOneClickConfiguration() {
		int setting = 0;

		// Until setOneClickConfiguration has stored "oneclicksettings", the boolean
		// "oneclickDelete" becomes flag bit 1: true gives 1, false or absent gives 0. The encoding
		// reads null when never stored.
		if (!preferences.contains("oneclicksettings")) {
			setting |= preferences.getBoolean("oneclickDelete", false) ? 1 : 0;
		}
		else {
			setting = preferences.getInt("oneclicksettings", 0);
		}

		String encoding = preferences.getString("oneclickencoding", null);

		return new ImportConfiguration(setting, encoding);
	}

	public void setOneClickConfiguration(ImportConfiguration importConfiguration) {
		applyEditor(preferences.edit().putInt("oneclicksettings", importConfiguration.getFlags()));
		applyEditor(preferences.edit().putString("oneclickencoding", importConfiguration.getEncoding()));
	}

	public ImportConfiguration getDefaultImportConfiguration() {
		int setting = preferences.getInt("defaultimportsettings", 0);

		String encoding = preferences.getString("defaultimportencoding", null);

		return new ImportConfiguration(setting, encoding);
	}

	public void setDefaultImportConfiguration(ImportConfiguration importConfiguration) {
		applyEditor(preferences.edit().putInt("defaultimportsettings", importConfiguration.getFlags()));
		applyEditor(preferences.edit().putString("defaultimportencoding", importConfiguration.getEncoding()));
	}

	/* Input Adapter */

	@SneakyThrows
	public List<CredentialInputAdapter> getInputAdapters() {
		// An empty or absent value skips decryption. Splitting "" yields one empty piece that
		// parseAdapter maps to null, so the result is an empty list. @SneakyThrows lets a checked
		// exception from decryptValue escape without a throws clause.
		String rawInputAdapters = preferences.getString("input", "");

		String inputAdapters = !TextUtils.isEmpty(rawInputAdapters) ? EncryptionManager.obtain(context).decryptValue(rawInputAdapters)
				: rawInputAdapters;

		List<CredentialInputAdapter> backingList = new ArrayList<CredentialInputAdapter>();

		// Records that fail to parse are dropped, so the list can be shorter than the number of
		// stored records.
		for (String inputAdapterString : Splitter.on(separator).split(inputAdapters)) {
			CredentialInputAdapter adapter = parseAdapter(inputAdapterString);
			if (adapter != null) {
				backingList.add(adapter);
			}
		}
		log.debug("Loaded: {} adapters.", backingList.size());
		return backingList;
	}

	public void setLastInput(BasicInputAdapter lastInputAdapter) {
		String lastInput = null;
		// If encryption throws, null is stored, which SharedPreferences treats as removing the
		// key. The export and archive setters below behave the same way.
		try {
			lastInput = EncryptionManager.obtain(context).encryptValue(lastInputAdapter.getUrlString());
		} catch (Exception e) {}
		applyEditor(preferences.edit().putString("lastinput", lastInput));
	}

	public void setLastExport(BasicInputAdapter lastExportedFile) {
		String lastExportedFile2 = null;
		try {
			lastExportedFile2 = EncryptionManager.obtain(context).encryptValue(lastExportedFile.getUrlString());
		} catch (Exception e) {}
		applyEditor(preferences.edit().putString("lastexport", lastExportedFile2));
	}

	public void setLastArchive(BasicInputAdapter lastArchiveFile) {
		String lastArchiveFile2 = null;
		try {
				lastArchiveFile2 = EncryptionManager.obtain(context).encryptValue(lastArchiveFile.getUrlString());
		} catch (Exception e) {}
		applyEditor(preferences.edit().putString("lastarchive", lastArchiveFile2));
	}

	public CredentialInputAdapter getLastInputAdapter() {
		CredentialInputAdapter adapter = null;
		try {
			// Any exception from decryption or parsing leaves the result null.
			adapter = parseAdapter(EncryptionManager.obtain(context).decryptValue(preferences.getString("lastinput", null)));
		}
		catch (Exception e) {
			// ungültige COnfig
		}
		return adapter;
	}

	public CredentialInputAdapter getLastExportAdapter() {
		CredentialInputAdapter adapter = null;
		try {
			adapter = parseAdapter(EncryptionManager.obtain(context).decryptValue(preferences.getString("lastexport", null)));
		}
		catch (Exception e) {
			// ungültige COnfig
		}
		return adapter;
	}

	public CredentialInputAdapter getLastArchiveAdapter() {
		CredentialInputAdapter adapter = null;
		try {
			// Falls back to the last export adapter only when parsing yields null. An exception
			// returns null without that fallback.
			adapter = parseAdapter(EncryptionManager.obtain(context).decryptValue(preferences.getString("lastarchive", null)));
			if (adapter != null)
				return adapter;
		}
		catch (Exception e) {
			// ungültige COnfig
			return adapter;
		}
		adapter = getLastExportAdapter();
		return adapter;
	}

	/**
	 * A record with a single part is read as a java.net.URL with no other fields. Otherwise part 0
	 * is parsed as a Uri, and unwrap strips one character from each end of every later part. Part
	 * 3 is an index into CredentialInputAdapter.TYPE, part 4 the alias, part 5 "1" for
	 * keyguardSkipped, part 6 the certificate chain and part 7 the key. For example,
	 * "u>;<[a]>;<[b]>;<[0]" gives fields "a" and "b" and TYPE.values()[0] with no alias. Any
	 * exception (bad URL, number, enum index or a missing part) is logged, and null is returned.
	 */
	public static CredentialInputAdapter parseAdapter(String adapter) {
		CredentialInputAdapter adapterObj = null;

		if (TextUtils.isEmpty(adapter)) {
			return null;
		}

		String[] split = adapter.split(">;<");

		log.debug("input with {} parts", split.length);

		try {
			if (split.length == 1) {
				adapterObj = new CredentialInputAdapter(new Resource(new URL(split[0])), null, null, null);
			}
			else {
				String alias = null;
				String certChain = null;
				String key = null;
				CredentialInputAdapter.TYPE type = null;
				boolean keyguardSkipped = false;
				if (split.length >= 4) {
					int methodIndex = Integer.parseInt(unwrap(split[3]));
					type = CredentialInputAdapter.TYPE.values()[methodIndex];

					if (split.length >= 5) {
						alias = unwrap(split[4]);

						if (split.length >= 6) {
							keyguardSkipped = Integer.parseInt(unwrap(split[5])) == 1 ? true : false;
							certChain = unwrap(split[6]);
							if (split.length > 7) {
								key = unwrap(split[7]);
							}
						}
					}
				}

				adapterObj = new CredentialInputAdapter(new Resource(Uri.parse(split[0])), unwrap(split[1]), unwrap(split[2]), type, alias,
						keyguardSkipped, certChain, key);
			}
		}
		catch (Exception e) {
			log.debug("Failed on adapter loading.", e);
		}
		return adapterObj;
	}

	public void setInputAdapters(List<CredentialInputAdapter> inputAdapters) {

		String adapterString = null;

		if (inputAdapters != null && inputAdapters.size() > 0) {
			// Each adapter contributes its getUrlString, the pieces are joined with "<;>" and the
			// whole string is encrypted. A null or empty list passes null to encryptValue.
			adapterString = Joiner.on(separator)
					.join(Lists.transform(inputAdapters, new InputAdapterNameMapper()));
		}

		applyEditor(preferences.edit().putString("input", EncryptionManager.obtain(context).encryptValue(adapterString)));
	}

	/**
	 * Drops the first and last character, so "[abc]" becomes "abc". A string shorter than two
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public static String unwrap(String string) {
		return string.substring(1, string.length() - 1);
	}

	public void checkDisclaimerAccepted() throws DisclaimerNotAcceptedException {
		if (isAboutPending()) {
			throw new DisclaimerNotAcceptedException();
		}
	}

	@Override
	public void acceptAbout() {
		super.acceptAbout();
		// Writes the marker file after the SettingsProvider write. A failure to create it is
		// ignored, and the stored setting alone already makes isAboutPending return false.
		createDisclaimerFile();
	}

	@Override
	public boolean isAboutPending() {
		// Returns false as soon as the setting shows acceptance or the marker file exists. An
		// exception while checking the file counts as still pending.
		boolean aboutPending = super.isAboutPending();
		if (aboutPending) {
			try {
				File disclaimerFile = new File(appContext.getCacheDir(), "disclaimerAccepted");
				if (disclaimerFile.exists()) {
					return false;
				}
			}
			catch (Exception e) {
				log.error("What the fuck\u2026", e);
			}
			return true;
		}
		else {
			return false;
		}
	}

	private void createDisclaimerFile() {
		try {
			// createNewFile leaves an existing file in place, and errors are ignored.
			new File(appContext.getCacheDir(), "disclaimerAccepted").createNewFile();
		}
		catch (Exception e) {
		}
	}

	public void incrementBuyCount() {
		// Cycles 1, 2, 3, 1: from the absent default 0, successive calls give 1, 2 and 3, and the
		// call after 3 wraps back to 1.
		Integer buy = preferences.getInt("buy", 0);
		if (buy >= 3) {
			buy = 1;
		}
		else {
			buy++;
		}

		applyEditor(preferences.edit().putInt("buy", buy));
	}

	public boolean isBuyCountLimitReached() {
		// Defaults to 3 when absent, so the limit reads as reached before the first
		// incrementBuyCount. After that it is reached on every third increment.
		int buyCount = preferences.getInt("buy", 3);
		log.trace("Current buy count: {}", buyCount);
		return buyCount == 3;
	}

	/**
	 * Synchronized together with getTimezoneMappings, so concurrent writers on this instance do
	 * not drop each other's entries. For example, {A=B, C=D} is stored as "A|B>:<C|D", with entry
	 * order following the HashMap. Keys and values must not contain "|" or ">:<".
	 */
	public synchronized void putTimezoneMapping(String key, String value) {
		Map<String, String> timezoneMappings = getTimezoneMappings();

		timezoneMappings.put(key, value);

		setRawTimezoneMappings(Joiner.on(">:<").withKeyValueSeparator("|").join(timezoneMappings));
	}

	public synchronized Map<String, String> getTimezoneMappings() {
		String rawTimezoneMappings = getRawTimezoneMappings();

		if (!TextUtils.isEmpty(rawTimezoneMappings)) {
			try {
				// Guava's map splitter throws on an entry without exactly one "|" or on a repeated
				// key, and then the stored string is deleted and an empty map returned. Copying
				// into a HashMap makes the result mutable for putTimezoneMapping.
				return new HashMap<String, String>(Splitter.on(">:<").withKeyValueSeparator("|").split(rawTimezoneMappings));
			}
			catch (Exception e) {
				log.error("Timezone mappings could not be retrieved.", e);
				clearTimezoneMappings();
			}
		}
		return new HashMap<String, String>();
	}

	public boolean hasTimezoneMappings() {
		return !TextUtils.isEmpty(getRawTimezoneMappings());
	}

	/**
	 * Used by setInputAdapters. The string it returns must be a record that parseAdapter can read
	 * back.
	 */
	private class InputAdapterNameMapper implements Function<BasicInputAdapter, String> {
		@Override
		public String apply(BasicInputAdapter object) {
			return object.getUrlString();
		}
	}

	/**
	 * Gives callers the raw SharedPreferences file for keys that have no accessor.
	 */
	public SharedPreferences getPreferences() {
		return preferences;
	}

	public ArrayList<Reminder> getDefaultReminders() {
		return loadReminders("defaultReminders");
	}

	public ArrayList<Reminder> getOneClickReminders() {
		return loadReminders("oneClickReminders");
	}

	private ArrayList<Reminder> loadReminders(String key) {
		String remindersString = preferences.getString(key, null);

		ArrayList<Reminder> reminders;

		// With no stored list, both reminder getters fall back to the single default minutes
		// value, and that fallback is not saved. For example, 0 gives an empty list, and 30 gives
		// one alert reminder of 30.
		if (remindersString == null) {
			reminders = new ArrayList<Reminder>();

			long minutes = getDefaultReminder();

			if (minutes != 0L)
				reminders.add(new Reminder(minutes, Reminder.METHOD_ALERT));
		}
		else {
			reminders = Reminder.parseReminders(remindersString);
		}
		return reminders;
	}

	public void setOneClickReminders(List<Reminder> reminders) {
		applyEditor(preferences.edit().putString("oneClickReminders", Reminder.serializeReminders(reminders)));
	}

	public void setDefaultReminders(List<Reminder> reminders) {
		applyEditor(preferences.edit().putString("defaultReminders", Reminder.serializeReminders(reminders)));
	}
}
