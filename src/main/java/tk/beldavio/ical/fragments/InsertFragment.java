/*
 * Shows import settings for one input adapter and runs an import or removal of its events against
 * the top calendar as detached processing tasks. In one-click mode, with one-click import enabled
 * in Preferences and no saved task state, it binds the stored one-click settings and starts
 * importing at once. Otherwise it binds the default settings with purge and delete-after-file
 * switched off. With the filter box checked, the calendar is first loaded and shown in
 * EventDisplayFragment. The returned selection (request code 101 for insert, 102 for remove)
 * becomes an id filter. Every processing run gets a StackRebuilder naming InputFragment then
 * InsertFragment.
 */
package tk.beldavio.ical.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.tasks.FragmentChecker;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter.TaskFactory;
import tk.beldavio.ical.tasks.CalendarLoader;
import tk.beldavio.ical.tasks.DeleteImportTask;
import tk.beldavio.ical.tasks.ImportTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.calendar.CalendarManager.CalendarsListener;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.views.InsertSettingsView;
import tk.beldavio.icalimportexport.premium.R;

public class InsertFragment
		extends DetachedProcessingFragment
		implements View.OnClickListener, ContentCallback {
	/**
	 * Logs auto-import start and a missing one-click calendar.
	 */
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.InsertFragment");
	/**
	 * From the "oneClickCall" argument; it picks the one-click settings path and is the finish
	 * flag for filtered inserts.
	 */
	private boolean oneClickCall;
	/**
	 * The shared Preferences instance; it holds default and one-click settings and the buy
	 * counter.
	 */
	private Preferences calendarModel;
	private View startInsertingButton;
	private View startRemovingButton;
	private InsertSettingsView settingsView;
	private CredentialInputAdapter inputAdapter;
	/**
	 * Copied into every configuration built by buildImportConfiguration.
	 */
	private boolean useStreamProcessing;
	private CheckBox filterCheckBox;
	private View viewInsertButton;

	/**
	 * useMainLoadingPanel set to true makes onViewCreated hide the host's loading view, which
	 * InputFragment left visible.
	 */
	public static Bundle buildArgumentsWithOneClick(CredentialInputAdapter input, AndroidCalendar calendar, boolean oneClickCall,
			boolean useMainLoadingPanel, boolean streamProcessing) {
		Bundle bundle = InsertFragment.buildArguments(input, calendar, streamProcessing);
		bundle.putBoolean("oneClickCall", oneClickCall);
		bundle.putBoolean("useMainLoadingPanel", useMainLoadingPanel);
		return bundle;
	}

	/**
	 * The adapter is stored under "input" and read back in onViewCreated as a
	 * CredentialInputAdapter.
	 */
	public static Bundle buildArguments(BasicInputAdapter input, AndroidCalendar calendar, boolean streamProcessing) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("input", input);

		bundle.putBoolean("streamProcessing", streamProcessing);

		return bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_insert, container, false);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.fragment_insert_title);
	}

	@Override
	protected String getSubtitle() {
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.calendarModel = Preferences.getInstance(this.getActivity());
		this.inputAdapter = (CredentialInputAdapter) getArguments().getSerializable("input");
		this.oneClickCall = getArguments().getBoolean("oneClickCall", false);
		// Missing keys read as false, so plain buildArguments bundles mean a normal, non-one-click
		// call.
		this.useStreamProcessing = getArguments().getBoolean("streamProcessing", false);
		this.startInsertingButton = view.findViewById(R.id.fragment_insert_startinserting);
		this.startRemovingButton = view.findViewById(R.id.fragment_insert_startremoving);
		this.viewInsertButton = view.findViewById(R.id.fragment_insert_viewinsert);
		this.filterCheckBox = (CheckBox) view.findViewById(R.id.fragment_insert_filter);
		// Inside a schedule filtering is forced off and hidden, so buildImportConfiguration never
		// enables it there.
		if (isInSchedule()) {
			this.filterCheckBox.setChecked(false);
			this.filterCheckBox.setVisibility(View.GONE);
		}
		this.settingsView = (InsertSettingsView) view.findViewById(R.id.fragment_insert_insert_widget);
		this.settingsView.setInputType(inputAdapter.getType());

		this.startInsertingButton.setOnClickListener(this);
		this.startRemovingButton.setOnClickListener(this);
		this.viewInsertButton.setOnClickListener(this);

		// The auto path needs all three conditions: called in one-click mode, one-click import
		// enabled, and no task state reported by ServiceTransmitter for these arguments.
		if (this.oneClickCall && this.calendarModel.isOneClickImport() && !ServiceTransmitter
				.hasSavedState(getArguments(), savedInstanceState)) {
			ImportConfiguration importConfiguration = this.calendarModel.getOneClickConfiguration();
			// The saved filter setting is honoured only outside a schedule.
			this.filterCheckBox.setChecked(importConfiguration.isUseFilterEvents() && !isInSchedule());
			this.settingsView.bind(this, this.calendarModel.getOneClickReminders(), importConfiguration, true, true,
					this.calendarModel.isOneClickAutoClose());

			this.startAutoImport();
		} else {
			ImportConfiguration importConfiguration = this.calendarModel.getDefaultImportConfiguration();

			this.filterCheckBox.setChecked(importConfiguration.isUseFilterEvents() && !isInSchedule());
			// The manual path always starts with purge and delete-after-file off, whatever the
			// defaults hold.
			importConfiguration.setPurge(false);
			importConfiguration.setDeleteFileAfterImport(false);

			this.settingsView.bind(this, this.calendarModel.getDefaultReminders(), importConfiguration,
					this.oneClickCall, false, false);
		}

		// Set when InputFragment ran a one-click load on the host's loading view.
		if (this.getArguments().getBoolean("useMainLoadingPanel", false)) {
			this.getActivityHost().getLoadingView().hide();
		}
	}

	/**
	 * Looks up the saved one-click calendar and, if it still exists, makes it the top calendar and
	 * inserts. A stored id of 0 skips the auto-import entirely.
	 */
	private void startAutoImport() {
		final LoadingPanel loadingPanel = this.getLoadingPanel();

		final long calendarId = this.calendarModel.getOneClickCalendar();
		if (calendarId != 0) {
			getActivityTools().requestCalendarsWithProgress(new CalendarsListener() {

				@Override
				public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
					AndroidCalendar foundCalendar = CalendarTools.findCalendarById(calendarId, calendars);
					// A calendar that is no longer present is only logged; the fragment stays open
					// for manual use.
					if (foundCalendar != null) {
						InsertFragment.this.setTopCalendar(foundCalendar);
						LOG.info("Autoimport starting.");
						InsertFragment.this.startInserting(InsertFragment.this.inputAdapter);
					} else {
						InsertFragment.LOG.info("Cannot start autoimport, calendar not there!");
					}
				}

			}, loadingPanel, new FragmentChecker(this));
		}
	}

	/**
	 * Null when the reminder box is unchecked, so the task gets no reminders rather than an empty
	 * list.
	 */
	private ArrayList<Reminder> getSelectedReminders() {
		return this.settingsView.isReminderChecked() ? this
				.settingsView.getReminders()
				: null;
	}

	/**
	 * settingsView is null until onViewCreated, so an earlier refresh only updates the base class.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (this.settingsView != null) {
			this.settingsView.applyCalendar(getTopCalendar());
		}
	}

	@Override
	protected TaskFactory[] updateResult() {
		return new TaskFactory[] { new TaskFactory(ImportTask.class) {

			public Object buildTask() {
				return createTask();
			}

			public ImportTask createTask() {
				return InsertFragment.this.createInsertTask();
			}

		}, new TaskFactory(DeleteImportTask.class) {

			public Object buildTask() {
				return createTask();
			}

			public DeleteImportTask createTask() {
				return new DeleteImportTask(InsertFragment.this, InsertFragment.this.getLoadingPanel());
			}

		} };
	}

	private ImportTask createInsertTask() {
		// onConfirm and the auto-close branch both end in handleTaskResult, which applies the
		// license and buy-count rules.
		return new ImportTask(this, getLoadingPanel()) {

			@Override
			protected void onConfirm(BaseActivity2 activity, boolean finish) {
				InsertFragment.this.handleTaskResult(finish, activity);
			}

			@Override
			protected void onSuccess(Serializable result, Serializable[] args) {
				boolean finish = this.getFlag(args);

				// Example: finish true, auto-close on and a success count of 0 go straight to
				// handleTaskResult. Any other case, such as a success count of 3, uses the task's
				// default success handling.
				if (finish && InsertFragment.this.calendarModel.isOneClickAutoClose()
						&& this.runDefault().getSuccessCount() <= 0) {
					InsertFragment.this.handleTaskResult(finish, (BaseActivity2) this.getActivity());
				} else {
					super.onSuccess(result, args);
				}
			}
		};
	}

	/**
	 * @return true if no reminders are selected or the selected reminders are valid.
	 */
	public boolean isRemindersValid() {
		// An unchecked reminder box makes the reminders valid regardless of their content.
		return !this.settingsView.isReminderChecked() || this.settingsView.isReminderValid();
	}

	@Override
	public void onClick(View v) {
		ClickGuard.guard(v);
		// Insert and view both require valid reminders; an invalid set silently ignores the click.
		if (v == this.startInsertingButton || v == this.viewInsertButton) {
			if (this.isRemindersValid()) {
				this.settingsView.hideKeyboard();
				if (v == this.startInsertingButton) {
					this.startInserting(this.inputAdapter);
				} else {
					this.viewEvents(this.inputAdapter);
				}
			}
		} else if (v == this.startRemovingButton) {
			this.confirmRemove();
		}
	}

	/**
	 * Loads and parses the input with the current settings. It hands the VEVENT components to
	 * EventDisplayFragment through its static pending slot, then opens EventDisplayActivity for
	 * viewing only, with no result expected.
	 */
	private void viewEvents(final CredentialInputAdapter inputAdapter) {
		new CalendarLoader(this, this.getLoadingPanel(), this.buildImportConfiguration()) {

			@Override
			public void onResult(Object result) {
				onCalendarLoaded((Calendar) result);
			}

			public void onCalendarLoaded(Calendar calendar) {

				super.onResult(calendar);

				EventDisplayFragment.setPendingComponents(calendar.getComponents("VEVENT"));

				InsertFragment.this.startActivity(new Intent(
						InsertFragment.this.getActivityHost(),
						EventDisplayActivity.class));
			}
		}.execute(inputAdapter);
	}

	/**
	 * Like viewEvents, but opens a filterable EventDisplayFragment under intentId, so the user's
	 * selection returns to onActivityResult.
	 */
	private void viewEventsForResult(final CredentialInputAdapter inputAdapter, final int intentId) {
		new CalendarLoader(this, this.getLoadingPanel(), buildImportConfiguration()) {

			@Override
			public void onResult(Object result) {
				onCalendarLoaded((Calendar) result);
			}

			public void onCalendarLoaded(Calendar calendar) {

				super.onResult(calendar);

				EventDisplayFragment.setPendingComponents(calendar.getComponents("VEVENT"));

				InsertFragment.this.getActivityHost().startFragment(EventDisplayFragment.class,
						EventDisplayFragment
						.argumentsForFilterable(true), intentId, true);
			}
		}.execute(inputAdapter);
	}

	private void startRemoving(CredentialInputAdapter input) {
		// A checked filter box defers removal until events are picked (request 102); otherwise
		// everything matching the configuration is removed.
		if (this.filterCheckBox.isChecked()) {
			this.viewEventsForResult(this.inputAdapter, 102);
		} else {
			this.startProcessing(new DeleteImportTask(this, this.getLoadingPanel()),
					DeleteImportTask.buildArguments(input, this.getTopCalendar(),
					this.buildImportConfiguration()), this.buildResultBundle(input));
		}
	}

	/**
	 * Starts from the settings view's configuration and overrides three fields. It is called for
	 * each use, so later changes in the view are always picked up.
	 */
	private ImportConfiguration buildImportConfiguration() {
		ImportConfiguration importConfiguration = this.settingsView.getImportConfiguration();
		importConfiguration.setUseStreamProcessing(useStreamProcessing);
		importConfiguration.setUseErrorRecovery(true);
		importConfiguration.setUseFilterEvents(this.filterCheckBox.isChecked());
		return importConfiguration;
	}

	private void startInserting(final CredentialInputAdapter input) {
		final ImportConfiguration importConfiguration = this.buildImportConfiguration();

		// Only non-local calendars with attendees enabled ask first. Cancelling turns attendees
		// off and writes this back to the settings view, because doInsert builds a fresh
		// configuration from the view.
		if (!this.getTopCalendar().isLocalAccount() && importConfiguration.isUseAttendees()) {
			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					InsertFragment.this.doInsert(input);
				}

			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					importConfiguration.setUseAttendees(false);
					InsertFragment.this.settingsView.setImportConfiguration(importConfiguration);
					InsertFragment.this.doInsert(input);
				}

			};

			DialogFactory.showImportAttendeesDialog(getActivity(), confirmListener, cancelListener);
		} else {
			this.doInsert(input);
		}
	}

	/**
	 * The settings view's one-click box chooses where settings are saved: one-click settings when
	 * checked, defaults otherwise. The same value is passed as the task's finish flag.
	 */
	private void doInsert(CredentialInputAdapter input) {
		boolean finish = this.settingsView.isOneClickChecked();
		if (finish) {
			this.saveSettingsBeforeInsert();
		} else {
			this.saveSettingsAfterRemove();
		}
		// A checked filter box defers insertion until events are picked (request 101).
		if (filterCheckBox.isChecked()) {
			viewEventsForResult(inputAdapter, 101);
		} else {
			this.startProcessing(this.createInsertTask(), ImportTask.buildArguments(input, this.getTopCalendar(),
					this.getSelectedReminders(), this.buildImportConfiguration(), finish), this.buildResultBundle(input));
		}
	}

	/**
	 * Rebuilds the stack as a root-mode InputFragment, outside a schedule, with this input,
	 * followed by a copy of this fragment's own arguments.
	 */
	private StackRebuilder buildResultBundle(CredentialInputAdapter input) {
		return new StackRebuilder().addFragment(InputFragment.class,
				InputFragment.buildArguments(true, this.getTopCalendar(), false, input))
				.addFragment(InsertFragment.class, new Bundle(this.getArguments()));
	}

	private void handleTaskResult(final boolean finish, final BaseActivity2 activity) {
		// For an unlicensed activity every finished task increments the buy count. Once the limit
		// is reached, the donate dialog is shown, and its OK listener closes the activity only
		// when finish is set. A licensed activity just closes when finish is set.
		if (!activity.isLicensed()) {
			if (this.calendarModel.isBuyCountLimitReached()) {

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finish) {
							activity.finish();
						}
					}
				};

				DialogFactory.showDonateDialog(activity,
						activity.promptRatingOrExit(),
						activity.exitActivity(),
						okListener);
				this.calendarModel.incrementBuyCount();
			} else {
				this.calendarModel.incrementBuyCount();

				if (finish) {
					activity.finish();
				}
			}
		} else if (finish) {
			activity.finish();
		}

	}

	/**
	 * Enables one-click import and stores the current configuration, the reminders (null when
	 * unchecked) and the top calendar. startAutoImport and onViewCreated read these on the next
	 * one-click call.
	 */
	private void saveSettingsBeforeInsert() {

		this.calendarModel.setOneClickImport(true);
		this.calendarModel.setOneClickAutoClose(this.settingsView.isOneClickAutoClose());

		this.calendarModel.setOneClickConfiguration(this.buildImportConfiguration());

		if (this.settingsView.isReminderChecked()) {
			this.calendarModel.setOneClickReminders(this.settingsView.getReminders());
		} else {
			this.calendarModel.setOneClickReminders((List<Reminder>) null);
		}

		this.calendarModel.setOneClickCalendar(this.getTopCalendar());
	}

	/**
	 * Stores the current reminders (null when unchecked) and configuration as the defaults used by
	 * the manual settings path.
	 */
	private void saveSettingsAfterRemove() {
		if (this.settingsView.isReminderChecked()) {
			this.calendarModel.setDefaultReminders(this.settingsView.getReminders());
		} else {
			this.calendarModel.setDefaultReminders((List<Reminder>) null);
		}

		this.calendarModel.setDefaultImportConfiguration(this.buildImportConfiguration());
	}

	private void confirmRemove() {
		// Only a confirmation listener is given; dismissing the dialog starts nothing.
		DialogFactory.showRemoveEventsDialog(this.getActivity(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InsertFragment.this.startRemoving(InsertFragment.this.inputAdapter);
			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK for 101 and 102 are dropped without action.
		if (requestCode == 101 ||
				requestCode == 102) {
			if (resultCode == Activity.RESULT_OK) {
				ImportConfiguration configuration = this.buildImportConfiguration();
				Set<Integer> selection = new HashSet<Integer>();
				if (data != null && data.hasExtra("selection")) {
					// The selection arrives as an int array extra; a missing or empty extra leaves
					// the set empty.
					for (int i : data.getIntArrayExtra("selection")) {
						selection.add(i);
					}
				}
				// An empty selection only shows a message; no task runs.
				if (selection.isEmpty()) {
					Toast.makeText(getContext(), R.string.fragment_insert_no_selection, Toast.LENGTH_LONG)
					.show();
				} else {
					configuration.setIdFilter(selection);
					// Filtered inserts use oneClickCall as the finish flag rather than the
					// settings view's one-click box.
					if (requestCode == 101) {
						this.startProcessing(this.createInsertTask(), ImportTask.buildArguments(this.inputAdapter,
								this.getTopCalendar(),
								this.getSelectedReminders(), configuration, this.oneClickCall), this.buildResultBundle(
								this.inputAdapter));
					} else {
						this.startProcessing(new DeleteImportTask(this, this.getLoadingPanel()),
								DeleteImportTask.buildArguments(this.inputAdapter,
								this.getTopCalendar(), configuration), this.buildResultBundle(this.inputAdapter));
					}
				}
			}
		}
		else {
			// Other request codes are left to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
