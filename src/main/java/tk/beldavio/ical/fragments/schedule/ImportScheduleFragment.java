/*
 * Shows the overview of import schedules, opens the input screen for a new schedule, and edits
 * four app-wide import preferences through a checked-group dialog. The Preferences instance
 * fetched in onCreate is what the dialog callbacks read and write. This means onCreate must run
 * before updateResult.
 */
package tk.beldavio.ical.fragments.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import tk.beldavio.ical.fragments.InputFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public class ImportScheduleFragment extends ScheduleOverviewFragment
{

	private Preferences preferences;

	public ImportScheduleFragment()
	{
		super(Schedule.TYPE.IMPORT);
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
		final Bundle b = InputFragment.buildArguments(true, getTopCalendar(), true, null);
		getActivityHost().startFragment(InputFragment.class, b, 0, true);
	}

	@Override
	protected String getTitle()
	{
		return getString(R.string.fragment_schedule_import_title);
	}

	@Override
	protected void updateResult()
	{
		DialogFactory.showCheckedGroupDialog(
				getContext(),
				R.layout.settings_schedule_import_overview,
				R.string.fragment_schedule_import_settings_text,
				new DialogFactory.CheckedGroupCallback()
				{

					@Override
					public <E extends View & Checkable> void onCheckedChanged2(int group,
							List<E> editableViews,
							boolean isChecked)
					{
						if (group == 0)
						{
							// The notifications preference is written the moment box 0 toggles,
							// before onResult. That value is therefore stored even if onResult is
							// never called.
							preferences.setNotifications(isChecked);
							editableViews.get(1).setEnabled(!isChecked);
						}
					}

					@Override
					public <E extends View & Checkable> void onGroupReady(List<E> typedViews)
					{
						// Mapping: 0 notifications, 1 error notifications, 2 ignore 404, 3 store
						// overview. Box 1's enabled state is derived only after box 0 is restored.
						typedViews.get(0).setChecked(preferences.isNotifications());
						typedViews.get(1).setEnabled(!typedViews.get(0).isChecked());
						typedViews.get(1).setChecked(preferences.isErrorNotifications());
						typedViews.get(2).setChecked(preferences.isIgnore404());
						typedViews.get(3).setChecked(preferences.isStoreOverviewPlannedImport());
					}

					@Override
					public void onResult(boolean[] checked)
					{
						// Uses the same index order as onGroupReady, so the layout must keep
						// exactly four checkables in that order.
						preferences.setNotifications(checked[0]);
						preferences.setErrorNotifications(checked[1]);
						preferences.setIgnore404(checked[2]);
						preferences.setStoreOverviewPlannedImport(checked[3]);
					}
				});
	}
}
