/*
 * Lists CalDAV server calendars as checkable rows grouped under section headers, and keeps the
 * user's selection in a set of ConnectionWrapper objects. setItems seeds that set with every
 * connection that is already connected. bindSectionItem fills a recycled row from a wrapper and
 * restores its check state from the set, and onClick toggles the box and updates the set. Each
 * row's root view carries its CheckBox as tag, and the CheckBox carries its wrapper, so a click
 * finds its item without a position lookup. getCheckedConnections hands the set to the caller.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class CalDavCalendarAdapter extends SectionIndexAdapter<ConnectionWrapper, CalDavCalendarAdapter.CalDavCalendarViewHolder> implements
		OnClickListener {
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory
			.getLogger("tk.beldavio.ical.adapters.CalDavCalendarAdapter");

	/**
	 * Holds the row's child views, found once in initViewHolder so that binding does no view
	 * lookups.
	 */
	class CalDavCalendarViewHolder {
		private View rootView;
		private TextView displayNameView;
		private TextView subtextView;
		private TextView subtext2View;
		private View colorView;
		private TextView headerView;
		private View headerSeparator;
		private CheckBox checkBox;
	}

	/**
	 * Selected connections. The set is replaced in setItems, so it is null until the first
	 * setItems call and any earlier selection is dropped with each new list. Membership relies on
	 * ConnectionWrapper equality.
	 */
	private Set<ConnectionWrapper> checkedConnections;

	private String connectedText;
	private String notConnectedText;
	private String serverDeletedText;
	private CharSequence ownerText;

	private CharSequence readOnlyText;
	private CharSequence readWriteText;

	/**
	 * Resolves all row texts once. The owner is formatted into a single owner line that every row
	 * shows.
	 */
	public CalDavCalendarAdapter(String owner, Resources res) {
		super(R.layout.list_item_caldavcalendar);

		this.connectedText = res.getString(R.string.activity_calcreate_connected);
		this.notConnectedText = res.getString(R.string.activity_calcreate_not_connected);
		this.serverDeletedText = res.getString(R.string.activity_calcreate_server_deleted);
		this.ownerText = HtmlConverter
				.fromHtml(res.getString(R.string.list_item_calendar_owner, owner));
		this.readOnlyText = HtmlConverter.fromHtml(res.getString(R.string.list_item_calendar_read_only));
		this.readWriteText = HtmlConverter.fromHtml(res.getString(R.string.list_item_calendar_read_write));
	}

	/**
	 * Builds the selection from the connected state before the base adapter receives the list, so
	 * the first bind already sees the preselected boxes.
	 */
	@Override
	public void setItems(List<ConnectionWrapper> connections) {
		checkedConnections = new HashSet<ConnectionWrapper>();
		for (ConnectionWrapper connection : connections) {
			if (connection.isConnected()) {
				checkedConnections.add(connection);
			}
		}
		super.setItems(connections);
	}

	@Override
	public void initViewHolder(View convertView,
			CalDavCalendarViewHolder viewHolder) {
		viewHolder.rootView = convertView
				.findViewById(R.id.list_item_caldavcalendar_root);
		viewHolder.displayNameView = (TextView) convertView
				.findViewById(R.id.list_item_caldavcalendar_displayname);
		viewHolder.subtextView = (TextView) convertView
				.findViewById(R.id.list_item_caldavcalendar_subtext);
		viewHolder.subtext2View = (TextView) convertView
				.findViewById(R.id.list_item_caldavcalendar_subtext2);
		viewHolder.colorView = convertView
				.findViewById(R.id.list_item_caldavcalendar_color);
		viewHolder.headerView = (TextView) convertView
				.findViewById(R.id.list_item_caldavcalendar_header);
		viewHolder.headerSeparator = convertView
				.findViewById(R.id.list_item_caldavcalendar_header_separator);
		viewHolder.checkBox = (CheckBox) convertView
				.findViewById(R.id.list_item_caldavcalendar_checked);
		// Tapping anywhere on the row toggles the checkbox; onClick relies on the tags set in
		// bindSectionItem.
		viewHolder.rootView.setOnClickListener(this);
	}

	@Override
	public CalDavCalendarViewHolder createViewHolder() {
		return new CalDavCalendarViewHolder();
	}

	/**
	 * A calendar that is no longer valid is titled as deleted on the server whatever its connected
	 * flag is; otherwise the title splits rows into connected and not connected.
	 */
	@Override
	protected String getSectionTitle(ConnectionWrapper connectionWrapper) {
		if (!connectionWrapper.isValid()) {
			return this.serverDeletedText;
		}

		return connectionWrapper.isConnected() ? this.connectedText : this.notConnectedText;
	}

	@Override
	public void bindSectionItem(ConnectionWrapper connectionWrapper, int position,
			CalDavCalendarViewHolder viewHolder, boolean showHeader) {
		// A failure while reading the calendar info is logged and skips the remaining text and
		// color steps, but the header and checkbox below are still bound, so the row stays usable.
		try {
			viewHolder.displayNameView.setText(connectionWrapper.getInfo().getDisplayName());
			viewHolder.subtextView.setText(this.ownerText);
			if (!connectionWrapper.getInfo().getCanWrite()) {
				viewHolder.subtext2View.setText(this.readOnlyText);
			} else {
				viewHolder.subtext2View.setText(this.readWriteText);
			}

			// Color.parseColor throws on an unparsable string, which hides the swatch instead of
			// failing the row; an empty color also hides it. INVISIBLE keeps the swatch's space,
			// so rows stay aligned.
			if (!TextUtils.isEmpty(connectionWrapper.getInfo().getColor())) {
				try {
					viewHolder.colorView.setBackgroundColor(Color.parseColor(connectionWrapper.getInfo()
							.getColor()));
					viewHolder.colorView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					viewHolder.colorView.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.colorView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			logger.error("Failed printing caldavadapter.", e);
		}

		viewHolder.headerView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		viewHolder.headerSeparator.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		if (showHeader) {
			viewHolder.headerView.setText(getSectionTitle(connectionWrapper));
		}
		// Rows are recycled, so both tags and the checked state are rewritten on every bind, and
		// the checked state comes from the set rather than from the recycled box.
		viewHolder.rootView.setTag(viewHolder.checkBox);
		viewHolder.checkBox.setTag(connectionWrapper);
		viewHolder.checkBox.setChecked(checkedConnections.contains(connectionWrapper));
	}

	/**
	 * Returns the adapter's own set, so later clicks still change what the caller holds.
	 */
	public Set<ConnectionWrapper> getCheckedConnections() {
		return checkedConnections;
	}

	@Override
	public void onClick(View v) {
		CheckBox checkBox = (CheckBox) v.getTag();
		ConnectionWrapper connectionWrapper = (ConnectionWrapper) checkBox.getTag();
		// The box is flipped first and the set then follows its new state: for example, an
		// unchecked box becomes checked and its wrapper is added.
		checkBox.setChecked(!checkBox.isChecked());
		if (checkBox.isChecked()) {
			checkedConnections.add(connectionWrapper);
		} else {
			checkedConnections.remove(connectionWrapper);
		}
	}

}
