/*
 * Lets the user bind a home-screen widget to one sync schedule or one account, and choose its
 * title and light or dark theme. onCreate reads the widget id from the launch intent, loads any
 * stored WidgetInfo for it and fills in the name and theme fields. Each onResume runs
 * WidgetDataLoader in the background, which removes entries for widgets no longer placed and
 * builds a list of schedules and accounts. The adapter keeps the selected item, which the save
 * button checks for duplicates before saveWidget stores the entry, asks for a widget refresh and
 * returns RESULT_OK to the launcher.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.BaseActivity;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.calendar.CalendarManager.CalendarsListener;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.icalimportexport.premium.R;

public class ConfigureWidgetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{


	private Preferences model;

	private LinearLayout topLayout;
	private NameView nameView;
	private RadioButton lightThemeButton;
	private RadioButton darkThemeButton;
	private SectionListView listView;
	private View openAppButton;
	private View saveButton;
	private View connectHeader;
	/**
	 * Id of the widget being configured, taken from the launch intent; stays
	 * AppWidgetManager.INVALID_APPWIDGET_ID when the extra is absent.
	 */
	private int appWidgetId;
	/**
	 * Stored settings of this widget; null for a new widget until saveWidget creates one.
	 */
	private WidgetInfo widgetInfo;
	private WidgetConfigAdapter adapter;
	/**
	 * True only when a stored WidgetInfo existed for the incoming id. It changes the duplicate
	 * check and the toast wording.
	 */
	private boolean editing = false;
	private View nameContainer;
	private View themeContainer;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		model = Preferences.getInstance(this);

		setContentView(R.layout.activity_configure_widget);


		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Only ids above the invalid marker are looked up; with no id, widgetInfo stays null and
		// the screen acts as a new-widget setup.
		if (appWidgetId > AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			widgetInfo = WidgetInfo.loadById(model, appWidgetId);

			if (widgetInfo != null)
			{
				editing = true;
			}
		}

		adapter = new WidgetConfigAdapter();
		this.listView = (SectionListView) findViewById(R.id.activity_configure_widget_listview);

		// An empty footer whose height comes from a dimension resource pads the end of the list.
		View v = new View(this);
		v.setLayoutParams(new AbsListView.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.scrollview_padding_one_floating_button)));
		listView.addFooterView(v);

		this.openAppButton = findViewById(R.id.activity_configure_widget_open_app);
		this.saveButton = findViewById(R.id.activity_configure_widget_save);
		this.connectHeader = findViewById(R.id.activity_configure_widget_connect_header);
		nameView = (NameView) findViewById(R.id.view_name);
		lightThemeButton = (RadioButton) findViewById(R.id.activity_configure_widget_theme_light);
		darkThemeButton = (RadioButton) findViewById(R.id.activity_configure_widget_theme_dark);
		topLayout = (LinearLayout) findViewById(R.id.activity_configure_widget_top);
		nameContainer = findViewById(R.id.activity_configure_widget_name_container);
		themeContainer = findViewById(R.id.activity_configure_widget_theme_container);


		listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.list_item_widget_header, listView, false));
		listView.setEmptyView(findViewById(R.id.activity_configure_widget_emtpy_list_view));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		nameView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}
				// Returning true consumes every editor action, so the default action handling does
				// not run; the keyboard is toggled only for NEXT.
				return true;
			}
		});

		// Prefills the form only when editing; for a new widget both theme buttons keep their
		// layout state.
		if (widgetInfo != null)
		{
			nameView.setName(widgetInfo.getTitle());

			if (widgetInfo.getTheme() == WidgetInfo.THEME_LIGHT)
				lightThemeButton.setChecked(true);
			else
				darkThemeButton.setChecked(true);
		}

		openAppButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		updateOrientation();
	}

	/**
	 * In landscape the name and theme sections sit side by side with width 0 and equal weight 1,
	 * sharing the row evenly; in portrait they stack at full width with no weight. Called on
	 * create and on each configuration change that reaches the activity.
	 */
	private void updateOrientation()
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			topLayout.setOrientation(LinearLayout.HORIZONTAL);

			applyWidthWeight(nameContainer, 0, 1);
			applyWidthWeight(themeContainer, 0, 1);
		}
		else
		{
			topLayout.setOrientation(LinearLayout.VERTICAL);

			applyWidthWeight(nameContainer, LinearLayout.LayoutParams.MATCH_PARENT, 0);
			applyWidthWeight(themeContainer, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		updateOrientation();
	}

	private void applyWidthWeight(final View container, final int width, final int weight)
	{
		// Changes the existing params object in place; the container must already live in a
		// LinearLayout or the cast fails.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
		layoutParams.width = width;
		layoutParams.weight = weight;
	}

	/**
	 * Only records the choice in the adapter; nothing is saved until the save button is pressed.
	 */
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		Object item = adapter.getItem(position);

		adapter.setSelectedItem(item);
	}

	/**
	 * Exactly one of schedule and account is expected: a null schedule means the account is used,
	 * so both null would fail on account.name.
	 */
	private void saveWidget(Schedule schedule, Account account, String widgetTitle)
	{
		if (widgetInfo == null)
		{
			widgetInfo = new WidgetInfo();
		}
		else
		{
			// remove old widget the creation process will add it again with the proper AppWidgetId
			WidgetInfo.delete(model, widgetInfo);
		}

		if (schedule != null)
		{
			widgetInfo.setScheduleId(schedule.getId());
			widgetInfo.setType(schedule.getType());
		}
		else
		{
			widgetInfo.setAccountName(account.name);
			widgetInfo.setType(Schedule.TYPE.CALDAV);
		}
		widgetInfo.setTitle(widgetTitle);
		widgetInfo.setWidgetId(appWidgetId);
		// Saved as dark unless the light button is checked.
		widgetInfo.setTheme(lightThemeButton.isChecked() ? WidgetInfo.THEME_LIGHT : WidgetInfo.THEME_DARK);

		WidgetInfo.save(model, widgetInfo);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// On Jelly Bean and later, updating the options broadcasts an options change, which
		// StartWidget turns into onUpdate for this id; older versions instead ask JobService with
		// the status-update action that StartWidget.onReceive handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			appWidgetManager.updateAppWidgetOptions(appWidgetId, new Bundle());
		}
		else
		{
			JobService.launchWhoIsLeft("WidgetConfigure", this, "tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE");
		}

		if (editing)
		{
			Toast.makeText(this, getString(R.string.activity_configure_widget_successfully_updated), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.activity_configure_widget_successfully_created), Toast.LENGTH_SHORT).show();
		}

		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Reloads on every resume, so schedules or accounts added while away appear when the user
	 * returns.
	 */
	protected void onResume()
	{
		super.onResume();

		new WidgetDataLoader(this, (LoadingPanel) findViewById(R.id.loading)).executeNoArgs();
	}

	public void onClick(final View view)
	{
		// Passes the clicked view to ClickGuard before any branch runs.
		ClickGuard.guard(view);
		if (view == openAppButton)
		{
			startActivity(new Intent(this, AppConstants.launcherActivityClass));
		}
		else if (view == saveButton)
		{
			Object selectedItem = adapter.getSelectedItem();
			if (selectedItem == null)
			{
				Toast.makeText(this, getString(R.string.activity_configure_widget_no_connection), Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (selectedItem instanceof Schedule)
				{
					Schedule schedule = (Schedule) selectedItem;

					// A schedule may back only one widget. The lookup is skipped when editing and
					// the schedule is unchanged, because the widget's own entry would otherwise
					// match and block the save.
					if (!editing || widgetInfo.getScheduleId() != schedule.getId())
					{
						WidgetInfo accountId = WidgetInfo.loadByScheduleId(model, schedule.getId());
						if (accountId != null)
						{
							Toast.makeText(this, getString(R.string.activity_configure_widget_already_exists), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				else if (selectedItem instanceof Account)
				{
					Account account = (Account) selectedItem;
					// Same one-widget rule for accounts, compared by account name.
					if (!editing || !TextUtils.equals(widgetInfo.getAccountName(), account.name))
					{
						WidgetInfo accountWidgetInfo = WidgetInfo.loadByAccountName(model, account.name);
						if (accountWidgetInfo != null)
						{
							Toast.makeText(this, getString(R.string.activity_configure_widget_already_exists), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				else
				{
					// Items that are neither a Schedule nor an Account are ignored without a
					// message.
					return;
				}

				// Nothing is saved when the name field fails validation.
				if (nameView.validate())
				{
					if (selectedItem instanceof Schedule)
					{
						saveWidget((Schedule) selectedItem, null, nameView.getName());
					}
					else
					{
						saveWidget(null, (Account) selectedItem, nameView.getName());
					}
				}
			}
		}
	}

	/**
	 * Drops stored entries for widget ids the launcher no longer has. Keys of the form "widget"
	 * plus digits carry the id after the six-letter prefix, so "widget42" yields 42; if 42 is not
	 * among the placed ids, both preference keys the stored info reports are removed in one
	 * editor.
	 */
	private void removeStaleWidgets()
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, StartWidget.class));

		HashSet<Integer> set = new HashSet<Integer>();

		// With no placed widgets the set stays empty and every matching stored entry counts as
		// stale.
		if (ids != null)
		{
			for (int id : ids)
			{
				set.add(id);
			}
		}

		List<String> removeKeys = new ArrayList<String>();

		Map<String, ?> all = model.getPreferences()
				.getAll();
		for (Map.Entry potentialWidget : all.entrySet())
		{
			if (((String) potentialWidget.getKey()).startsWith("widget") && ((String) potentialWidget.getKey()).matches("widget[0-9]+"))
			{
				if (!set.contains(Integer.parseInt(((String) potentialWidget.getKey()).substring(6))))
				{
					// widget doesn't exist anymore
					WidgetInfo widgetInfo = WidgetInfo.deserialize((String) potentialWidget.getValue());

					if (widgetInfo != null)
					{
						removeKeys.add(widgetInfo.getWidgetPrefKey());
						removeKeys.add(widgetInfo.getAlternatePrefKey());
					}
				}
			}
		}

		if (removeKeys.size() > 0)
		{
			SharedPreferences.Editor edit = model.getPreferences()
					.edit();

			for (String key : removeKeys)
			{
				edit.remove(key);
			}

			model.applyEditor(edit);
		}
	}

	/**
	 * Preselects the item the widget already uses: accounts match by name ignoring case, schedules
	 * by id. The first match wins and the list scrolls to it.
	 */
	private void selectCurrentItem(final List<Object> displayList)
	{
		if (widgetInfo != null)
		{
			if (widgetInfo.hasAccountName())
			{
				for (Object object : displayList)
				{
					if (object instanceof Account)
					{
						Account account = (Account) object;
						if (account.name.equalsIgnoreCase(widgetInfo.getAccountName()))
						{
							adapter.setSelectedItem(object);
							listView.setSelection(displayList.indexOf(object));
							break;
						}
					}
				}
			}
			else
			{
				for (Object object : displayList)
				{
					if (object instanceof Schedule)
					{
						if (((Schedule) object).getId() == widgetInfo.getScheduleId())
						{
							adapter.setSelectedItem(object);
							listView.setSelection(displayList.indexOf(object));
							break;
						}
					}
				}
			}
		}
	}

	private class WidgetDataLoader extends LoadingTask
	{

		private List<AndroidCalendar> calendars;

		private WidgetDataLoader(final Activity context, final LoadingPanel loadingView)
		{
			super(context, loadingView);
		}

		@Override
		protected Object doInBackground(final Object params)
		{
			return loadItems((Void) params);
		}

		/**
		 * SneakyThrows lets the InterruptedException from latch.await escape without a throws
		 * clause.
		 */
		@SneakyThrows
		protected List<Object> loadItems(final Void params)
		{
			// Cleanup runs first so the duplicate checks later see only widgets still placed.
			removeStaleWidgets();

			// The calendar request answers through a callback, so the background thread blocks
			// here until the listener stores the list; linkCalendars needs it.
			final CountDownLatch latch = new CountDownLatch(1);

			getLifecycleTracker().requestCalendars(new CalendarsListener()
			{
				@Override
				public void onCalendarsAvailable(final List<AndroidCalendar> calendars)
				{
					WidgetDataLoader.this.calendars = calendars;
					latch.countDown();
				}
			});

			latch.await();

			final Database db = Database.getInstance(getContext2());

			List<Schedule> schedules = new ArrayList<>();

			// List order is import, export and transfer schedules, then accounts; a null result
			// from the database skips that type.
			final List<Schedule> importSchedules = db.getSchedulesOfType(Schedule.TYPE.IMPORT, false);
			if (importSchedules != null)
				schedules.addAll(importSchedules);

			final List<Schedule> exportSchedules = db.getSchedulesOfType(Schedule.TYPE.EXPORT, false);
			if (exportSchedules != null)
				schedules.addAll(exportSchedules);

			final List<Schedule> transferSchedules = db.getSchedulesOfType(Schedule.TYPE.TRANSFER, false);
			if (transferSchedules != null)
				schedules.addAll(transferSchedules);

			Schedule.linkCalendars(schedules, calendars);

			List<Object> displayList = new ArrayList<>();

			for (Schedule schedule : schedules)
			{
				displayList.add(schedule);
			}

			AccountHelper accountManager = new AccountHelper(ConfigureWidgetActivity.this);

			for (Account toDisplay : accountManager.getAccounts())
			{
				displayList.add(toDisplay);
			}

			return displayList;
		}

		@Override
		protected void onPostExecute(Object o)
		{
			showResults((List<Object>) o);
		}

		protected void showResults(final List<Object> displayList)
		{
			// Lets the base task finish its own post-execute step before the views change.
			super.onPostExecute(displayList);

			// With a null or empty list the header and save button are hidden.
			connectHeader.setVisibility(displayList == null || displayList.size() == 0 ? View.GONE : View.VISIBLE);
			saveButton.setVisibility(displayList == null || displayList.size() == 0 ? View.GONE : View.VISIBLE);

			adapter.setItems(displayList);

			selectCurrentItem(displayList);
		}
	}
}
