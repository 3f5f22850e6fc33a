package tk.beldavio.android.utils.logging;

import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Thread safe class to manage the log files and the directory they are contained in. Logfiles will be cycled
 * when maxFiles is reached.
 * 
 */
public class LogFileManager {

	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-HH-mm");

	public static String FILE_NAME_PATTERN = "[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}(-[0-9]+)?.log";

	private List<File> files;

	private File directory;

	private int maxFiles;

	private final Object lock = new Object();

	/**
	 * Create the LogFileManager.
	 * 
	 * @param dirPath path of the directory containing the logfiles.
	 * @param maxFiles number of logfiles to keep before cycling the logfiles.
	 */
	public LogFileManager(String dirPath, int maxFiles) {
		this.directory = new File(dirPath);
		this.maxFiles = maxFiles;
		scanDirectory();
	}

	/**
	 * Read all matching log files from the Log Directory to the list.
	 */
	private synchronized void scanDirectory() {
		this.files = new ArrayList<File>();
		File[] files = this.directory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.matches(FILE_NAME_PATTERN);
			}
		});
		if (files != null && files.length > 0) {
			sortFiles(files, this.files);
			Log.d("LogFileManager", "Logfolder contains: " + this.files.size() + " logfiles…");
		} else {
			Log.d("LogFileManager", "Logfolder is currently empty…");
		}
	}

	/**
	 * Sorts the logfiles according to their modified dates. Old files will be added to the list
	 * first.
	 * 
	 * @param files files to be sorted
	 * @param dest List to store sorted files in.
	 */
	private void sortFiles(File[] files, List<File> dest) {

		List<Pair<Long, File>> tempList = new ArrayList<Pair<Long, File>>(files.length);

		for (File file : files) {
			tempList.add(new Pair<Long, File>(file.lastModified(), file));
		}

		Collections.sort(tempList, new Comparator<Pair<Long, File>>() {
			@Override
			public int compare(Pair<Long, File> object1, Pair<Long, File> object2) {
				long sub = object1.first - object2.first;
				return sub > 0 ? 1 : sub < 0 ? -1 : 0;
			}
		});

		for (Pair<Long, File> pair : tempList) {
			dest.add(pair.second);
		}

	}

	/**
	 * Returns a writable log file. The newest log file is reused if it is small enough, otherwise a new file is
	 * created and added to the list.
	 * 
	 * @return the log file to write to.
	 * @throws IOException if the log file could not be created.
	 */
	public File getWritableLogFile() throws IOException {
		if (!this.directory.exists()) {
			this.directory.mkdirs();
			scanDirectory();
		}

		File file = null;

		synchronized (this.lock) {
			if (this.files.size() > 0) {
				file = this.files.get(this.files.size() - 1);
				if (isReusable(file)) {
					Log.d("LogFileManager", "Reusing file: " + file);
					return file;
				}
			}
		}

		String baseName = this.directory + File.separator + dateFormat.format(new Date());
		file = new File(baseName + ".log");
		int index = 1;
		while (file.exists()) {
			file = new File(baseName + '-' + index++ + ".log");
		}
		file.createNewFile();
		Log.d("LogFileManager", "Created file: " + file);
		addFile(file);
		return file;
	}

	private boolean isReusable(File file) {
		return file.canWrite() && file.length() < 10 * 1024;
	}

	/**
	 * Adds file to the file list and cleans the files if necessary.
	 * 
	 * @param file File to be added.
	 */
	private synchronized void addFile(File file) {
		synchronized (this.lock) {
			this.files.add(file);
			if (this.files.size() >= this.maxFiles) {
				new Thread(new CleanupTask(file)).start();
			}
		}
	}

	/**
	 * Task to clean up files that have already been used.
	 */
	private class CleanupTask implements Runnable {

		private File newFile;

		public CleanupTask(File newFile) {
			this.newFile = newFile;
		}

		@Override
		public void run() {
			Log.d("LogFileManager", "Cleaning files.");
			synchronized (LogFileManager.this.lock) {
				Iterator<File> iterator = LogFileManager.this.files.iterator();
				while (iterator.hasNext()) {
					File file = iterator.next();
					if (file != this.newFile && !file.exists()) {
						Log.d("LogFileManager", "File does not exist anymore: " + file);
						iterator.remove();
					}
				}
				while (LogFileManager.this.files.size() >= LogFileManager.this.maxFiles * 0.75) {
					File file = LogFileManager.this.files.remove(0);
					Log.d("LogFileManager", "Deleting file: " + file);
					file.delete();
				}
			}
		}

	}
}
