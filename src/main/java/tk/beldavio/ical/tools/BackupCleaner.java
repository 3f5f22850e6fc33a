/*
 * Deletes older copies of a backup file. It finds sibling files whose names carry the same text
 * after a timestamp prefix, parses their timestamps, and lets a retention pass thin them out.
 * selectRetained sorts the candidates newest first and removes from the list every entry it keeps;
 * pruneOldBackups then deletes whatever remains and returns how many. The keep set is built in a
 * fixed order: the newest five, then day, week and month representatives, each stage scanning
 * onward from the last entry the previous stage kept.
 */
package tk.beldavio.ical.tools;

import android.text.TextUtils;
import android.util.Pair;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.tools.dialog.FileNode;

public class BackupCleaner {
	/**
	 * Any non-empty preference gives a new cleaner and its content is not otherwise read; null or
	 * empty gives null.
	 */
	public static BackupCleaner fromString(String preference) {
		if (TextUtils.isEmpty(preference)) {
			return null;
		}
		return new BackupCleaner();
	}

	public <E extends FileNode<E>> int pruneOldBackups(E backup)
			throws FileNotFoundException, UnsupportedEncodingException, ParseException, SSLException {
		// Group 1 is the timestamp and group 2 the rest of the name, which identifies one backup
		// series; find() is unanchored, so a match may start anywhere in the name.
		Pattern p = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2})_(.*)");
		String path = backup.getPath();
		// Takes the text after the last '/' (char 47); with no separator, lastIndexOf gives -1 and
		// the whole path is used.
		String name = path.substring(path.lastIndexOf(47) + 1);
		Matcher matcher = p.matcher(name);
		if (matcher.find()) {
			name = matcher.group(2);
			String timestamp = matcher.group(1);

			List children = backup.getParent().listChildren();

			List<Pair<Date, E>> oldBackups = new ArrayList();
			for (FileNode child : (List<FileNode>) children) {
				matcher = p.matcher(child.getName());
				if (matcher.find()) {
					String o = matcher.group(2);
					timestamp = matcher.group(1);
					// Only files of the same series, with the same text after the timestamp,
					// become candidates; names not matching the pattern are skipped.
					if (TextUtils.equals(name, o)) {
						// A timestamp that fileNameFormat cannot parse throws ParseException out
						// of the method before any file is deleted.
						oldBackups.add(new Pair(AppConstants.fileNameFormat.parse(timestamp), child));
					}
				}
			}
			selectRetained(oldBackups);
			for (Pair<Date, E> oldBackup : oldBackups) {
				oldBackup.second.delete();
			}
			// After selectRetained the list holds only the entries to drop, so this is the number
			// of delete() calls made.
			return oldBackups.size();
		}
		return 0;
	}

	// Leaves only the backups to remove in the list: the five newest and representatives of recent days, weeks and months are kept.
	private <E extends FileNode<E>> void selectRetained(List<Pair<Date, E>> oldBackups) {
		Collections.sort(oldBackups, new Comparator<Pair<Date, E>>() {
			@Override
			public int compare(Pair<Date, E> lhs, Pair<Date, E> rhs) {
				// The reversed comparison sorts newest first, so index 0 is the latest backup.
				return rhs.first.compareTo(lhs.first);
			}
		});
		List<Date> dates = new ArrayList();
		for (Pair<Date, E> pair : oldBackups) {
			dates.add(pair.first);
		}
		List<Pair<Date, E>> retained = new ArrayList();
		// With five or fewer candidates all of them are retained and nothing is deleted.
		for (int i = 0; (i < oldBackups.size()) && (i < 5); i++) {
			retained.add(oldBackups.get(i));
		}
		List<Date> retainedDates = new ArrayList();
		// Each representative stage reads the last entry of retained, so the stages need at least
		// one retained item; an empty candidate list skips them and stays empty.
		if (retained.size() > 0) {
			addDayRepresentatives(retained, oldBackups);
			addWeekRepresentatives(retained, oldBackups);
			addMonthRepresentatives(retained, oldBackups);

			for (Pair<Date, E> pair : retained) {
				retainedDates.add(pair.first);
			}
			oldBackups.removeAll(retained);
		}
	}

	/**
	 * Walks older backups from the last retained one and keeps the first backup of each new
	 * weekday, up to seven. Example: daily backups at index 0..20, newest first, with 0..4 already
	 * kept; the walk starts at 4 (same weekday, skipped) and adds 5 through 11.
	 */
	private <E extends FileNode<E>> void addDayRepresentatives(List<Pair<Date, E>> retained, List<Pair<Date, E>> oldBackups) {
		Pair<Date, E> youngest = retained.get(retained.size() - 1);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(youngest.first);
		int previousDay = calendar.get(Calendar.DAY_OF_WEEK);
		int index = oldBackups.indexOf(youngest);
		int rep = 0;
		while ((index < oldBackups.size()) && (rep < 7)) {
			Pair<Date, E> backup = oldBackups.get(index);
			calendar.setTime(backup.first);
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			if (day != previousDay) {
				rep++;
				retained.add(backup);
				previousDay = day;
			}
			index++;
		}
	}

	/**
	 * Same walk by WEEK_OF_YEAR, starting from the last day representative and adding up to four
	 * backups that each begin a new week, counted from the newest side.
	 */
	private <E extends FileNode<E>> void addWeekRepresentatives(List<Pair<Date, E>> retained, List<Pair<Date, E>> oldBackups) {
		Pair<Date, E> youngest = retained.get(retained.size() - 1);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(youngest.first);
		int previousWeek = calendar.get(Calendar.WEEK_OF_YEAR);
		int index = oldBackups.indexOf(youngest);
		int rep = 0;
		while ((index < oldBackups.size()) && (rep < 4)) {
			Pair<Date, E> backup = oldBackups.get(index);
			calendar.setTime(backup.first);
			int week = calendar.get(Calendar.WEEK_OF_YEAR);
			if (week != previousWeek) {
				rep++;
				retained.add(backup);
				previousWeek = week;
			}
			index++;
		}
	}

	/**
	 * Same walk by MONTH, starting from the last week representative, for up to twelve month
	 * changes; the MONTH field is 0 to 11 and carries no year.
	 */
	private <E extends FileNode<E>> void addMonthRepresentatives(List<Pair<Date, E>> retained, List<Pair<Date, E>> oldBackups) {
		Pair<Date, E> youngest = retained.get(retained.size() - 1);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(youngest.first);
		int previousMonth = calendar.get(Calendar.MONTH);
		int index = oldBackups.indexOf(youngest);
		int rep = 0;
		while ((index < oldBackups.size()) && (rep < 12)) {
			Pair<Date, E> backup = oldBackups.get(index);
			calendar.setTime(backup.first);
			int month = calendar.get(Calendar.MONTH);
			if (month != previousMonth) {
				rep++;
				retained.add(backup);
				previousMonth = month;
			}
			index++;
		}
	}
}
