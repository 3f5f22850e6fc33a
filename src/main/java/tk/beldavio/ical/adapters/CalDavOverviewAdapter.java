/*
 * Shows configured CalDAV sync jobs, one row per CalendarJobEntry, under group headers that
 * summarise the calendar, its server and its auto-sync interval. Edit and delete taps go to an
 * OverviewListener. Each bind stores the entry in the tags of the header and of both buttons, and
 * the click listeners read it back. A separate map from sort key to a set of ids records jobs in
 * progress. addGroupEntry and removeGroupEntry change that map and refresh the list, and
 * bindSectionItem shows the progress view when the entry's chapter id is in its group's set.
 */
package tk.beldavio.ical.adapters;

import android.app.AlarmManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.CalendarJobEntry;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class CalDavOverviewAdapter extends SectionIndexAdapter<CalendarJobEntry, CalDavOverviewAdapter.OverviewViewHolder> {

	/**
	 * Both callbacks receive the entry read from the tapped view's tag; onEdit fires for the edit
	 * button and also for a tap anywhere on the header.
	 */
	public interface OverviewListener {
		void onEdit(CalendarJobEntry jobEntry);

		void onDelete(CalendarJobEntry jobEntry);
	}

	class OverviewViewHolder {
		private View headerView;
		private TextView headerText;
		private View editButton;
		private View deleteButton;
		private TextView textView;
		private TextView lastSyncView;
		private View indicatorView;
		private View progressView;
	}

	private OverviewListener listener;
	private Resources resources;

	public CalDavOverviewAdapter(OverviewListener listener, Resources resources) {
		super(R.layout.list_item_caldavoverview);
		this.listener = listener;
		this.resources = resources;
	}

	@Override
	public void initViewHolder(View convertView,
			OverviewViewHolder viewHolder) {
		viewHolder.headerView = convertView
				.findViewById(R.id.list_item_accountcalendargroup_header);
		viewHolder.headerText = (TextView) convertView
				.findViewById(R.id.list_item_accountcalendargroup_header_text);
		viewHolder.editButton = convertView
				.findViewById(R.id.list_item_accountcalendargroup_header_edit);
		viewHolder.deleteButton = convertView
				.findViewById(R.id.list_item_accountcalendargroup_header_delete);

		viewHolder.textView = (TextView) convertView
				.findViewById(R.id.list_item_caldavoverview_text);
		viewHolder.lastSyncView = (TextView) convertView
				.findViewById(R.id.list_item_caldavoverview_lastsync);
		viewHolder.indicatorView = convertView
				.findViewById(R.id.list_item_caldavoverview_indicator);
		viewHolder.progressView = convertView
				.findViewById(R.id.list_item_caldavoverview_progress);

		viewHolder.editButton.setOnClickListener(editClickListener);
		viewHolder.deleteButton.setOnClickListener(deleteClickListener);
		viewHolder.headerView.setOnClickListener(editClickListener);
	}

	@Override
	public OverviewViewHolder createViewHolder() {
		return new OverviewViewHolder();
	}

	/**
	 * Formats the title, the server part and the trigger description into one resource string,
	 * which bindSectionItem and bindSectionHeader later pass through HtmlConverter.
	 */
	@Override
	protected CharSequence getSectionTitle(CalendarJobEntry jobEntry) {

		CharSequence header = null;

		CalendarInfo calendarInfo = jobEntry.getCalendarInfo();

		String trigger_text = "";
		if (jobEntry.isEnabled()) {
			// The timestamp is used as the interval in milliseconds, and 0 falls back to two
			// hours.
			long time = jobEntry.getTimestamp();
			if (time == 0) {
				time = AlarmManager.INTERVAL_HOUR * 2;
			}
			time = time / 1000;

			// Whole hours use the hours string and anything else uses minutes. For example,
			// 7,200,000 ms becomes 7200 s and shows 2 hours, while 5,400,000 ms becomes 5400 s and
			// shows 90 minutes.
			String timeString = time % 3600 == 0 ? resources.getString(
					R.string.activity_caldavoverview_hours, (int) time / 3600)
					: resources.getString(R.string.activity_caldavoverview_minute,
							(int) time / 60);

			trigger_text = resources.getString(
					R.string.activity_caldavoverview_header_autoactive, timeString);
		} else {
			trigger_text = resources
					.getString(R.string.activity_caldavoverview_header_autoinactive);
		}

		String etag = calendarInfo.getEtag() == null ? "invaliduri" : calendarInfo
				.getEtag().replaceAll("http.*?//", "").replaceAll("/$", "");

		// An empty job title falls back to the calendar's href.
		String title = TextUtils.isEmpty(jobEntry.getTitle()) ? calendarInfo.getHref()
				: jobEntry.getTitle();

		header = resources.getString(R.string.activity_caldavoverview_header,
				title, etag, trigger_text);

		return header;
	}

	@Override
	public void bindSectionItem(CalendarJobEntry jobEntry, int position,
			OverviewViewHolder viewHolder, boolean showGroupHeader) {
		viewHolder.editButton.setTag(jobEntry);
		viewHolder.deleteButton.setTag(jobEntry);
		viewHolder.headerView.setTag(jobEntry);

		if (showGroupHeader) {
			viewHolder.headerView.setVisibility(View.VISIBLE);
			// The header text is looked up from the section array for this position rather than
			// rebuilt from the entry.
			viewHolder.headerText
					.setText(HtmlConverter.fromHtml(getSections()[getSectionForPosition(
							position)]
							.toString()));
		} else {
			viewHolder.headerView.setVisibility(View.GONE);
		}

		viewHolder.textView.setText(resources.getString(
				R.string.activity_one_caldav_title, jobEntry.getCalendarInfo()
						.getDisplayName()));

		String dateString = "-";
		// Without a job there is no sync time or status, so the date shows a dash and the status
		// indicator is removed.
		if (jobEntry.getJob() != null) {
			dateString = AppConstants.dateTimeFormat.format(new Date(jobEntry.getJob().getTimestamp()));
			viewHolder.indicatorView.setBackgroundResource(jobEntry.getJob()
					.getStatusColorRes());
			viewHolder.indicatorView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.indicatorView.setVisibility(View.GONE);
		}
		viewHolder.lastSyncView.setText(HtmlConverter.fromHtml(resources.getString(
				R.string.activity_caldavoverview_lastsync, dateString)));

		// The progress view shows only when the group for this sort key exists and contains the
		// chapter id derived from the calendar's full URI; if either is missing, it is hidden.
		Set<String> indefinteJobs = calendarGroups.get(jobEntry.getSortKey());
		if (indefinteJobs != null
				&& indefinteJobs.contains(SignalBroadcaster.chapterIdOf(jobEntry
						.getCalendarInfo().getFullUri()))) {
			viewHolder.progressView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressView.setVisibility(View.GONE);
		}

	}

	@Override
	public void bindSectionHeader(View view, int section, int position) {
		TextView headerText = (TextView) view
				.findViewById(R.id.list_item_accountcalendargroup_header_text);
		headerText.setText(HtmlConverter
				.fromHtml(getSections()[section].toString()));
	}

	private OnClickListener editClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ClickGuard.guard(v);
			CalendarJobEntry jobEntry = (CalendarJobEntry) v.getTag();
			listener.onEdit(jobEntry);
		}

	};

	private OnClickListener deleteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ClickGuard.guard(v);
			CalendarJobEntry jobEntry = (CalendarJobEntry) v.getTag();
			listener.onDelete(jobEntry);
		}

	};

	/**
	 * Maps a sort key to the set of chapter ids marked in progress; an empty set marks a group as
	 * known with nothing running.
	 */
	private Map<String, Set<String>> calendarGroups = new HashMap<String, Set<String>>();

	/**
	 * With a null href, only the group is created, and the list is refreshed only if the group is
	 * new. With an href, the list is refreshed only when that href was not already present, so
	 * repeated calls cause no redraw.
	 */
	public void addGroupEntry(String sortKey, String href) {
		Set<String> indefinteJobs = calendarGroups.get(sortKey);
		if (indefinteJobs == null) {
			indefinteJobs = new HashSet<String>();
			calendarGroups.put(sortKey, indefinteJobs);
			// Just indicate that the job was added.
			if (href == null) {
				notifyDataSetChanged();
			}
		}
		if (href != null) {
			if (indefinteJobs.add(href)) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * A null href drops the whole group; otherwise only that href is removed. The list is
	 * refreshed in every case, even when nothing was removed.
	 */
	public void removeGroupEntry(String sortKey, String href) {
		Set<String> indefinteJobs = calendarGroups.get(sortKey);
		if (href != null) {
			if (indefinteJobs != null) {
				indefinteJobs.remove(href);
			}
		} else {
			calendarGroups.remove(sortKey);
		}
		notifyDataSetChanged();

	}

}
