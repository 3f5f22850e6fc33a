/*
 * Backs up and restores the app's settings as one JSON object, encrypted with a user password
 * through CipherStreams. Export gathers up to four sections (favorites, schedules, caldav and
 * preferences) from the Backup helpers and keeps only the non-empty ones. Import decrypts and
 * parses the whole text, then hands each section it finds back to the same helpers, which fill the
 * counters of an ImportResult. The dialog methods collect a file or a password and run ImportTask
 * or ExportTask, which do the work in the background and then show a result dialog.
 */
package tk.beldavio.ical.tools.settingsio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.checks.CipherStreams;
import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.LocalFileWrapper;
import tk.beldavio.ical.tools.dialog.SuffixFilter;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.icalimportexport.premium.R;

public class SettingsTransfer {

	private static final Logger log = LoggerFactory
			.getLogger("tk.beldavio.ical.tools.settings.SettingsManager");

	public interface ExportCallback {

		void onCancelled();

		void onFileReady(File file);

	}

	/**
	 * Counters shared by export and import; the per-type arrays are sized to, and indexed by, the
	 * Schedule.TYPE ordinal.
	 */
	public static class ImportResult {
		public int[] importedByType = new int[Schedule.TYPE.values().length];

		public int[] skippedByType = new int[Schedule.TYPE.values().length];

		public int preferencesImported;

		public int favoritesImported;

		public int favoritesSkipped;
	}

	/**
	 * Schedules are always gathered, filtered by scheduleTypes. Caldav needs both ICS or later and
	 * CALDAV among the types. If every section is empty, ResourceException is thrown before
	 * anything is written. The stream is closed in every case, including failure.
	 */
	public static void exportSettings(Context context, OutputStream out,
			String password, ImportResult result, boolean includeGeneral,
			boolean includeFavorites, Set<Schedule.TYPE> scheduleTypes)
			throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, JSONException,
			ResourceException {
		try {
			log.info("---Starting settings export---");

			JSONObject superObject = new JSONObject();

			if (includeFavorites) {
				JSONArray favorites = new JSONArray();
				AdapterBackup.exportInputAdapters(context, favorites, result);

				if (favorites.length() > 0) {
					log.info("Exported: {} favorites.", favorites.length());
					superObject.put("favorites", favorites);
				}

			}

			{
				JSONArray schedules = new JSONArray();
				ScheduleBackup.exportSchedules(context, schedules, result,
						scheduleTypes);
				if (schedules.length() > 0) {
					log.info("Exported: {} schedules.", schedules.length());
					superObject.put("schedules", schedules);
				}
			}

			if (AppConstants.isIcsOrLater
					&& scheduleTypes.contains(Schedule.TYPE.CALDAV)) {
				JSONArray caldav = new JSONArray();
				CaldavBackup.exportAccounts(context, caldav, result);

				if (caldav.length() > 0) {
					log.info("Exported: {} caldav.", caldav.length());
					superObject.put("caldav", caldav);
				}
			}

			if (includeGeneral) {
				JSONObject preferences = new JSONObject();
				PreferencesBackup.exportPreferences(context, preferences,
						result);

				if (preferences.length() > 0) {
					log.info("Exported: {} general settings.", preferences.length());
					superObject.put("preferences", preferences);
				}
			}

			if (superObject.length() <= 0) {
				throw new ResourceException(
						R.string.dialog_settings_export_empty);
			}
			// Because out is reassigned, the finally block closes the encrypting wrapper once it
			// exists, and the raw stream if it was never made.
			out = CipherStreams.encryptStream(password, out);
			// JSONObject.toString writes one line with newlines inside strings escaped, so the
			// line-joining import reads it back intact.
			out.write(superObject.toString().getBytes("UTF-8"));
		} finally {
			log.info("---Settings export finished---");
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * A wrong password or a damaged file shows up as a decryption, IO or JSON exception. Sections
	 * missing from the object are skipped, and the present ones are applied in the order
	 * favorites, caldav, preferences, schedules.
	 */
	public static void importSettings(Context context, InputStream in,
			String password, ImportResult result) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, JSONException {
		BufferedReader reader = null;

		try {
			log.info("---Starting settings import---");
			reader = new BufferedReader(new InputStreamReader(
					CipherStreams.decryptStream(password, in), "UTF-8"));

			StringBuilder json = new StringBuilder();
			String line;
			// Lines are joined without separators; whitespace between JSON tokens carries no
			// meaning.
			while ((line = reader.readLine()) != null) {
				json.append(line);
			}

			JSONObject mainObject = new JSONObject(json.toString());
			if (mainObject.has("favorites")) {
				AdapterBackup.importInputAdapters(context,
						mainObject.getJSONArray("favorites"), result);

				log.info(
						"Favorites imported: {}, skipped: {}",
						result.favoritesImported,
						result.favoritesSkipped
				);

			}

			// On older platforms a caldav section is ignored.
			if (AppConstants.isIcsOrLater && mainObject.has("caldav")) {
				CaldavBackup.importAccounts(context,
						mainObject.getJSONArray("caldav"), result);

			}

			if (mainObject.has("preferences")) {
				PreferencesBackup.importPreferences(context,
						mainObject.getJSONObject("preferences"), result);

				log.info("Preferences imported: {}", result.preferencesImported);
			}

			if (mainObject.has("schedules")) {
				ScheduleBackup.importSchedules(context,
						mainObject.getJSONArray("schedules"), result);
			}


			// Only types with something imported or skipped are logged.
			for (Schedule.TYPE type : Schedule.TYPE.values()) {
				int imported = result.importedByType[type.ordinal()];
				int skipped = result.skippedByType[type.ordinal()];
				{
					if (imported > 0 || skipped > 0) {
						log.info(
								"{} imported: {}, skipped: {}",
								type,
								imported,
								skipped
						);

					}
				}
			}
		} finally {
			log.info("---Settings import finished---");
			IoUtils.closeQuietly(reader);
		}
	}

	public static void startExport(Activity activity, LoadingPanel loadingPanel) {
		startExportWithListener(activity, loadingPanel, null);
	}

	public static void startExportWithListener(final Activity activity,
			LoadingPanel loadingPanel, final ExportCallback listener) {
		showExportDialog(activity, loadingPanel, listener, null, null);
	}

	/**
	 * With a null listener, the task shows its own success dialog. With a null outputStream, it
	 * writes a timestamped file under external storage.
	 */
	public static void showExportDialog(final Activity activity,
			final LoadingPanel loadingPanel, final ExportCallback listener,
			String message, final OutputStream outputStream) {
		DialogFactory.showExportSettingsDialog(activity, new DialogFactory.ExportCallback() {
			@Override
			public void onCancel4() {
				if (listener != null) {
					listener.onCancelled();
				}
			}

			@Override
			public void onExport(String password,
					boolean preferencesExportAllowed, boolean exportFavorites,
					Set<Schedule.TYPE> enabledTypes) {
				new ExportTask(activity, loadingPanel,
						preferencesExportAllowed, exportFavorites,
						enabledTypes, outputStream) {

					@Override
					protected void onExported(
							Pair<ImportResult, File> pair) {
						if (listener != null) {
							listener.onFileReady(pair.second);
						} else {
							super.onExported(pair);
						}
					}

				}.execute(password);
			}

		}, message);
	}

	public static void showImportDialog(final Activity activity,
			LoadingPanel loadingPanel) {
		final FileChooseDialog<LocalFileWrapper> fileChooseDialog = new FileChooseDialog<LocalFileWrapper>();

		// The browser starts in the app's folder on external storage when that folder exists,
		// otherwise at the storage root, and it shows .bak files. Choosing one asks for the
		// password and then runs ImportTask on that file.
		SuffixFilter filter = new SuffixFilter(".bak");

		File directory = new File(Environment.getExternalStorageDirectory(),
				"icalimportexport");
		File item;
		if (!directory.exists()) {
			item = Environment.getExternalStorageDirectory();
		} else {
			item = directory;
		}

		fileChooseDialog.show(activity, new LocalFileWrapper(item),
				new FileChooseDialog.FileChooseCallback<LocalFileWrapper>() {

					@Override
					public void onDismissed() {

					}

					@Override
					public void onFileSelected(final LocalFileWrapper path) {

						DialogFactory.showSettingsPasswordDialog(activity, new DialogFactory.PasswordCallback() {
							@Override
							public void onPassword(String password) {
								new ImportTask(activity, loadingPanel)
										.execute(new Pair<Object, String>(
												path.getFile(), password));

							}
						});

					}

				}, FileChooseDialog.LIST_TYPE.FILE, FileChooseDialog.WRITE_TYPE.READ, filter, false);
	}

	public static class ImportTask extends
			LoadingTask<Pair<Object, String>, ImportResult> {

		public ImportTask(Activity activity, LoadingPanel loadingPanel) {
			super(activity, loadingPanel);
		}

		/**
		 * The pair holds a File or an InputStream, plus the password; any other first value
		 * returns a result with every counter at zero. SneakyThrows passes the checked import
		 * exceptions on undeclared.
		 */
		@SneakyThrows
		protected ImportResult importPair(Pair<Object, String> pair) {
			ImportResult result = new ImportResult();
			if (pair.first instanceof File) {
				SettingsTransfer.importSettings(getActivity(), new FileInputStream(
						(File) pair.first), pair.second, result);
			} else if (pair.first instanceof InputStream) {
				SettingsTransfer.importSettings(getActivity(),
						(InputStream) pair.first, pair.second, result);
			}
			return result;
		}

		/**
		 * Calls the base onResult rather than onResult, because onResult is overridden to come
		 * here and would recurse.
		 */
		protected void showResult(ImportResult result) {
			super.onResult(result);

			DialogFactory
					.showImportSuccessDialog(getActivity(), result)
					.setOnDismissListener(
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									onDismissed();
								}
							});
		}

		/**
		 * Runs when the success dialog is dismissed; empty here, for subclasses to override.
		 */
		protected void onDismissed() {

		}


		@Override
		protected ImportResult doInBackground(Pair<Object, String> param) {
			return importPair(param);
		}

		@Override
		protected void onResult(ImportResult result) {
			showResult(result);
		}
	}

	private static class ExportTask extends
			LoadingTask<String, Pair<ImportResult, File>> {

		private Set<Schedule.TYPE> scheduleTypes;

		private boolean includeGeneral;

		private boolean includeFavorites;

		private OutputStream outputStream;

		private ExportTask(Activity activity, LoadingPanel loadingPanel,
				boolean includeGeneral, boolean includeFavorites,
				Set<Schedule.TYPE> scheduleTypes, OutputStream outputStream) {
			super(activity, loadingPanel);

			this.includeGeneral = includeGeneral;
			this.includeFavorites = includeFavorites;
			this.scheduleTypes = scheduleTypes;
			this.outputStream = outputStream;

		}

		/**
		 * Without a supplied stream, it creates the app folder and a file named settings- plus the
		 * formatted current time plus .bak, overwriting any file of that name. With a supplied
		 * stream, the File in the returned pair is the cache directory itself.
		 */
		@SneakyThrows
		protected Pair<ImportResult, File> exportToFile(String password) {

			File outputFile;

			if (outputStream == null) {
				File outputDirectory = new File(
						Environment.getExternalStorageDirectory(),
						"icalimportexport");
				outputDirectory.mkdir();

				String fileName = "settings-"
						+ AppConstants.fileNameFormat.format(new Date())
						+ ".bak";

				outputFile = new File(outputDirectory, fileName);

				outputStream = new FileOutputStream(outputFile, false);
			} else {
				outputFile = new File(getActivity().getCacheDir(), "");
			}

			ImportResult result = new ImportResult();
			exportSettings(getActivity(), outputStream, password, result,
					includeGeneral, includeFavorites, scheduleTypes);

			return new Pair<SettingsTransfer.ImportResult, File>(result,
					outputFile);
		}

		/**
		 * As in ImportTask, the base onResult runs first, then the success dialog shows the
		 * counters and the file's path.
		 */
		protected void onExported(Pair<ImportResult, File> pair) {
			super.onResult(pair);

			DialogFactory.showExportSuccessDialog(getActivity(), pair.first,
					pair.second.getAbsolutePath());
		}

		@Override
		protected Pair<ImportResult, File> doInBackground(String password) {
			return exportToFile(password);
		}

		@Override
		protected void onResult(Pair<ImportResult, File> result) {
			onExported(result);
		}

	}

}
