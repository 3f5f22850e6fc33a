/*
 * Keeps the app-wide encryption state (a key, its Base64 salt and an error flag) and switches
 * stored data between encrypted and plain handling. The salt and an encrypted test value live in
 * Preferences, while the raw key bytes are kept as the password of an Android account named
 * Settings. load rebuilds the key from that account and marks a key error when the key is missing
 * or cannot decrypt the test value. Enabling and disabling read favorites, last adapters and
 * schedules before the state changes and write them back afterwards. ensureUnlocked picks a
 * reenable, disable or enable dialog and runs the work on a LoadingTask.
 */
package tk.beldavio.ical.tools.checks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.exceptions.CipherUnsupportedException;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.EncryptionWrongPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public class EncryptionManager
{
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.cryptography.EncryptionManager");
	/**
	 * Single shared instance, created on the first getInstance or obtain call; later calls ignore
	 * their context.
	 */
	private static EncryptionManager instance;

	public interface Callback
	{
		void run();
	}

	public static EncryptionManager getInstance(Context context) {
		if (instance == null) {
			instance = new EncryptionManager(context);
		}
		return instance;
	}

	/**
	 * Returns null until getInstance or obtain has created the instance.
	 */
	public static EncryptionManager currentInstance() {
		return instance;
	}

	public static EncryptionManager obtain(Context context) {
		if (instance == null) {
			instance = new EncryptionManager(context);
		}
		return instance;
	}

	/**
	 * Salt in Base64 with default flags; a non-null value means encryption is enabled.
	 */
	private String salt;
	/**
	 * Set when the key is missing or fails the test value, and after any encrypt or decrypt
	 * failure; cleared by enabling, reenabling or disabling.
	 */
	private boolean keyError;
	private Key key;

	private EncryptionManager(Context context) {
		load(context);
	}

	public void load(Context context) {
		key = null;
		salt = null;
		keyError = false;

		Preferences prefs = Preferences.getInstance(context);
		salt = prefs.getAesIvVector();
		// A missing or empty salt means encryption is off, which leaves key null and keyError
		// false.
		if (!TextUtils.isEmpty(salt)) {
			key = loadKey(context);
			if (key == null) {
				log.error("Key could not be generated.");
				keyError = true;
			} else {
				keyError = !verifyTestValue(prefs.getEncryptionTestValue());
			}
		}
	}

	public boolean checkPassword(String password) {
		try {
			if (salt != null && key != null) {
				// Rederives a key from the candidate password and the stored salt; SecretKeySpec
				// equality compares the algorithm and the key bytes, so only the password used
				// when enabling matches.
				Key theKey = AesCrypto.deriveKey(password, Base64.decode(salt, 0));
				return key.equals(theKey);
			}
		} catch (Exception e) {
			// treated as a wrong password
		}
		// Also false when encryption is off or no key is loaded.
		return false;
	}

	private boolean verifyTestValue(String base64) {
		try {
			String oldTestValue = AesCrypto.decrypt(key, base64);
			// Accepts only the shape that generateTestValue makes, such as |12|-5|7|0|; a wrong
			// key yields either a padding error or text without this shape.
			if (!oldTestValue.matches("\\|.*\\|.*\\|.*\\|.*\\|")) {
				log.error("Decrypting testvalue failed.");
				return false;
			}
		} catch (Exception e) {
			log.error("Decrypting testvalue failed: {}", e.getMessage());
			return false;
		}
		return true;
	}

	private Account findSettingsAccount(AccountManager manager) {
		// The account type is the app package and the name is Settings; returns null when no such
		// account exists.
		Account[] accounts = manager.getAccountsByType(AppConstants.localPackage);
		for (Account acc : accounts) {
			if ("Settings".equals(acc.name)) {
				return acc;
			}
		}
		return null;
	}

	private Key loadKey(Context context) {
		Key k = null;
		AccountManager manager = AccountManager.get(context);
		Account acc = findSettingsAccount(manager);
		if (acc != null) {
			try {
				String encodedKey = manager.getPassword(acc);
				// Decoded with the same flags that storeKey uses; a missing password makes
				// decoding throw, which is logged and yields null.
				byte[] keyBytes = Base64.decode(encodedKey, Base64.NO_PADDING | Base64.NO_WRAP);
				k = new SecretKeySpec(keyBytes, "AES");
			} catch (Exception e) {
				log.error("Key could not be generated from settings file.", e);
			}
		}
		return k;
	}

	private void storeKey(byte[] keyBytes, Context context) {
		AccountManager manager = AccountManager.get(context);
		Account acc = findSettingsAccount(manager);
		String base64 = Base64.encodeToString(keyBytes, Base64.NO_PADDING | Base64.NO_WRAP);

		// The first store creates the account with the key as its password, and later stores
		// replace that password.
		if (acc == null) {
			acc = new Account("Settings", AppConstants.localPackage);
			manager.addAccountExplicitly(acc, base64, null);
			log.info("Account created.");
		} else {
			manager.setPassword(acc, base64);
			log.info("Account updated.");
		}
	}

	@SneakyThrows
	public void enableEncryption(Context context, String password) {
		log.info("Enabling encryption...");
		Preferences prefs = Preferences.getInstance(context);
		Database db = Database.getInstance(context);

		// Data is read before the key and salt change, and written back once the new state is
		// saved.
		List<CredentialInputAdapter> favorites = prefs.getInputAdapters();
		CredentialInputAdapter lastExport = prefs.getLastExportAdapter();
		CredentialInputAdapter lastImport = prefs.getLastInputAdapter();
		List<Schedule> schedules = db.getSchedulesOfType(null, true);
		Pair<Key, byte[]> keyAndSalt;
		try {
			keyAndSalt = AesCrypto.deriveNewKey(password);
		} catch (NoSuchAlgorithmException e) {
			throw new CipherUnsupportedException(e);
		} catch (InvalidKeySpecException e) {
			throw new CipherUnsupportedException(e);
		}
		// The fields are replaced here, before the round-trip check, while the preferences and the
		// account stay untouched until that check passes.
		key = keyAndSalt.first;
		salt = Base64.encodeToString(keyAndSalt.second, 0);

		String testValue = generateTestValue();
		String encryptedTestValue;
		try {
			encryptedTestValue = AesCrypto.encrypt(key, testValue);
			// Round trip on a fresh random value; any mismatch or exception is reported as
			// CipherUnsupportedException.
			if (!TextUtils.equals(testValue, AesCrypto.decrypt(key, encryptedTestValue))) {
				throw new CipherUnsupportedException("Cipher not working on your device.");
			}
		} catch (Exception e1) {
			throw new CipherUnsupportedException(e1);
		}

		// Stores the 16 raw key bytes so later starts can load the key without the password.
		storeKey(keyAndSalt.first.getEncoded(), context);

		prefs.setEncryptionTestValue(encryptedTestValue);
		prefs.setAesIvVector(salt);
		keyError = false;
		prefs.setInputAdapters(favorites);
		if (lastImport != null) {
			prefs.setLastInput(lastImport);
		}
		if (lastExport != null) {
			prefs.setLastExport(lastExport);
		}
		for (Schedule s : schedules) {
			db.saveSchedule(s);
		}
		log.info("Encrypted: {} favorites, {}, schedules.", favorites.size(), schedules.size());
	}

	private String generateTestValue() {
		SecureRandom rand = new SecureRandom();
		// Four random ints between five bars, for example |12|-5|7|0|, which is the shape
		// verifyTestValue recognises.
		return "|" + rand.nextInt() + "|" + rand.nextInt() + "|" + rand.nextInt() + "|" + rand.nextInt() + "|";
	}

	@SneakyThrows
	public void reenableEncryption(Context context, String password) {
		log.info("Reenable encryption...");

		// Needs the stored salt. The key field is set before the check, so a wrong password leaves
		// it holding the rejected key while keyError stays set.
		key = AesCrypto.deriveKey(password, Base64.decode(salt, 0));
		Preferences prefs = Preferences.getInstance(context);
		if (!verifyTestValue(prefs.getEncryptionTestValue())) {
			throw new EncryptionWrongPasswordException();
		}
		// Only a password that decrypts the test value reaches this line and replaces the stored
		// key.
		storeKey(key.getEncoded(), context);
		keyError = false;
		log.info("Reenabled encryption.");
	}

	public void disable(Context context) {
		// Keeps favorites, last adapters and schedules instead of deleting them.
		disableEncryption(context, false);
	}

	public void disableEncryption(Context context, boolean deleteAdapters) {
		log.info("Disabling encryption...");
		Preferences prefs = Preferences.getInstance(context);
		Database db = Database.getInstance(context);
		// All of this is read while the key is still loaded, before the account and the salt are
		// removed.
		List<CredentialInputAdapter> favorites = deleteAdapters ? null : prefs.getInputAdapters();
		CredentialInputAdapter lastExport = deleteAdapters ? null : prefs.getLastExportAdapter();
		CredentialInputAdapter lastImport = deleteAdapters ? null : prefs.getLastInputAdapter();
		List<Schedule> schedules = db.getSchedulesOfType(null, !deleteAdapters);
		AccountManager manager = AccountManager.get(context);
		Account acc = findSettingsAccount(manager);
		if (acc != null) {
			manager.removeAccount(acc, null, null);
			log.info("Delete account.");
		}
		key = null;
		salt = null;
		keyError = false;
		// Clearing the salt preference makes the next load treat encryption as off.
		prefs.setAesIvVector(null);
		prefs.setEncryptionTestValue(null);
		if (deleteAdapters) {
			prefs.setInputAdapters((List<CredentialInputAdapter>) null);
			prefs.setLastExport((BasicInputAdapter) null);
			prefs.setLastInput((BasicInputAdapter) null);
			// With deleteAdapters, stored schedules are deleted by id instead of being saved
			// again.
			for (Schedule s : schedules) {
				db.deleteScheduleById(s.getId());
			}
		} else {
			prefs.setInputAdapters(favorites);
			if (lastImport != null) {
				prefs.setLastInput(lastImport);
			}
			if (lastExport != null) {
				prefs.setLastExport(lastExport);
			}
			for (Schedule s : schedules) {
				db.saveSchedule(s);
			}
			log.info("Decrypted: {} favorites, {}, schedules.", favorites.size(), schedules.size());
		}
	}

	@SneakyThrows
	public String decryptValue(String base64) throws EncryptionMasterPasswordException {
		// Null or empty input returns null, and with encryption off the input comes back
		// unchanged.
		String result = null;
		if (!TextUtils.isEmpty(base64)) {
			result = base64;
			if (isEnabled()) {
				try {
					result = AesCrypto.decrypt(key, base64);
				} catch (Exception e) {
					// A decrypt failure is taken as a bad key, so keyError is set before the
					// exception is rethrown.
					keyError = true;
					throw new EncryptionMasterPasswordException(e);
				}
			}
		}
		return result;
	}

	@SneakyThrows
	public String encryptValue(String base64) {
		String result = null;
		if (!TextUtils.isEmpty(base64)) {
			result = base64;
			if (isEnabled()) {
				try {
					// Each call draws a new IV, so the same input encrypts to a different string
					// every time.
					result = AesCrypto.encrypt(key, base64);
				} catch (Exception e) {
					keyError = true;
					throw new EncryptionMasterPasswordException(e);
				}
			}
		}
		return result;
	}

	public boolean isEnabled() {
		return salt != null;
	}

	/**
	 * @return True, when encryption is enabled and not working properly. You
	 *         have to reenable encryption again in this case.
	 */
	public boolean hasKeyError() {
		return keyError;
	}

	/**
	 * Depending on the current state asks for the password to reenable,
	 * disable or enable encryption and runs the callback afterwards.
	 */
	public void ensureUnlocked(final Activity activity, final LoadingPanel panel, final Callback callback) {
		// Uses the shared instance. A key error asks for the password to reenable; otherwise, if
		// encryption is on, it asks for the master password to disable it, and if encryption is
		// off, it asks for a new password to enable it.
		if (instance.hasKeyError()) {
			DialogFactory.PasswordCallback pCallback = new DialogFactory.PasswordCallback() {
				@Override
				public void onPassword(String password) {
					// Key derivation runs in the task's background step, and the callback runs
					// from onResult after that step.
					new LoadingTask(activity, panel) {
						@Override
						protected Object doInBackground(Object arg) {
							instance.reenableEncryption(activity, (String) arg);
							return null;
						}

						@Override
						protected void onResult(Object result) {
							super.onResult(result);
							callback.run();
						}
					}.execute(password);
				}
			};
			DialogFactory.showReenableDialog(activity, pCallback);
		} else if (instance.isEnabled()) {
			DialogFactory.InputCallback inputCallback = new DialogFactory.InputCallback() {

				// Cancelling runs nothing, not even the callback.
				@Override
				public void onCancel3() {

				}

				@Override
				public void onInput(String text) {
					// The password is checked on the calling thread before any work starts; a
					// wrong password shows an error and the callback is not run.
					if (checkPassword(text)) {
						new LoadingTask(activity, panel) {
							@Override
							protected Object doInBackground(Object arg) {
								instance.disable(activity);
								return null;
							}

							@Override
							protected void onResult(Object result) {
								super.onResult(result);
								callback.run();
							}
						}.executeNoArgs();
					} else {
						DialogFactory.showMessageDialog(activity, activity.getString(R.string.error_encryption));
					}
				}
			};
			DialogFactory.showInputDialog(activity, null, null, android.R.string.ok,
					R.string.dialog_master_password_title, R.string.dialog_master_password_hint, 0,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, inputCallback);
		} else {
			DialogFactory.PasswordCallback pCallback = new DialogFactory.PasswordCallback() {
				@Override
				public void onPassword(String password) {
					new LoadingTask(activity, panel) {

						@Override
						protected Object doInBackground(Object arg) {
							instance.enableEncryption(activity, (String) arg);
							return null;
						}

						@Override
						protected void onResult(Object result) {
							super.onResult(result);
							callback.run();
						}
					}.execute(password);

				}
			};
			DialogFactory.showEncryptionDialog(activity, pCallback);
		}
	}
}
