/*
 * Holds one home-screen widget's settings and stores them in shared preferences as a single
 * delimited string. Each saved entry is written under two keys, one by widget id and one by
 * account name or schedule id, so it can be found from either side; delete removes both. The
 * setters for account name and schedule id clear each other, so a widget stays bound to one
 * source.
 */
package tk.beldavio.ical.widget;

import android.text.TextUtils;

import java.io.Serializable;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;

public class WidgetInfo implements Serializable {

	/**
	 * These theme values are written into the serialized string as plain ints, so changing them
	 * alters how saved widgets load.
	 */
	public static int THEME_LIGHT = 0, THEME_DARK = 1;
	private int widgetId;
	private Schedule.TYPE type;
	private String accountName;
	private long scheduleId;
	private String title;
	private int theme;

	public int getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public Schedule.TYPE getType() {
		return type;
	}

	public void setType(Schedule.TYPE type) {
		this.type = type;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
		// Zeroing the schedule id keeps the account and schedule sources exclusive; setScheduleId
		// does the reverse.
		this.scheduleId = 0;
	}

	public long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
		this.accountName = null;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getWidgetPrefKey() {
		return "widget" + getWidgetId();
	}

	/**
	 * Der Titel und Typ sollte vernachlässigt werden.
	 */
	public String getAlternatePrefKey() {
		// For example, schedule id 42 gives "widget_42", and the account name "work" gives
		// "widget_work".
		return "widget_" + (hasAccountName() ? getAccountName() : getScheduleId());
	}

	public boolean hasAccountName() {
		return !TextUtils.isEmpty(accountName);
	}

	public int getTheme() {
		return theme;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	/**
	 * Six fields are joined by ">;<" in a fixed order. The type is stored by ordinal, so
	 * reordering Schedule.TYPE changes what existing strings decode to. Example: widget 7 on
	 * schedule 42 gives "7>;<1>;<>;<42>;<Daily>;<0".
	 */
	public String serialize() {
		StringBuilder builder = new StringBuilder();
		builder.append(widgetId);
		builder.append(">;<");
		builder.append(type.ordinal());
		builder.append(">;<");
		if (!TextUtils.isEmpty(accountName)) {
			builder.append(accountName);
		}
		builder.append(">;<");
		builder.append(scheduleId);
		builder.append(">;<");
		builder.append(title);
		builder.append(">;<");
		builder.append(theme);

		return builder.toString();
	}

	public static WidgetInfo deserialize(String data) {
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		String[] split = data.split(">;<");

		WidgetInfo info = new WidgetInfo();
		info.widgetId = Integer.parseInt(split[0]);
		info.type = Schedule.TYPE.values()[Integer.parseInt(split[1])];
		if (!TextUtils.isEmpty(split[2])) {
			info.accountName = split[2];
		}
		info.scheduleId = Long.parseLong(split[3]);
		info.title = split[4];
		// Strings with only five fields have no theme and load as the light theme.
		if (split.length > 5) {
			info.theme = Integer.parseInt(split[5]);
		} else {
			info.theme = THEME_LIGHT;
		}
		return info;
	}

	public static void save(Preferences preferences, WidgetInfo info) {
		String serialize = info.serialize();

		// Both keys get the identical string, so loadById and the two alternate lookups read the
		// same data.
		preferences.applyEditor(preferences.getPreferences().edit().putString(info.getWidgetPrefKey(), serialize)
				.putString(info.getAlternatePrefKey(), serialize));

	}

	public static void delete(Preferences preferences, WidgetInfo info) {
		preferences.applyEditor(preferences.getPreferences().edit().remove(info.getWidgetPrefKey())
				.remove(info.getAlternatePrefKey()));
	}

	public static WidgetInfo loadById(Preferences preferences, int id) {
		return WidgetInfo.deserialize(preferences.getPreferences().getString("widget" + id, null));
	}

	public static WidgetInfo loadByScheduleId(Preferences preferences, long scheduleId) {
		return WidgetInfo.deserialize(preferences.getPreferences().getString("widget_" + scheduleId, null));
	}

	public static WidgetInfo loadByAccountName(Preferences preferences, String accountName) {
		return WidgetInfo.deserialize(preferences.getPreferences().getString("widget_" + accountName, null));
	}
}
