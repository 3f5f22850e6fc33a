/*
 * Shows the overview of export schedules and offers two actions. Creating a new schedule opens the
 * export screen for the calendar that getTopCalendar() returns. A settings dialog with three
 * checkboxes reads from and writes back to the app-wide Preferences. The Preferences instance is
 * fetched in onCreate, so the dialog callbacks rely on that having run first.
 */
package tk.beldavio.ical.fragments.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import tk.beldavio.ical.fragments.ExportFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public class ExportScheduleFragment extends ScheduleOverviewFragment
{

	/**
	 * Filled in onCreate and read only by the settings dialog callbacks; null until onCreate runs.
	 */
	private Preferences preferences;

	public ExportScheduleFragment()
	{
		super(Schedule.TYPE.EXPORT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = Preferences.getInstance(getActivity());
	}

	@Override
	protected void createResultIntent()
	{
		// The flags and nulls are positional export arguments; only the calendar varies from call
		// to call.
		final Bundle b = ExportFragment.createExportArgs(
				true,
				getTopCalendar(),
				true,
				null,
				null);
		getActivityHost().startFragment(ExportFragment.class, b, 0, true);
	}

	@Override
	protected String getTitle()
	{
		return getString(R.string.fragment_schedule_export_title);
	}

	@Override
	protected void updateResult()
	{
		DialogFactory.showCheckedGroupDialog(
				getContext(),
				R.layout.settings_schedule_export_overview,
				R.string.fragment_schedule_export_settings_text,
				new DialogFactory.CheckedGroupCallback()
				{

					@Override
					public <E extends View & Checkable> void onCheckedChanged2(int group,
							List<E> editableViews,
							boolean isChecked)
					{
						// Group 0 is the first checkbox. While it is checked, box 1 is disabled,
						// so its state is fixed whenever the first box is on.
						if (group == 0)
						{
							editableViews.get(1).setEnabled(!isChecked);
						}
					}

					@Override
					public <E extends View & Checkable> void onGroupReady(List<E> typedViews)
					{
						// Order matters: box 0 is restored before box 1's enabled state is derived
						// from it. This repeats the onCheckedChanged2 rule for the initial state.
						// Indices 0 to 2 must follow the layout's order of checkable views.
						typedViews.get(0).setChecked(preferences.isExportNotifications());
						typedViews.get(1).setEnabled(!typedViews.get(0).isChecked());
						typedViews.get(1).setChecked(preferences.isExportErrorNotifications());
						typedViews.get(2).setChecked(preferences.isStoreOverviewPlannedExport());
					}

					@Override
					public void onResult(boolean[] checked)
					{
						// Writes all three states, indexed the same way as the views in
						// onGroupReady.
						preferences.setExportNotifications(checked[0]);
						preferences.setExportErrorNotifications(checked[1]);
						preferences.setStoreOverviewPlannedExport(checked[2]);
					}

				});
	}
}
