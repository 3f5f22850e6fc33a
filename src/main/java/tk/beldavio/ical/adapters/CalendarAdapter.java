/*
 * Lists device calendars grouped by account, with local accounts first. setItems sorts the list in
 * place before handing it to the base adapter, so that section titles, built from the account
 * label plus the account name, form contiguous groups. getAccountLabel maps an account type to the
 * label shown both in section titles and in header text. bindSectionHeader fills a separate header
 * view and keeps that view's children in its tag.
 */
package tk.beldavio.ical.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The comparator and the label lookup call toLowerCase without a locale.
 */
@SuppressLint("DefaultLocale")
public class CalendarAdapter extends SectionIndexAdapter<AndroidCalendar, CalendarAdapter.CalendarViewHolder> {

	class CalendarViewHolder {
		private TextView nameView;
		private TextView ownerView;
		private TextView entriesCountView;
		private View colorView;
		private CalendarHeaderHolder header;
	}

	private class CalendarHeaderHolder {
		private View headerView;
		private TextView accountTypeView;
		private TextView accountNameView;
	}

	private String localAccountLabel;
	private CharSequence accountTypeLabel;
	/**
	 * Account types treated as local; they are matched against the lowercased account type.
	 */
	private Set<String> localAccountNames = new HashSet<String>();

	public CalendarAdapter(Context context) {
		this(context, false);
	}

	@Override
	public CalendarViewHolder createViewHolder() {
		return new CalendarViewHolder();
	}

	/**
	 * Sorts the caller's list in place. A null list skips sorting and is passed on unchanged.
	 */
	@Override
	public void setItems(List items) {
		if (items != null) {
			Collections.sort(items, new Comparator() {
				public int compare(Object oLhs, Object oRhs) {
					return compareCalendars((AndroidCalendar) oLhs, (AndroidCalendar) oRhs);
				}

				// Orders local accounts before all others, then by account type, account name and
				// display name, each compared in lowercase. Every local type is replaced by the
				// same value, so two local calendars of different types fall through to account
				// name: types Local and lokal with names b and a sort a first.
				public int compareCalendars(AndroidCalendar lhs, AndroidCalendar rhs) {
					boolean lhsLocalAccount = false;
					boolean rhsLocalAccount = false;
					String lowerLhsAccountName = lhs.getAccountType().toLowerCase();
					if (localAccountNames.contains(lowerLhsAccountName)) {
						lhsLocalAccount = true;
						lowerLhsAccountName = "local";
					}
					String lowerRhsAccountName = rhs.getAccountType().toLowerCase();
					if (localAccountNames.contains(lowerRhsAccountName)) {
						rhsLocalAccount = true;
						lowerRhsAccountName = "local";
					}

					int res = 0;
					if (lhsLocalAccount && !rhsLocalAccount) {
						res = -1;
					} else if (!lhsLocalAccount && rhsLocalAccount) {
						res = 1;
					} else {
						res = lowerLhsAccountName.compareTo(lowerRhsAccountName);
						if (res == 0) {
							lowerLhsAccountName = lhs.getAccountName().toLowerCase();
							lowerRhsAccountName = rhs.getAccountName().toLowerCase();
							res = lowerLhsAccountName.compareTo(lowerRhsAccountName);
							if (res == 0) {
								lowerLhsAccountName = lhs.getDisplayName().toLowerCase();
								lowerRhsAccountName = rhs.getDisplayName().toLowerCase();
								res = lowerLhsAccountName.compareTo(lowerRhsAccountName);
							}
						}
					}
					return res;
				}
			});
		}
		super.setItems(items);
	}

	public CalendarAdapter(Context context, boolean showHeaderOnTop) {
		super(R.layout.list_item_calendar, showHeaderOnTop);
		accountTypeLabel = HtmlConverter.fromHtml(context.getString(R.string.list_item_calendar_account_type));
		localAccountLabel = context.getString(R.string.account_local);

		// Defaultname.
		localAccountNames.add("local");
		localAccountNames.add("lokal");
		localAccountNames.add(context.getString(R.string.account_type_local));
	}

	/**
	 * Local types get the localized local label, the app's own account type shows as CalDAV, and
	 * any other type is shown raw.
	 */
	private String getAccountLabel(AndroidCalendar cal) {
		if (localAccountNames.contains(cal.getAccountType().toLowerCase())) {
			return localAccountLabel;
		} else if (TextUtils.equals(AppConstants.packagePrefix, cal.getAccountType())) {
			return "CalDAV";
		} else {
			return cal.getAccountType();
		}
	}

	@Override
	public void initViewHolder(View convertView, CalendarViewHolder viewHolder) {
		viewHolder.nameView = (TextView) convertView.findViewById(R.id.list_item_calendar_displayname);
		viewHolder.ownerView = (TextView) convertView.findViewById(R.id.list_item_calendar_owner);
		viewHolder.entriesCountView = (TextView) convertView.findViewById(R.id.list_item_calendar_entriescount);
		viewHolder.colorView = convertView.findViewById(R.id.list_item_calendar_color);

		viewHolder.header = new CalendarHeaderHolder();
		viewHolder.header.headerView = convertView.findViewById(R.id.list_item_calendar_header);
		viewHolder.header.accountTypeView = (TextView) convertView
				.findViewById(R.id.list_item_calendar_header_accounttype);
		viewHolder.header.accountNameView = (TextView) convertView
				.findViewById(R.id.list_item_calendar_header_accountname);
	}

	/**
	 * The header part of the row is filled on every bind but is visible only when showHeader is
	 * set.
	 */
	@Override
	public void bindSectionItem(AndroidCalendar cal, int position, CalendarViewHolder viewHolder, boolean showHeader) {
		viewHolder.nameView.setText(cal.getDisplayName());
		viewHolder.ownerView.setText(HtmlConverter.fromHtml(viewHolder.ownerView.getResources().getString(
				R.string.list_item_calendar_owner, cal.getOwnerAccount())));
		viewHolder.entriesCountView.setText(HtmlConverter.fromHtml(viewHolder.ownerView.getResources().getString(
				R.string.list_item_calendar_entries, cal.getEntries())));
		viewHolder.colorView.setBackgroundColor(cal.getColor());

		viewHolder.header.headerView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		viewHolder.header.accountTypeView.setText(TextUtils.concat(accountTypeLabel, " ", getAccountLabel(cal)));
		viewHolder.header.accountNameView.setText(cal.getAccountName());
	}

	/**
	 * Label and account name are joined without a separator, so calendars share a section only
	 * when both match after the label mapping; for example, all local calendars of one account
	 * share one.
	 */
	@Override
	protected String getSectionTitle(AndroidCalendar cal) {
		return getAccountLabel(cal) + cal.getAccountName();
	}

	/**
	 * The header view may be reused, so its holder is created once and stored in the view's tag.
	 * The text comes from the item at the given position.
	 */
	@Override
	public void bindSectionHeader(View view, int section, int position) {
		AndroidCalendar cal = (AndroidCalendar) getItemAt(position);
		CalendarHeaderHolder viewHolder = (CalendarHeaderHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new CalendarHeaderHolder();
			viewHolder.headerView = view.findViewById(R.id.list_item_calendar_header);
			viewHolder.accountTypeView = (TextView) view.findViewById(R.id.list_item_calendar_header_accounttype);
			viewHolder.accountNameView = (TextView) view.findViewById(R.id.list_item_calendar_header_accountname);
			view.setTag(viewHolder);
		}

		viewHolder.accountTypeView.setText(TextUtils.concat(accountTypeLabel, " ", getAccountLabel(cal)));
		viewHolder.accountNameView.setText(cal.getAccountName());
	}

}
