/*
 * Runs one CalDAV synchronization for an Android account as a sync adapter. It first gates the run
 * on the account's schedule interval and network state. It then pairs the account's configured
 * calendars with the calendars listed on the server. For each pair it imports remote changes when
 * the CTag differs, then exports local changes and removes local events flagged for deletion. Each
 * calendar's outcome is saved as a Job and failures are gathered in an ErrorCollector.
 * evaluateSyncResult then picks a retry (connectivity or backoff job), a reported error, or
 * success, and setSyncStateAt writes the next run time into the SyncResult.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.exceptions.CalendarDeletedOnServerSideException;
import tk.beldavio.ical.exceptions.DisclaimerNotAcceptedException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.NotificationHelper;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.interprocessexclusion.Locker;
import tk.beldavio.ical.tools.interprocessexclusion.LockerHelper;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The instance fields hold the state of the run in progress; onPerformSync reassigns them on every
 * call, and the private helpers read them, so the helpers only make sense while onPerformSync is
 * running.
 */
public class Syncer extends AbstractThreadedSyncAdapter {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.sync.Syncer");

	private Preferences dataModel;

	/**
	 * The framework's result object for the current run; only setSyncStateAt writes to it.
	 */
	private SyncResult syncResult;

	private Account account;

	private boolean fromUser;

	private Database jobStore;

	private String username;

	private String password;

	/**
	 * When true, hasRemoteChanges reports remote changes even if the CTags are equal, so every run
	 * imports.
	 */
	private boolean forgetCTag;

	private AccountHelper settings;

	/**
	 * Built once per run with the account's credentials; its import and export utils collect
	 * per-calendar results that createJob, syncCalendar and deleteStaleEvents read.
	 */
	private SyncManager calendarSession;

	/**
	 * Read again by evaluateSyncResult, which allows an IO retry only while the interval is
	 * active.
	 */
	private Interval interval;

	/**
	 * Holds the overall exception plus per-calendar listeners and exceptions; shouldRetryIo and
	 * evaluateSyncResult inspect it, and persistErrors serializes it into the error report.
	 */
	private ErrorCollector errors;

	/**
	 * Wrapped in CalendarScopedAccessor for the current account before use; updateCTag and
	 * deleteStaleEvents write through it.
	 */
	private ProviderAccessor contentWriter;

	private SignalBroadcaster progressBroadcaster;

	public Syncer(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	@SuppressWarnings("MissingPermission")
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Assigned before the outer try, so the finally block always has a broadcaster to close,
		// including after the early returns below.
		progressBroadcaster = SignalBroadcaster.createForAccount(getContext(), account);

		try {
			dataModel = Preferences.getInstance(getContext());

			LOG.info("---Sync start for account: {}, authority: {}, extras: {}---", account.name, authority, extras);
			List<Job> jobs = new LinkedList<>();

			long started = System.currentTimeMillis();

			List<CalendarInfo> calendarInfos = null;

			// Any exception from setup or from the calendar loop lands in errors, so evaluation
			// and reporting below still run; only the two early returns skip them.
			try {
				errors = new ErrorCollector();
				this.syncResult = syncResult;
				this.jobStore = Database.getInstance(this.getContext());

				this.account = account;
				this.settings = new AccountHelper(getContext());
				// Only the presence of the key counts, not its value.
				this.fromUser = extras.containsKey("fromUser");

				// check interval
				interval = settings.getInterval(account);
				// A scheduled run, for an interval that has days configured but is not active now,
				// is skipped; user-started runs always pass this check. The next sync time is
				// computed from now shifted back by the interval length, and withError=false makes
				// setSyncStateAt set delayUntil.
				if (!fromUser && interval.hasAnyDay() && !interval.isActiveNow()) {
					setSyncStateAt(settings, account, false, false, -(interval.getInterval()));
					LOG.info("Sync not running because not starting from user and interval is not applying…");
					return;
				}


				progressBroadcaster.notifyStarted();
				forgetCTag = settings.isForgetCTag(account);

				username = settings.getUsername(account);
				password = settings.getPassword(account);

				// check current network state
				if (!checkNetwork(true)) {

					// withError=false with networkError=true sets delayUntil to the next interval
					// time. The connectivity job registered next can start the sync again once the
					// network matches.
					setSyncState(settings, account, false, true);

					JobService.requestAddForConnectivity(Syncer.class.getSimpleName(), getContext(), JobService.createWhoFromAccount(getContext(), account));

					LOG.info("Sync not running because of wrong network…");
					progressBroadcaster.notifyFailedWrongNetwork();
					return;
				}


				calendarInfos = settings.getCalendarInfos(account);

				// Lets code that resolves classes through the thread's context class loader find
				// the app's classes on this sync thread.
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

				LicenseController.getInstance(getContext()).requireLicense(getContext());

				// If this raises DisclaimerNotAcceptedException, it becomes the overall exception,
				// and persistErrors answers it with the disclaimer notification instead of an
				// error report.
				dataModel.checkDisclaimerAccepted();

				// With a null client, writes go through the app's ContentResolver; either way the
				// accessor is then wrapped so it is scoped to this account.
				contentWriter = provider == null ? ProviderAccessor.forResolver(getContext().getContentResolver()) : ProviderAccessor.forClient(provider);

				contentWriter = new CalendarScopedAccessor(contentWriter, account);


				calendarSession = new SyncManager(getContext(), settings, username, password);
				calendarSession.initSyncUtils(progressBroadcaster, getContext(), contentWriter);

				// pairCalendars may rewrite the account's stored calendar list when none of the
				// configured calendars exists on the server.
				List<Pair<CalendarInfo, CalDavCalendarWrapper>> pairs = pairCalendars(calendarInfos, calendarSession.listCalendars(account));

				for (Pair<CalendarInfo, CalDavCalendarWrapper> pair : pairs) {
					LOG.info("Syncing calendar: {}", pair.first.getDisplayName());
					Job job = syncCalendar(pair.first, pair.second);
					// syncCalendar returns null when recordJob could not build or save a Job;
					// those are dropped, so mergeJobs and reportCalendarErrors see only saved
					// jobs.
					if (job != null)
						jobs.add(job);
				}
			} catch (Exception e) {
				errors.setOverallException(e);
			}

			// first means "retry later", second means "finished with an error"; when first is
			// true, second is ignored below.
			Pair<Boolean, Boolean> combined = evaluateSyncResult(settings, account);

			// check current network state a second time
			boolean networkError = false;
			if (combined.first) {
				// The second network check runs only for a retry. It chooses between waiting for
				// connectivity and a plain backoff.
				networkError = !checkNetwork(false);
			}

			try {
				// A retry without a network problem gives withError=true, networkError=false,
				// which sets numIoExceptions. Every other combination sets delayUntil to the next
				// interval time.
				setSyncState(settings, account, combined.first, networkError);
			} catch (Exception e) {
				LOG.error("Summarising of sync failed.", e);
			}

			// The error report and notification are produced only when the run is final, not when
			// it will be retried.
			if (!combined.first) {
				persistErrors(account);
			}

			if (combined.first) {
				if (networkError) {
					JobService.requestAddForConnectivity(Syncer.class.getSimpleName(), getContext(), JobService.createWhoFromAccount(getContext(), account));
					progressBroadcaster.notifyFailedWrongNetwork();

					LOG.info("Sending network");
				} else {
					JobService.requestAddForBackoff(Syncer.class.getSimpleName(), getContext(), JobService.createWhoFromAccount(getContext(), account));
					progressBroadcaster.notifyFailedBackoff();

					LOG.info("Sending backoff");
				}
			} else if (combined.second) {
				// reportCalendarErrors writes a Job per calendar only if the loop produced none,
				// so the overall exception still reaches the per-schedule history.
				reportCalendarErrors(calendarInfos, jobs, errors.getOverallException(), started);
				JobService.requestRemove(Syncer.class.getSimpleName(), getContext(), JobService.createWhoFromAccount(getContext(), account));
				progressBroadcaster.notifyFailed();
			} else {
				JobService.requestRemove(Syncer.class.getSimpleName(), getContext(), JobService.createWhoFromAccount(getContext(), account));
				// mergeJobs returns null when no calendar produced a job.
				progressBroadcaster.notifyFinished(mergeJobs(jobs));
			}
		} finally {
			LOG.info("---Sync ended: {}---", account.name);
			AndroidLogger.closeWriter();
			IoUtils.close(progressBroadcaster);
		}
	}

	/**
	 * Both variants compare against STATUS.OK using the account's network type and pinning; true
	 * uses NetworkUtils.waitForStatus, false takes a single getStatus reading.
	 */
	private boolean checkNetwork(boolean withRetries) {
		return withRetries ? NetworkUtils.waitForStatus(getContext(), settings.getNetworkType(account), settings.getNetworkPinning(account), 3, 500) == NetworkUtils.STATUS.OK : NetworkUtils.getStatus(getContext(), settings.getNetworkType(account), settings.getNetworkPinning(account)) == NetworkUtils.STATUS.OK;
	}

	/**
	 * Returns without writing when calendarInfos was never read (setup failed earlier) or when any
	 * per-calendar job exists. Otherwise each calendar gets a Job with the exception and empty
	 * Success counters. Per-calendar exceptions are swallowed so one bad calendar does not stop
	 * the rest.
	 */
	private void reportCalendarErrors(List<CalendarInfo> calendarInfos, List<Job> jobs, Exception exception, long started) {
		if (calendarInfos == null || (jobs != null && !jobs.isEmpty()))
			return;
		for (CalendarInfo calendarInfo : calendarInfos) {
			try {
				Schedule schedule = CaldavHelper.getOrCreateSchedule(dataModel, jobStore, username, calendarInfo);
				Job job = recordJob(schedule, exception, started, new Success(), new Success());

				if (schedule.isStoreOverview()) {
					CountingProcessListener processListener = new CountingProcessListener();
					processListener.persistQuietly(getContext(), job);
				}
			} catch (Exception ex) {
				// don't report errors here
			}
		}
	}

	/**
	 * The start time comes from the first job and the finish time from the last, so the result
	 * follows the order in which calendars were synced. Success and failed counts of every job are
	 * added onto the new Job's own counts; an empty or null list yields null.
	 */
	private Job mergeJobs(List<Job> jobs) {
		Job combined = null;

		if (jobs != null && !jobs.isEmpty()) {
			combined = new Job();
			combined.setStartedAt(jobs.get(0).getStartedAt());
			combined.setFinishedAt(jobs.get(jobs.size() - 1).getFinishedAt());

			for (Job job : jobs) {
				combined.setSuccess(combined.getSuccess() + job.getSuccess());
				combined.setFailed(combined.getFailed() + job.getFailed());
			}
		}

		return combined;
	}

	/**
	 * If no configured calendar matches a server calendar, the server's calendars replace the
	 * account's list, are saved through updateAccount, and the re-read list is matched again.
	 * Otherwise remote calendar info is applied to the matches, and resyncCalendars runs only when
	 * that changed something.
	 */
	private List<Pair<CalendarInfo, CalDavCalendarWrapper>> pairCalendars(List<CalendarInfo> calendarInfos, List<CalDavCalendarWrapper> wrapperCalendars) {
		List<Pair<CalendarInfo, CalDavCalendarWrapper>> results = new LinkedList<>();

		if (!matchCalendars(calendarInfos, wrapperCalendars, results)) {
			LOG.warn("No matching calendar found, will synchronize with online calendars…");
			calendarInfos = CalendarInfo.fromWrappers(wrapperCalendars);

			settings.updateAccount(account, settings.getBaseUri(account), username, password, calendarInfos);

			matchCalendars(settings.getCalendarInfos(account), wrapperCalendars, results);
		} else {
			if (settings.applyRemoteCalendarInfo(results))
				settings.resyncCalendars(account, calendarInfos);
		}

		return results;
	}

	/**
	 * Clears out first, so the second call from pairCalendars does not append duplicates. Every
	 * configured calendar gets a pair even when unmatched; its null second makes syncCalendar
	 * throw CalendarDeletedOnServerSideException. Returns true when at least one calendar matched.
	 */
	private boolean matchCalendars(List<CalendarInfo> calendarInfos, List<CalDavCalendarWrapper> wrapperCalendars, List<Pair<CalendarInfo, CalDavCalendarWrapper>> out) {
		boolean foundOne = false;
		out.clear();

		for (CalendarInfo calendarInfo : calendarInfos) {
			CalDavCalendarWrapper calendar = SyncManager.findCalendar(wrapperCalendars, calendarInfo);
			out.add(new Pair<>(calendarInfo, calendar));

			foundOne |= calendar != null;
		}

		return foundOne;
	}

	/**
	 * An overall connection exception allows a retry unless NoTrustFoundCertificateException is
	 * somewhere in its cause chain. Without an overall connection exception, a retry is allowed
	 * only when per-event failures include a connection error.
	 */
	private boolean shouldRetryIo() {
		boolean retryIo = false;

		if (ExceptionToString.isConnectionException(errors.getOverallException())) {
			retryIo = true;

			if (ExceptionToString.containsCause(errors.getOverallException(), NoTrustFoundCertificateException.class)) {
				retryIo = false;
			}

		} else if (errors.hasFailures() && errors.hasConnectionError()) {
			retryIo = true;
			LOG.error("Found connection exception in event processing…");
		}

		return retryIo;
	}

	/**
	 * Example: with a retryable error and a stored retry count of 2 while the interval is active,
	 * the count becomes 3 and (true, true) is returned without reset. At a count of 4, or outside
	 * the interval, the error is reported instead. Every non-retry outcome resets the count, so it
	 * only counts consecutive retries.
	 */
	private Pair<Boolean, Boolean> evaluateSyncResult(AccountHelper accountHelper, Account account) {
		// a connection problem may allow a later retry
		boolean retryIo = shouldRetryIo();
		boolean error = false;

		if (retryIo) {

			// Retry only a few times
			if (accountHelper.getIoRetries(account) >= 4) {
				LOG.error("Too many IO retries, will show error.");
				error = true;
			} else if (interval.isActiveNow()) {
				LOG.warn("IOException occured, will try to sync later.");

				accountHelper.incrementIoRetries(account);

				return new Pair<>(true, true);
			} else {
				LOG.error("Won't io retry because not in interval.");
				error = true;
			}
		}

		if (errors.getOverallException() != null) {
			LOG.error("An error occured during synchronisation.", errors.getOverallException());
			error = true;
		}

		accountHelper.resetIoRetries(account);

		return new Pair<>(false, error);
	}

	/**
	 * True when the adapter runs with an Activity as its context; then syncCalendar skips saving
	 * the event overview and persistErrors does nothing.
	 */
	private boolean isTestRun() {
		return getContext() instanceof android.app.Activity;
	}

	/**
	 * The order of steps is: schedule lookup, server-side existence check, local calendar, lock,
	 * CTag comparison, import, CTag update, export, stale deletion. Exceptions are caught here, so
	 * one calendar's failure does not stop the loop in onPerformSync.
	 */
	private Job syncCalendar(CalendarInfo calendarInfo, CalDavCalendarWrapper onlineCalendarWrapper) {
		calendarSession.shutdown();

		Locker locker = null;
		long started = System.currentTimeMillis();
		Job job = null;

		Schedule schedule = null;
		try {
			progressBroadcaster.startChapter(calendarInfo.getFullUri());

			schedule = CaldavHelper.getOrCreateSchedule(dataModel, jobStore, username, calendarInfo);

			calendarSession.getExportSyncUtils().setStoreOverview(schedule.isStoreOverview());
			calendarSession.getImportSyncUtils().setStoreOverview(schedule.isStoreOverview());

			// Thrown after the schedule exists, so the catch below can still record a failed Job
			// against it.
			if (onlineCalendarWrapper == null) {
				throw new CalendarDeletedOnServerSideException();
			}

			AndroidCalendar androidCalendar = CaldavHelper.getOrCreateCalendar(getContext(), account, calendarInfo);

			// The lock is held for the import and export and released in finally on every path.
			locker = LockerHelper.lockWithReporter("CALDAV", getContext(), androidCalendar, progressBroadcaster);

			progressBroadcaster.notifyProgress(R.string.syncer_progress_loading_ctags);

			boolean hasRemainingEvents = hasRemoteChanges(androidCalendar, onlineCalendarWrapper.getCalendar());
			boolean requestFailed = false;

			if (hasRemainingEvents) {

				calendarSession.getImportSyncUtils().syncCalendar(onlineCalendarWrapper.getCalendar(), androidCalendar, 25);

				errors.setImportListener(calendarInfo, calendarSession.getImportSyncUtils().getCollectingListener());
				// A single FAILED or QUITE_FAILED import result blocks both the CTag update and
				// the export below.
				requestFailed = hasFailures(calendarSession.getImportSyncUtils().getCollectingListener().getSuccess());

				// change ctag if all events were processed until now
				if (!requestFailed) {
					// Keeping the old CTag after a failed import makes hasRemoteChanges report
					// changes again on the next run.
					updateCTag(onlineCalendarWrapper.getCalendar(), androidCalendar);
				}

			} else {
				LOG.info("No remote changes found.");
			}

			// Export also runs when import was skipped because the CTags matched;
			// hasRemainingEvents tells it whether an import happened.
			if (!requestFailed) {
				calendarSession.getExportSyncUtils().exportLocalChanges(hasRemainingEvents, androidCalendar, onlineCalendarWrapper.getCalendar());
				errors.setExportListener(calendarInfo, calendarSession.getExportSyncUtils().getCollectingListener());

				if (!hasFailures(calendarSession.getExportSyncUtils().getCollectingListener().getSuccess()) && hasRemainingEvents) {
					// Only runs after an import in this pass and a fully successful export.
					deleteStaleEvents(schedule, androidCalendar);
				}

				logServerReport("export", calendarSession.getExportSyncUtils().getCollectingListener());
			} else {
				LOG.error("Import had some errors, won't export events to server.");
			}

			logServerReport("import", calendarSession.getImportSyncUtils().getCollectingListener());

			job = createJob(schedule, null, started);
		} catch (Exception caught) {
			// If schedule is still null here, recordJob's call on it throws inside its own try and
			// it returns null, so no job is added for this calendar.
			errors.setCollectorException(calendarInfo, caught);
			LOG.error("Syncing failed. ", caught);

			job = createJob(schedule, caught, started);
		} finally {
			if (locker != null)
				locker.unlock();

			// Export and import listeners are tagged TO_SERVER and FROM_SERVER before merging, so
			// the saved overview keeps the direction of each event. It is saved only when at least
			// one event was recorded.
			if (schedule != null && schedule.isStoreOverview() && !isTestRun()) {
				CountingProcessListener processListener = new CountingProcessListener();
				calendarSession.getExportSyncUtils().getCollectingListener().applyDirection(StatusObject.DIRECTION.TO_SERVER);
				processListener.mergeFrom(calendarSession.getExportSyncUtils().getCollectingListener());

				calendarSession.getImportSyncUtils().getCollectingListener().applyDirection(StatusObject.DIRECTION.FROM_SERVER);
				processListener.mergeFrom(calendarSession.getImportSyncUtils().getCollectingListener());

				if (processListener.getEvents() != null && !processListener.getEvents().isEmpty()) {
					processListener.persistQuietly(getContext(), job);
				}
			}
		}

		// Runs after both the success and the failure path, because the catch above does not
		// rethrow.
		calendarSession.getExportSyncUtils().stopCollecting();
		calendarSession.getImportSyncUtils().stopCollecting();

		// The chapter fails on a missing job, any failed count, or a stored exception.
		if (job == null || job.getFailed() > 0 || job.getExceptionString() != null) {
			progressBroadcaster.failChapter();
		} else {
			progressBroadcaster.finishChapter();
		}

		return job;
	}

	private void logServerReport(String serverTarget, CountingProcessListener processListener) {
		Success success = processListener.getSuccess();

		if (success.hasProcessedEvents()) {
			LOG.info("Server {} finished: {}", serverTarget, success.describe());
		}
	}

	/**
	 * Reads the Success totals currently held by the session's import and export listeners, so it
	 * must run before stopCollecting.
	 */
	private Job createJob(Schedule currentSchedule, Exception exception, long started) {
		return recordJob(currentSchedule, exception, started, calendarSession.getImportSyncUtils().getCollectingListener().getSuccess(), calendarSession.getExportSyncUtils().getCollectingListener().getSuccess());
	}

	/**
	 * Example: export 2 succeeded/1 failed and import 5/0 give success 7 and failed 1. Both
	 * Success objects get overallCount = -1 before their summaries are built, which changes the
	 * caller's objects. An empty summary is shown as the "none" string. Any exception, including a
	 * null schedule, returns null instead of a Job.
	 */
	private Job recordJob(Schedule currentSchedule, Exception exception, long started, Success importSuccess, Success exportSuccess) {
		Job job = null;

		try {
			job = new Job();

			job.setScheduleId(currentSchedule.getId());

			if (exception != null) {
				job.setException(getContext(), exception);
			}

			job.setSuccess(exportSuccess.getSuccessCount() + importSuccess.getSuccessCount());
			job.setFailed(exportSuccess.getFailedCount() + importSuccess.getFailedCount());

			job.setStartedAt(started);
			job.setFinishedAt(System.currentTimeMillis());

			exportSuccess.overallCount = -1;
			String noneString = getContext().getString(R.string.syncer_none);
			String exportSummary = EventModelFactory.buildSummary(exportSuccess, getContext());
			if (TextUtils.isEmpty(exportSummary))
				exportSummary = noneString;

			importSuccess.overallCount = -1;
			String importSummary = EventModelFactory.buildSummary(importSuccess, getContext());
			if (TextUtils.isEmpty(importSummary))
				importSummary = noneString;

			job.setReport(getContext().getString(R.string.syncer_report, exportSummary, importSummary));

			jobStore.saveJob(job);
		} catch (Exception ex) {
			LOG.error("Saving job failed.", ex);
			job = null;
		}

		return job;
	}

	private void setSyncState(AccountHelper accountHelper, Account account, boolean withError, boolean networkError) {
		setSyncStateAt(accountHelper, account, withError, networkError, 0);
	}

	/**
	 * Without an AccountHelper the next time is now plus 2 hours (7,200,000 ms); otherwise it
	 * comes from the interval, starting at now plus offset. delayUntil is in seconds, hence the
	 * division by 1000. The error branch sets numIoExceptions, which SyncResult treats as a soft
	 * error.
	 */
	private void setSyncStateAt(AccountHelper accountHelper, Account account, boolean withError, boolean networkError, long offset) {
		long nextTime = accountHelper == null ? System.currentTimeMillis() + 2 * 60 * 60 * 1000 : accountHelper.getInterval(account).nextSyncTime(System.currentTimeMillis() + offset);

		if (!withError || networkError) {
			syncResult.delayUntil = nextTime / 1000;
			syncResult.moreRecordsToGet = false;
			syncResult.stats.numInserts = 10;
			syncResult.stats.numUpdates = 10;
		} else {
			syncResult.stats.numIoExceptions = 1;
		}
	}

	/**
	 * QUITE_FAILED counts as a failure here, just like FAILED.
	 */
	private boolean hasFailures(Success success) {
		return success.getCountByState(ProcessListener.STATE.FAILED) > 0 || success.getCountByState(ProcessListener.STATE.QUITE_FAILED) > 0;
	}

	private void updateCTag(CalDavCalendar onlineCalendar, AndroidCalendar androidCalendar) {
		// An empty server CTag leaves the stored CTag and sync token as they are; hasRemoteChanges
		// treats an empty server CTag as changed anyway.
		if (!TextUtils.isEmpty(onlineCalendar.getcTag())) {

			ContentValues cTagUpdate = new ContentValues();
			cTagUpdate.put(AndroidCalendar.CTAG_COLUMN, onlineCalendar.getcTag());
			cTagUpdate.put(AndroidCalendar.SYNC_TOKEN_COLUMN, onlineCalendar.getSyncToken());

			contentWriter.update(AndroidCalendar.CONTENT_URI, cTagUpdate, AndroidCalendar.ID_COLUMN + " = ?", new String[]{androidCalendar.getIdString()});
			LOG.info("Calendar {}'s CTAG changed to: {}, sync token changed to: {}", androidCalendar.getDisplayName(), onlineCalendar.getcTag(), onlineCalendar.getSyncToken());

		}

	}

	private void deleteStaleEvents(Schedule currentSchedule, AndroidCalendar calendarToSync) {
		// Selects this calendar's events whose SYNC_DATA3 column holds "delete".
		QueryBuilder.Request sdQuery = new QueryBuilder(EventColumns.CONTENT_URI)
				.whereAlso(EventColumns.SYNC_DATA3, "delete").andWhere(EventColumns.CALENDAR_ID, calendarToSync.getId()).build();

		List<ContentValues> deletedSchedules = new ArrayList<>();

		// Rows are read before deletion only when the overview is stored, because they are needed
		// to report each event individually.
		if (currentSchedule.isStoreOverview()) {
			deletedSchedules = CursorTool.queryAllValues(contentWriter, sdQuery);
		}

		int deleted = sdQuery.delete(contentWriter);
		if (deleted > 0)
			LOG.debug("{} events deleted locally because not existant on server.", deleted);

		for (ContentValues contentValues : deletedSchedules) {
			long id = contentValues.getAsLong(EventColumns.ID);

			calendarSession.getImportSyncUtils().getCollectingListener().onEventChanged(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, id, null, contentValues, 1, null);
			calendarSession.getImportSyncUtils().getListener().onEventChanged(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, id, null, contentValues, 1, null);
		}

		// Example: overview on, 2 rows read, 3 deleted: two single reports plus one report with
		// count 1 and id 0. With overview off and 3 deleted, only one report with count 3 is sent.
		if (deletedSchedules.size() < deleted) {
			calendarSession.getImportSyncUtils().getCollectingListener().onEventChanged(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, 0, null, null, deleted - deletedSchedules.size(), null);
			calendarSession.getImportSyncUtils().getListener().onEventChanged(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, 0, null, null, deleted - deletedSchedules.size(), null);
		}
	}

	/**
	 * Both the disclaimer and the untrusted-certificate cases show their own notification and
	 * return early. If the certificate notification fails, it falls through to the normal report.
	 * All notifications share the id account.name.hashCode(), so a clean run cancels an earlier
	 * error notification.
	 */
	private void persistErrors(Account account) {
		if (isTestRun()) {
			LOG.debug("Skipping error collection due to testing…");
			return;
		}

		ObjectOutputStream objectOutputStream = null;
		try {
			FileContentProvider.prepareDirectory(getContext());

			if (errors.getOverallException() != null) {
				if (errors.getOverallException() instanceof DisclaimerNotAcceptedException) {
					LOG.warn("Syncer, disclaimer notification.");

					NotificationHelper.showDisclaimerNotification(getContext());

					return;
				} else if (ExceptionToString.isUntrustedCertificateException(errors.getOverallException())) {
					LOG.warn("Syncer, untrusted certificate.");
					try {
						Who who = JobService.createWhoFromAccount(getContext(), account);
						String baseUri = settings.getBaseUri(account);

						NotificationHelper.showCertNotification(getContext(), who, baseUri, account.name.hashCode(),
								getContext().getResources().getString(R.string.syncer_notification_title)
						);

						return;
					} catch (Exception ex) {
						LOG.error("Syncer, untrusted certificate screen could not be opened.", ex);
					}
				}
			}

			if (!errors.hasFailures()) {
				NotificationHelper.cancelNotification(getContext(), account.name.hashCode());
			} else {
				// The cache file is named after the same hash, so each account's latest report
				// overwrites its previous one.
				Pair<File, Uri> file = FileContentProvider.createCacheFile(getContext(), "" + account.name.hashCode());
				objectOutputStream = new ObjectOutputStream(new FileOutputStream(file.first));

				// Called on the collector before it is serialized into the report file.
				errors.attachContext(getContext());

				objectOutputStream.writeObject(errors);
				objectOutputStream.flush();

				Intent reportIntent = new Intent(getContext(), AppConstants.syncReportClass);
				reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				reportIntent.putExtras(SyncerReportActivity.createDataBundle(account.name, file.second));

				Intent resyncIntent = new Intent(getContext(), AppConstants.syncReportClass);
				resyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resyncIntent.putExtras(SyncerReportActivity.createSyncAgainBundle(account.name));

				NotificationHelper.showSyncNotification(getContext(), account.name.hashCode(),
						getContext().getResources().getString(R.string.syncer_notification_title),
						getContext().getResources().getString(R.string.syncer_notification_message, account.name),
						reportIntent, resyncIntent
				);
			}
		} catch (Exception caught) {
			// When the report file cannot be written, the notification carries the exception
			// itself in the intent, not a file Uri.
			LOG.error("Persisting error collector failed.", caught);

			Intent reportIntent = new Intent(getContext(), AppConstants.syncReportClass);
			reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			reportIntent.putExtras(SyncerReportActivity.createExceptionBundle(account.name, new SerializableException(caught, getContext())));

			Intent resyncIntent = new Intent(getContext(), AppConstants.syncReportClass);
			resyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resyncIntent.putExtras(SyncerReportActivity.createSyncAgainBundle(account.name));

			NotificationHelper.showSyncNotification(getContext(), account.name.hashCode(),
					getContext().getResources().getString(R.string.syncer_notification_title),
					getContext().getResources().getString(R.string.syncer_notification_message, account.name),
					reportIntent, resyncIntent
			);
		} finally {
			IoUtils.close(objectOutputStream);
		}
	}

	/**
	 * Example: local CTag "a", remote CTag "a" and forgetCTag false give false, so the import is
	 * skipped. An empty remote CTag or differing values give true.
	 */
	private boolean hasRemoteChanges(AndroidCalendar androidCalendar, CalDavCalendar onlineCalendar) {
		LOG.info("CTag local: [{}], remote: [{}], forgetCTag: [{}]", androidCalendar.getCtag(), onlineCalendar.getcTag(), forgetCTag);
		return TextUtils.isEmpty(onlineCalendar.getcTag()) || forgetCTag || !(TextUtils.equals(onlineCalendar.getcTag(), androidCalendar.getCtag()));
	}
}
