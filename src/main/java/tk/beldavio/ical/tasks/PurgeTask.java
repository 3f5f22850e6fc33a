/*
 * Deletes events from one Android calendar while holding a cross-process "PURGE" lock. run2
 * removes all of a calendar's events through InsertProcessor and counts them in processListener,
 * and onSuccess then shows the deleted count. The static purgeEvents instead deletes a given list
 * of event IDs in one provider batch and returns its own Success. Both paths log start and finish
 * through ProcessLogger, and both use a calendar-scoped provider accessor when the calendar needs
 * one.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor._import.tag.TagHandler;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.ical.tools.interprocessexclusion.Locker;
import tk.beldavio.ical.tools.interprocessexclusion.LockerHelper;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.icalimportexport.premium.R;

public class PurgeTask extends ProcessTask2<Serializable, Void> {

	public PurgeTask(
			Fragment c,
			LoadingPanel loadingPane) {
		super(c, loadingPane);
	}

	/**
	 * The calendar is itself the task parameter, and asCalendar only casts it back.
	 */
	public static Serializable toSerializable(
			AndroidCalendar calendar) {
		return calendar;
	}

	public static AndroidCalendar asCalendar(
			Serializable param) {
		return (AndroidCalendar) param;
	}

	@Override
	protected Void doInBackground(
			Serializable params) {
		return doPurge(params);
	}

	protected Void doPurge(
			Serializable calendar) {
		return run2(getContext2(), null, calendar);
	}

	@Override
	@SneakyThrows
	public <E extends CountingProcessListener & MessageCallback> Void run2(
			Context context,
			E listener,
			Serializable calendarModel) {
		Locker l = null;
		AndroidCalendar calendar = asCalendar(calendarModel);

		// A missing calendar fails before anything is logged or locked.
		if (calendar == null)
			throw new CalendarNotFoundException();

		try {
			ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.PURGE, null, calendar);

			// Wraps the resolver in a calendar-scoped accessor only when the calendar asks for
			// scoped access.
			ProviderAccessor provider =
					(calendar.needsScopedAccess()
								? new CalendarScopedAccessor(
								ProviderAccessor.forResolver(context.getContentResolver()),
								calendar)
								: ProviderAccessor.forResolver(context.getContentResolver()));

			if (listener == null) {
				processListener = new CountingProcessListener(this);
			} else {
				listener.report(
						context.getString(R.string.deferred_purge_title, calendar.getDisplayName()),
						R.string.deferred_purge_progress);
			}

			// The lock is taken after the listener is chosen, so it receives the counting
			// listener; the finally block releases it only if it was acquired.
			l = LockerHelper.lockWithListener("PURGE", context, calendar, processListener);

			processListener.notifyDone();

			// TagHandler receives null as its first argument plus the same provider, so the
			// deletions use the scoped access chosen above.
			InsertProcessor
					.deleteCalendarEvents(
					asCalendar(calendarModel),
					provider,
					processListener,
					TagHandler
							.create(
							null,
							calendar,
							provider,
							context));

			CalendarManager.notifyChanged(context);

			ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.PURGE, null, calendar.getId(), processListener
					.getSuccess());
		} finally {
			if (l != null)
				l.unlock();
		}
		// The result is Void, so callers read the outcome from processListener.
		return null;
	}

	@SneakyThrows
	public static Success purgeEvents(
			Context context,
			AndroidCalendar calendar,
			List<Long> eventsToPurge,
			CountingProcessListener listener) {
		Success s = new Success();

		// A null or empty ID list returns an empty Success without logging, locking or touching
		// the provider.
		if (eventsToPurge != null && eventsToPurge.size() != 0) {
			Locker l = null;
			try {
				ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.PURGE, null, calendar);

				l = LockerHelper.lockWithListener("PURGE", context, calendar, listener);

				ProviderAccessor provider =
						(calendar.needsScopedAccess()
									? new CalendarScopedAccessor(
									ProviderAccessor.forResolver(context.getContentResolver()),
									calendar)
									: ProviderAccessor.forResolver(context.getContentResolver()));

				final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				// Builds one delete operation per event ID, addressed by the event content URI and
				// that ID; all of them go into a single batch.
				for (Long id : eventsToPurge) {
					QueryBuilder b = new QueryBuilder(
									EventColumns.CONTENT_URI,
									id.longValue());

					operations.add(b.build().deleteOperation());
				}

				int[] counts =
						provider.applyBatchAndCount(AndroidCalendar.PROVIDER_AUTHORITY, operations);
				CalendarManager.notifyChanged(context);

				// Counts are read by position: index 1 is the overall count, index 0 the
				// successful deletions and index 2 the failed ones. For counts {5, 6, 1},
				// overallCount is 6, with 5 successes and 1 failure.
				s.overallCount = counts[1];

				s.addProgress(
						ProcessListener.TYPE.EVENT,
						ProcessListener.OPERATION.DELETE,
						ProcessListener.STATE.SUCCESS,
						counts[0]);

				s.addProgress(
						ProcessListener.TYPE.EVENT,
						ProcessListener.OPERATION.DELETE,
						ProcessListener.STATE.FAILED,
						counts[2]);

				ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.PURGE, null, calendar.getId(), s);
			} catch (Exception e) {
				// Logs the failure with whatever Success holds so far, then rethrows;
				// @SneakyThrows lets the checked exception pass without being declared.
				ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.PURGE, null, e, s, calendar.getId());
				throw e;
			} finally {
				if (l != null)
					l.unlock();
			}
		}
		return s;
	}

	@Override
	protected void onErrorWithParam(
			Exception e,
			Serializable calendarModel) {
		ProcessLogger.logFailure(
				ProcessLogger.PROCESSTYPE.PURGE,
				null,
				e,
				processListener != null ? processListener.getSuccess() : null,
				asCalendar(calendarModel).getId());

		// Calls the parent's onError directly, because this class overrides onError with an empty
		// body.
		super.onError(e);
	}

	@Override
	protected void onSuccess(
			Void a,
			Serializable calendarModel) {
		super.onSuccess(a, calendarModel);
		// The dialog shows the number of successfully deleted events, taken from processListener's
		// Success.
		DialogFactory
				.showInfoDialog(
				getContext2().getString(
						R.string.activity_purge_result,
						Integer.valueOf(processListener.getSuccess().getProgress(
								ProcessListener.TYPE.EVENT,
								ProcessListener.OPERATION.DELETE,
								ProcessListener.STATE.SUCCESS))),
				getContext2());
	}

	@Override
	protected void onError(
			Exception e) {
	}

	@Override
	protected boolean dismissProgressDialog() {
		// Returning true makes ProcessTask2 build its progress messages with details.
		return true;
	}

	@Override
	public final Class<?> getTaskClass() {
		return PurgeTask.class;
	}
}
