/*
 * Fills a widget-setup list that mixes CalDAV accounts and schedules, grouped into sections by
 * schedule type, and lets one entry be marked as the chosen source. For each position the section
 * adapter asks for a view type, creates a holder for that type, fills the holder from the inflated
 * row, and then binds the item. All four steps use the same numbering: 0 for an Account and 1 for
 * anything else. Schedule rows reuse ScheduleListAdapter to find and render their inner views,
 * while account rows are drawn here. The selection is compared by reference, so only the exact
 * instance passed to setSelectedItem shows as checked.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;
import tk.beldavio.ical.adapters.ScheduleListAdapter;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.ExtraLineHeightSpan;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.premium.R;

public class WidgetConfigAdapter extends SectionIndexAdapter<Object, Object> {



	private class ScheduleHolder {
		private TextView header;
		private RadioButton radio;
		private ScheduleListAdapter.ViewHolder row;
	}

	private class AccountHolder {
		private TextView header;
		private RadioButton radio;
		private TextView accountText;
	}

	private Object selectedItem = null;
	/**
	 * One shared helper serves every schedule row: it creates the nested row holder, finds its
	 * views and renders the schedule into them.
	 */
	private ScheduleListAdapter scheduleRowHelper = new ScheduleListAdapter(true);

	public WidgetConfigAdapter() {
		super(R.layout.list_item_widget_account, R.layout.list_item_widget_schedule);

	}

	@Override
	public int getItemViewType(int position) {
		// Must match the type numbers tested in initViewHolderWithType and
		// createViewHolderForType, or a holder would be cast to the wrong class.
		return getItem(position) instanceof Account ? 0 : 1;
	}

	public void setSelectedItem(Object selectedItem) {
		this.selectedItem = selectedItem;
		// Rebinding the visible rows is what moves the checked radio from the old selection to the
		// new one.
		notifyDataSetChanged();
	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	@Override
	public void initViewHolderWithType(View v, Object holder, int type) {
		if (type == 1) {
			ScheduleHolder scheduleHolder = (ScheduleHolder) holder;

			scheduleHolder.header = (TextView) v.findViewById(R.id.list_item_widget_header);
			scheduleHolder.radio = (RadioButton) v.findViewById(R.id.list_item_widget_schedule_radio);
			scheduleRowHelper.findViews(v, scheduleHolder.row);

		} else {
			AccountHolder h = (AccountHolder) holder;
			h.header = (TextView) v.findViewById(R.id.list_item_widget_header);
			h.accountText = (TextView) v.findViewById(R.id.list_item_widget_account_text);
			h.radio = (RadioButton) v.findViewById(R.id.list_item_widget_account_radio);
		}
	}

	@Override
	public void bindSectionItem(Object item, int position, Object holder, boolean header) {

		TextView headerView;
		boolean selected = false;
		Schedule.TYPE type;
		if (item instanceof Schedule) {
			final Schedule schedule = (Schedule) item;
			ScheduleHolder scheduleHolder = (ScheduleHolder) holder;
			scheduleRowHelper.renderSchedule(schedule, position, scheduleHolder.row, true);
			headerView = scheduleHolder.header;
			type = schedule.getType();
			// Reference equality, not equals: a different Schedule object with the same data stays
			// unchecked.
			selected = (item == selectedItem);
			scheduleHolder.radio.setChecked(selected);

		} else {
			// CalDav Account
			final Account account = (Account) item;
			AccountHolder h = (AccountHolder) holder;

			// Accounts always land in the CalDAV section, the same label that getSectionTitle
			// returns for them.
			type = Schedule.TYPE.CALDAV;
			selected = (item == selectedItem);

			SpannableStringBuilder builder = new SpannableStringBuilder();
			String displayName = new AccountHelper(h.accountText.getContext()).getName(account);
			// Integer division: a line height of 48 px gives 8 px of extra spacing, and a line
			// height under 6 px gives 0.
			int spacingMultiplier = h.accountText.getLineHeight() / 6;

			if (!TextUtils.isEmpty(displayName)) {
				appendWithSpacing(builder, HtmlConverter.fromHtml("<b>" + displayName + "</b>"), spacingMultiplier);
				// The span covers only the bold display name, because the account name is appended
				// afterwards; for example "Work" is enlarged while "user.name" on the next line
				// keeps its normal size.
				builder.setSpan(new RelativeSizeSpan(1.2f), 0, builder.length(), 0);
				appendWithSpacing(builder, account.name, spacingMultiplier);
			} else {
				builder.append(account.name);
			}

			h.accountText.setText(builder);

			headerView = h.header;
			h.radio.setChecked(selected);

		}

		// When the row is flagged as a section start, the header shows the type's label. Otherwise
		// it is set to GONE so it takes no space.
		if (header) {
			headerView.setVisibility(View.VISIBLE);
			headerView.setText(type.getText());
		} else {
			headerView.setVisibility(View.GONE);
		}

	}

	@Override
	protected CharSequence getSectionTitle(Object item) {
		return item instanceof Schedule ?
				((Schedule) item).getType().getText() :
				Schedule.TYPE.CALDAV.getText();
	}

	@Override
	public Object createViewHolderForType(int type) {
		if (type == 0) {
			return new AccountHolder();
		} else {
			ScheduleHolder holder = new ScheduleHolder();
			holder.row = scheduleRowHelper.createViewHolder();
			return holder;
		}
	}

	/**
	 * Fügt einen Text mit zusätzlichem Zeilenabstand unterhalb des Textes hinzu
	 *
	 * @param builder
	 * 		Der {@link SpannableStringBuilder}
	 * @param text
	 * 		Der Text der hinzugefügt werden soll
	 * @param extraLineSpacing
	 * 		Der zusätzliche Zeilenabstand
	 */
	private void appendWithSpacing(SpannableStringBuilder builder, CharSequence text, int extraLineSpacing) {
		// The newline goes only between entries, so the first text does not start with a blank
		// line.
		if (builder.length() > 0) {
			builder.append("\n");
		}
		builder.append(text);
		int length = builder.length();
		// A zero-length span is placed at the very end of the text just appended.
		builder.setSpan(new ExtraLineHeightSpan(extraLineSpacing), length, length, 0);
	}
}
