/*
 * Shows one import, export or transfer schedule with its past jobs, and runs the schedule on
 * pull-to-refresh. Arguments carry either the Schedule itself or its id plus a type ordinal.
 * onViewCreated resolves scheduleType and scheduleId from them, and loadJobs fetches the schedule
 * by id when it was not passed. A run dispatches on scheduleType to one of three task factories.
 * Their run2 overrides broadcast progress under the schedule id, record a Job, and on success
 * request the next sync. The refresh layout tracks that id and reloads the jobs when progress
 * finishes.
 */
package tk.beldavio.ical.fragments.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.adapters.JobListAdapter;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.exceptions.DeferredTaskNotReattachableException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.DetachedProcessingFragment;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.ExportTask;
import tk.beldavio.ical.tasks.ImportTask;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tasks.TransferTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SendEmailClickListener;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.views.progress.ProgressRefreshLayout;
import tk.beldavio.icalimportexport.premium.R;

public class OneScheduleFragment extends DetachedProcessingFragment implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		ProgressRefreshLayout.OnProgressFinishedListener
{
	private static final Logger LOG = LoggerFactory.getLogger(OneScheduleFragment.class);

	/**
	 * Created once; loadJobs replaces its items and reattaches it to listView on each load.
	 */
	private JobListAdapter adapter = new JobListAdapter();

	/**
	 * One id keys the job query, the persistent broadcaster and progress tracking. It is set in
	 * onViewCreated from either argument form.
	 */
	private long scheduleId;

	private ListView listView;

	/**
	 * Null after onViewCreated when only an id was passed. queryJobs then loads it, and later code
	 * such as the button handlers dereferences it.
	 */
	private Schedule schedule;

	private View editButton;

	private View deleteButton;

	private View settingsButton;

	private ProgressRefreshLayout refreshLayout;

	/**
	 * Selects the title, the task to start, the fragment to rebuild below this one, and the editor
	 * to open.
	 */
	private Schedule.TYPE scheduleType;

	/**
	 * Embeds the whole Schedule under "schedule". onViewCreated prefers this form over the id
	 * form.
	 */
	public static Bundle createArgumentsForSchedule(AndroidCalendar calendar, Schedule schedule)
	{
		Bundle args = new Bundle();
		args.putAll(CalendarFragment.calendarArgsInSchedule(calendar, true));
		args.putSerializable("schedule", schedule);
		return args;
	}

	public static Bundle createArgumentsForScheduleId(AndroidCalendar calendar, long scheduleId, Schedule.TYPE schedType)
	{
		Bundle args = new Bundle();
		args.putAll(CalendarFragment.calendarArgsInSchedule(calendar, true));
		// The long is boxed to Long here, which the getLong call in onViewCreated reads back.
		args.putSerializable("scheduleId", scheduleId);
		// The type is stored as its ordinal and mapped back with values()[ordinal]. Reordering
		// Schedule.TYPE would change what saved arguments mean.
		args.putInt("scheduleType", schedType.ordinal());
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_one_schedule, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		settingsButton = v.findViewById(R.id.fragment_one_schedule_settings);
		editButton = v.findViewById(R.id.fragment_one_schedule_edit);
		deleteButton = v.findViewById(R.id.fragment_one_schedule_delete);

		settingsButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		listView = (ListView) v.findViewById(R.id.fragment_one_schedule_recent_list);
		listView.setEmptyView(v.findViewById(R.id.fragment_one_schedule_emptylist));
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View footerButtonActionBar = inflater.inflate(R.layout.view_list_view_actionbutton_footer,
				listView,
				false);
		// Added as not selectable, so tapping the footer never reaches onItemClick.
		listView.addFooterView(footerButtonActionBar, null, false);
		listView.setOnItemClickListener(this);
		schedule = (Schedule) getArguments().getSerializable("schedule");
		// With a full Schedule, its own type and id are used. Otherwise both come from the
		// argument keys, and schedule stays null until loadJobs fills it.
		if (schedule == null)
		{
			// Example: arguments built for an IMPORT schedule hold IMPORT.ordinal(), which
			// values() turns back into IMPORT.
			scheduleType = Schedule.TYPE.values()[getArguments().getInt("scheduleType")];
			scheduleId = getArguments().getLong("scheduleId");
		}
		else {
			scheduleType = schedule.getType();
			scheduleId = schedule.getId();
		}

		refreshLayout = (ProgressRefreshLayout) v.findViewById(R.id.fragment_one_schedule_progress);
		refreshLayout.setOnProgressFinishedListener(this);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Reads the field at swipe time, so it runs whatever schedule loadJobs has loaded
				// and linked.
				startScheduleOperation(schedule);
			}
		});
		// For each type, the hint snackbar keeps appearing until its action is tapped. The tap
		// clears that type's flag, so the hint stays hidden afterwards.
		final Preferences preferences = Preferences.getInstance(getContext());
		if (scheduleType == Schedule.TYPE.EXPORT && preferences.getShowPullToRefreshPlannerExportInfo())
		{
			DialogFactory.showSnackbar(
					refreshLayout,
					R.string.snackbar_pull_to_refresh_info_export,
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							preferences.setShowPullToRefreshPlannerExportInfo(false);
						}
					});
		}
		else if (scheduleType == Schedule.TYPE.IMPORT && preferences.getShowPullToRefreshPlannerImportInfo())
		{
			DialogFactory.showSnackbar(
					refreshLayout,
					R.string.snackbar_pull_to_refresh_info_import,
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							preferences.setShowPullToRefreshPlannerImportInfo(false);
						}
					});
		}
		else if (scheduleType == Schedule.TYPE.TRANSFER && preferences.getShowPullToRefreshPlannerTransferInfo())
		{
			DialogFactory.showSnackbar(
					refreshLayout,
					R.string.snackbar_pull_to_refresh_info_import,
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							preferences.setShowPullToRefreshPlannerTransferInfo(false);
						}
					});
		}
		// Progress is tracked by schedule id, and tracking stops in onDestroyView() before the superclass
		// runs.
		refreshLayout.startTracking(scheduleId);
	}

	@Override
	public void onDestroyView()
	{
		refreshLayout.stopTracking();
		super.onDestroyView();
	}

	/**
	 * Dispatch uses the scheduleType field, not item.getType(). An invalid schedule starts no
	 * task, so the refresh indicator is cleared here, because no onFinished will clear it.
	 */
	private void startScheduleOperation(Schedule item)
	{
		// isScheduleValid shows its own dialog on failure, so this branch only has to clear the
		// indicator.
		if (isScheduleValid(item))
		{
			if (scheduleType == Schedule.TYPE.IMPORT)
			{
				startImport(item);
			}
			else if (scheduleType == Schedule.TYPE.EXPORT)
			{
				startExport(item);
			}
			else if (scheduleType == Schedule.TYPE.TRANSFER)
			{
				startTransfer(item);
			}
		}
		else {
			refreshLayout.setRefreshing(false);
		}
	}

	private boolean isScheduleValid(Schedule item)
	{
		// Example: a TRANSFER with a source calendar but no destination fails and shows the
		// not-found dialog. An IMPORT or EXPORT is checked only for its source calendar.
		boolean result = item.getCalendar() != null
				&& (item.getType() != Schedule.TYPE.TRANSFER || item.getDestinationCalendar() != null);
		if (!result)
		{
			DialogFactory.showMessageDialog(getContext(),
					getString(R.string.service_runningmuini_calendar_not_found));
		}
		return result;
	}

	private void startImport(Schedule item)
	{
		// The run2 override reads the Schedule from the last array slot, which is why item comes
		// last here.
		Serializable[] b = ImportTask.buildArguments(
				item.getAdapter(),
				getTopCalendar(),
				item.getReminders(),
				item.getConfiguration(),
				false,
				item);
		// The StackRebuilder describes the fragment stack to restore for this task.
		startProcessing(
				createImportTask(),
				b,
				createTaskListener());
	}

	private void recordResult(Context c,
			Schedule item,
			CountingProcessListener listener,
			Exception e,
			SignalBroadcaster broadcaster)
	{
		// Cancelled runs and tasks that cannot be reattached only signal failure. Any other
		// outcome, whether success or a real error, is recorded as a Job.
		if (e == null
				|| !(e instanceof DeferredTaskNotReattachableException
				|| e instanceof ProcessingCancelledException))
		{
			if (e == null)
			{
				// request retrigger on success.
				JobService.requestAddForRetrigger(
						"OneSched",
						c,
						JobService.createWho(item).setNextSync(item.getNextRunTime()));
			}
			// The job is saved before the listener's data is persisted and before notifyFinished,
			// so anything that reloads jobs after that broadcast finds it in the database.
			Job job = RunningMuini.createJob(c, listener, item, e);
			Database.getInstance(c).saveJob(job);
			// The per-schedule store-overview flag decides whether processed data is kept.
			// loadJobs later marks a job handled when that cache exists, which makes the job
			// clickable.
			if (item.isStoreOverview())
			{
				listener.persistQuietly(c, job);
			}
			broadcaster.notifyFinished(job);
		}
		else {
			broadcaster.notifyFailed();
		}
	}

	private StackRebuilder createTaskListener()
	{
		// Chooses the overview fragment that sits below this one in the rebuilt stack. Any type
		// other than IMPORT or TRANSFER falls back to the export overview.
		Class scheduleClass = scheduleType == Schedule.TYPE.IMPORT
				? ImportScheduleFragment.class
				: scheduleType == Schedule.TYPE.TRANSFER ? ScheduleTransferFragment.class :
				ExportScheduleFragment.class;
		return new StackRebuilder().addFragment(scheduleClass)
				.addFragment(OneScheduleFragment.class, new Bundle(getArguments()));
	}

	private void startExport(Schedule item)
	{
		Serializable[] args = ExportTask.packArguments(
				item.getAdapter(),
				getTopCalendar(),
				item.getExportConfiguration(),
				item);
		startProcessing(
				createExportTask(),
				args,
				createTaskListener());
	}

	private void startTransfer(Schedule item)
	{
		// Unlike import and export, a transfer passes both calendars from the schedule instead of
		// the top calendar.
		Serializable[] args = TransferTask.packArguments(
				item.getCalendar(),
				item.getDestinationCalendar(),
				item.getReminders(),
				item.getConfiguration(),
				item.getExportConfiguration(),
				item);
		startProcessing(
				createTransferTask(),
				args,
				createTaskListener());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading on every resume makes jobs recorded while the screen was hidden appear.
		loadJobs();
	}

	private void loadJobs()
	{
		if (!isDisabled())
		{
			LoadingPanel panel = isProcessing()
					? LoadingPanel.createDisabled(getContext())
					: getLoadingPanel();
			// The task is executed with scheduleId, which arrives in doInBackground as param.
			new LoadingTask<Long, List<Job>>(this, panel)
			{
				@Override
				protected List<Job> doInBackground(Long param)
				{
					return queryJobs(param);
				}

				@Override
				protected void onPostExecute(List<Job> param)
				{
					// onPostExecute only delegates to showJobs, which in turn runs the base
					// LoadingTask handling.
					showJobs(param);
				}

				protected List<Job> queryJobs(Long param)
				{
					// Fetched only when the fragment was opened by id; a schedule passed in
					// arguments is kept as is.
					if (schedule == null)
					{
						schedule = Database.getInstance(getContext2()).getSchedule(param);
					}

					List<Job> result;
					if (schedule == null)
					{
						// A null result leads showJobs to report the schedule missing and close
						// the fragment.
						result = null;
					}
					else {
						// When no calendar is attached yet, the schedule is linked against the
						// calendars CalendarTools lists, so isScheduleValid can see them later.
						if (schedule.getCalendar() == null)
						{
							Schedule.linkCalendars(edu.emory.mathcs.backport.java.util.Collections.singletonList(schedule),
									CalendarTools.getCalendars(getContext2()));
						}
						result = Database.getInstance(getContext2()).getJobs(scheduleId);
						if (result != null && !result.isEmpty())
						{
							for (Job job : result)
							{
								// A job counts as handled when a processed-data cache exists for
								// it. onItemClick opens only those jobs.
								job.setHandled(CountingProcessListener.hasCache(getContext2(), job));
							}
						}
					}
					return result;
				}

				protected void showJobs(List<Job> param)
				{
					// Runs the base post-execute handling, which the override above reaches only
					// through this method.
					super.onPostExecute(param);
					if (schedule == null)
					{
						showScheduleNotFound();
					}
					else {
						adapter.setItems(param);
						listView.setAdapter(adapter);
					}
				}
			}.execute(scheduleId);
		}
	}

	private void showScheduleNotFound()
	{
		Toast.makeText(getContext(), R.string.fragment_one_schedule_error_not_exists, Toast.LENGTH_SHORT)
				.show();
		// Closes the screen, since there is nothing left to show without a schedule.
		finishFragment();
	}

	@Override
	public void onProgressFinished(boolean success, boolean taskRunning)
	{
		// Called whether or not the run succeeded, so the list always reflects the last run.
		loadJobs();
	}

	@Override
	protected ServiceTransmitter.TaskFactory[] updateResult()
	{
		return new ServiceTransmitter.TaskFactory[] { new ServiceTransmitter.TaskFactory(ImportTask.class)
		{
			@Override
			public Object createTask()
			{
				return createImportTask();
			}
		}, new ServiceTransmitter.TaskFactory(ExportTask.class)
		{
			@Override
			public Object createTask()
			{
				return createExportTask();
			}
		}, new ServiceTransmitter.TaskFactory(TransferTask.class)
		{
			@Override
			public Object createTask()
			{
				return createTransferTask();
			}
		} };
	}

	private ImportTask createImportTask()
	{
		return new ImportTask(this, getLoadingPanel())
		{
			@Override
			@SneakyThrows
			public <E extends CountingProcessListener & MessageCallback> Serializable run2(Context context,
					E listener,
					Serializable[] params)
			{
				// Declared outside the try so the finally block can close the broadcaster on every
				// path.
				SignalBroadcaster b = null;
				try
				{
					Schedule item = getScheduleArgument(params);
					b = SignalBroadcaster.createPersistent(context, item.getId());
					b.notifyStarted();
					// Wrapping sends progress through the broadcaster keyed by schedule id, the
					// same id refreshLayout.startTracking uses.
					BroadcastingProcessListenerWrapper<E> wrappedListener = new BroadcastingProcessListenerWrapper<>(
							b,
							listener);
					onProgress(wrappedListener);
					Exception ee = null;
					Serializable result = null;
					try
					{
						// The exception is caught so that recordResult runs on every outcome
						// before it is rethrown. @SneakyThrows permits rethrowing the checked
						// Exception.
						result = super.run2(
								context,
								wrappedListener,
								params);
					} catch (Exception e)
					{
						ee = e;
					}
					recordResult(
							context,
							item,
							wrappedListener,
							ee,
							b);
					if (ee != null)
					{
						throw ee;
					}
					return result;
				} finally
				{
					IoUtils.closeQuietly(b);
				}
			}

			@Override
			protected void onFinished()
			{
				// Clears the indicator that the swipe turned on, whatever the outcome.
				refreshLayout.setRefreshing(false);
			}
		};
	}

	private static Schedule getScheduleArgument(Serializable[] params)
	{
		// Example: a four-element array yields params[3]. Every builder used here must therefore
		// put the Schedule last.
		return (Schedule) params[params.length - 1];
	}

	private ExportTask createExportTask()
	{
		return new ExportTask(OneScheduleFragment.this, getLoadingPanel())
		{
			@Override
			@SneakyThrows
			public <E extends CountingProcessListener & MessageCallback> Calendar run2(Context context,
					E listener,
					Serializable[] params)
			{
				SignalBroadcaster b = null;
				try
				{
					Schedule item = getScheduleArgument(params);
					b = SignalBroadcaster.createPersistent(context, item.getId());
					b.notifyStarted();
					BroadcastingProcessListenerWrapper<E> wrappedListener = new BroadcastingProcessListenerWrapper<>(
							b,
							listener);
					// Follows the same wrap, record and rethrow sequence as the import task, with
					// a Calendar result.
					onProgress(wrappedListener);
					Calendar result;
					Exception ee = null;
					try
					{
						result = super.run2(
								context,
								wrappedListener,
								params);
					} catch (Exception e)
					{
						result = null;
						ee = e;
					}
					recordResult(
							context,
							item,
							wrappedListener,
							ee,
							b);
					if (ee != null)
					{
						throw ee;
					}
					return result;
				} finally
				{
					IoUtils.closeQuietly(b);
				}
			}

			@Override
			protected void onDialogDismissed(BaseActivity2 activity,
					CredentialInputAdapter inputAdapter)
			{
				// Delegates credential handling to showCredentialDialog with the activity the task
				// reports.
				showCredentialDialog(activity, inputAdapter);
			}

			@Override
			protected void onFinished()
			{
				refreshLayout.setRefreshing(false);
			}

		};
	}

	private TransferTask createTransferTask()
	{
		return new TransferTask(OneScheduleFragment.this, getLoadingPanel())
		{
			@Override
			@SneakyThrows
			public <E extends CountingProcessListener & MessageCallback> Serializable run2(Context context,
					E listener,
					Serializable[] params)
			{
				SignalBroadcaster b = null;
				try
				{
					Schedule item = getScheduleArgument(params);

					// Transfer links the schedule's calendars against the device list inside run2,
					// using the task's context, before broadcasting starts.
					Schedule.linkCalendars(edu.emory.mathcs.backport.java.util.Collections.singletonList(item),
							CalendarTools.getCalendars(context));
					b = SignalBroadcaster.createPersistent(context, item.getId());
					LOG.info("Attaching calendars to: " + item.hashCode());
					b.notifyStarted();
					BroadcastingProcessListenerWrapper<E> wrappedListener = new BroadcastingProcessListenerWrapper<>(
							b,
							listener);
					onProgress(wrappedListener);
					Serializable result;
					Exception ee = null;
					try
					{
						result = super.run2(
								context,
								wrappedListener,
								params);
					} catch (Exception e)
					{
						ee = e;
						result = null;
					}
					recordResult(
							context,
							item,
							wrappedListener,
							ee,
							b);
					if (ee != null)
					{
						throw ee;
					}
					return result;
				} finally
				{
					IoUtils.closeQuietly(b);
				}
			}

			@Override
			protected void onFinished()
			{
				refreshLayout.setRefreshing(false);
			}
		};
	}

	private void showCredentialDialog(BaseActivity2 activity, CredentialInputAdapter inputAdapter)
	{
		// Only email-type adapters get a follow-up, which triggers the send-email listener
		// directly with a null dialog and index 0.
		if (inputAdapter.getType() == CredentialInputAdapter.TYPE.EMAIL)
		{
			new SendEmailClickListener(
					activity,
					inputAdapter).onClick(null, 0);
		}
	}

	@Override
	protected String getTitle()
	{
		// Any type other than IMPORT or TRANSFER shows the export title, matching
		// createTaskListener.
		return scheduleType == Schedule.TYPE.IMPORT
				? getString(R.string.fragment_schedule_import_title)
				: scheduleType == Schedule.TYPE.TRANSFER
				? getString(R.string.fragment_schedule_transfer_title)
				: getString(R.string.fragment_schedule_export_title);
	}

	@Override
	protected String getSubtitle()
	{
		return getString(R.string.fragment_one_schedule_subtitle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Because the footer is not selectable, every position reaching here is a job row.
		Job item = (Job) adapter.getItem(position);
		// Jobs without a stored cache do nothing when tapped.
		if (item.isHandled())
		{
			getActivityHost().startFragment(
					EventDisplayFragment.class,
					EventDisplayFragment.argumentsForJob(item),
					0,
					true);
		}
	}

	@Override
	public void onClick(View v)
	{
		ClickGuard.guard(v);
		if (v == editButton)
		{
			if (scheduleType == Schedule.TYPE.IMPORT)
			{

				final Bundle b = FinishImportScheduleFragment.newScheduleArgs(
						getTopCalendar(),
						schedule);

				getActivityHost().startFragment(FinishImportScheduleFragment.class, b, 0, true);
			}
			else if (scheduleType == Schedule.TYPE.EXPORT)
			{
				final Bundle b = ScheduleFinishFragment.createEditArguments(
						getTopCalendar(),
						schedule);

				getActivityHost().startFragment(ScheduleFinishFragment.class, b, 0, true);
			}
			else if (scheduleType == Schedule.TYPE.TRANSFER)
			{
				Bundle b = FinishTransferScheduleFragment.newArgs(schedule);
				getActivityHost().startFragment(FinishTransferScheduleFragment.class, b, 0, true);
			}
		}
		else if (v == deleteButton)
		{
			DialogFactory.showScheduleDeleteDialog(
					getActivity(),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The schedule is removed from JobService before its database row is
							// deleted, and then the screen closes.
							JobService.requestRemove(
									"OneSched",
									getContext(),
									JobService.createWho(schedule));
							Database.getInstance(getActivity())
									.deleteScheduleById(schedule.getId());
							finishFragment();
						}
					});
		}
		else if (v == settingsButton)
		{
			final Database database = Database.getInstance(getContext());
			// This switch uses schedule.getType() rather than scheduleType, and dereferences
			// schedule, so the schedule must already be loaded.
			switch (schedule.getType())
			{

				// Transfer and export share the three-box layout; import uses four, with ignore
				// 404 at index 2.
				case TRANSFER:
				case EXPORT:
					DialogFactory.showCheckedGroupDialog(
							getContext(),
							R.layout.settings_schedule_export_overview,
							new DialogFactory.CheckedGroupCallback()
							{

								@Override
								public <E extends View & Checkable> void onCheckedChanged2(int group,
										List<E> editableViews,
										boolean isChecked)
								{
									if (group == 0)
									{
										editableViews.get(1).setEnabled(!isChecked);
									}
								}

								@Override
								public <E extends View & Checkable> void onGroupReady(List<E> typedViews)
								{
									typedViews.get(0).setChecked(schedule.isNotifications());
									// Same rule as onCheckedChanged2: box 1 is editable only while
									// box 0 is unchecked.
									typedViews.get(1).setEnabled(!typedViews.get(0).isChecked());
									typedViews.get(1).setChecked(schedule.isErrorNotifications());
									typedViews.get(2).setChecked(schedule.isStoreOverview());
								}

								@Override
								public void onResult(boolean[] checked)
								{
									try
									{
										// The flags change on the in-memory schedule first, and
										// then its generic configuration is written by id.
										schedule.setNotifications(checked[0]);
										schedule.setErrorNotifications(checked[1]);
										schedule.setStoreOverview(checked[2]);
										database.updateGenericConfiguration(
												schedule.getId(),
												schedule.getGenericConfiguration());
									} catch (Exception e)
									{
									}
								}

							});
					break;
				case IMPORT:
					DialogFactory.showCheckedGroupDialog(
							getContext(),
							R.layout.settings_schedule_import_overview,
							new DialogFactory.CheckedGroupCallback()
							{

								@Override
								public <E extends View & Checkable> void onCheckedChanged2(int group,
										List<E> editableViews,
										boolean isChecked)
								{
									if (group == 0)
									{
										editableViews.get(1).setEnabled(!isChecked);
									}
								}

								@Override
								public <E extends View & Checkable> void onGroupReady(List<E> typedViews)
								{
									typedViews.get(0).setChecked(schedule.isNotifications());
									typedViews.get(1).setEnabled(!typedViews.get(0).isChecked());
									typedViews.get(1).setChecked(schedule.isErrorNotifications());
									typedViews.get(2).setChecked(schedule.isIgnore404());
									typedViews.get(3).setChecked(schedule.isStoreOverview());
								}

								@Override
								public void onResult(boolean[] checked)
								{
									try
									{
										// Indices follow the import layout order used in
										// onGroupReady above.
										schedule.setNotifications(checked[0]);
										schedule.setErrorNotifications(checked[1]);
										schedule.setIgnore404(checked[2]);
										schedule.setStoreOverview(checked[3]);
										database.updateGenericConfiguration(
												schedule.getId(),
												schedule.getGenericConfiguration());
									} catch (Exception e)
									{
									}
								}
							});
					break;
			}
		}
	}
}
