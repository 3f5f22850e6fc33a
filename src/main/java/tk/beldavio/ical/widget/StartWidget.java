/*
 * Widget provider that shows the sync state of the schedule or account each widget is bound to,
 * and starts a sync when asked. onReceive sends actions starting with "tk.beldavio" to its own
 * handlers: a full status refresh, a sync start, or tagged progress signals for one schedule or
 * account. All other actions go to the platform dispatch, which calls onUpdate, onDeleted and
 * onAppWidgetOptionsChanged. Each path ends in renderWidget, which builds HTML status text and
 * pushes it through WidgetViewBuilder. The updateFailed field, reset per broadcast, decides
 * whether onReceive closes the log writer afterwards.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.broadcasting.ReceiverMatchers;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.broadcasting.TaggedSignalReceiver;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.BootTool;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.premium.R;

public class StartWidget extends AppWidgetProvider
{
	private static final Logger  LOG          = LoggerFactory.getLogger("tk.beldavio.ical.widget.StartWidget");
	/**
	 * Set by any failure or by lifecycle steps that want the log flushed; read at the end of
	 * onReceive.
	 */
	private              boolean updateFailed = false;

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// Reset first because the field lives on the instance and must reflect only this
		// broadcast.
		updateFailed = false;
		if (intent != null && intent.getAction() != null && intent.getAction()
				.startsWith("tk.beldavio"))
		{
			try
			{
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				Preferences model = Preferences.getInstance(context);

				LOG.debug("Got action: {}", intent.getAction());

				switch (intent.getAction())
				{
					case "tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE":
					{
						// Refreshes every widget, then starts a sync only if the intent names a
						// widget id; without one startSync does nothing.
						updateAllWidgets(context, intent, appWidgetManager);
						startSync(model, context, appWidgetManager, intent.getIntExtra("startWidgetwidgetId", AppWidgetManager.INVALID_APPWIDGET_ID), intent.getLongExtra("timeStamp", 0L));
						break;
					}
					case "tk.beldavio.icalimportexport.WIDGET_START":
					{
						startSync(model, context, appWidgetManager, intent.getIntExtra("startWidgetwidgetId", AppWidgetManager.INVALID_APPWIDGET_ID), intent.getLongExtra("timeStamp", 0L));
						break;
					}
					default:
					{
						TaggedSignalReceiver receiver = ReceiverMatchers.matchAll();
						if (!receiver.handle(intent))
						{
							break;
						}

						// Tag "P" carries a schedule id (Long) and "S" an account name. These are
						// the same tags updateAllWidgets builds with tagForP and tagForS. Other
						// keys and unhandled intents leave the widgets untouched.
						if (TextUtils.equals(receiver.getKey(), "P"))
						{
							LOG.debug("Got update for schedule id: {}", receiver.getValue());
							renderWidget(context, WidgetInfo.loadByScheduleId(model, (Long) receiver.getValue()), appWidgetManager, receiver.getSignal(intent), receiver.getJob(intent), receiver
									.getProgressMessage(intent), receiver.getProgress(intent), false);
						}
						else if (TextUtils.equals(receiver.getKey(), "S"))
						{
							LOG.debug("Got update for account: {}", receiver.getValue());
							renderWidget(context, WidgetInfo.loadByAccountName(model, (String) receiver.getValue()), appWidgetManager, receiver.getSignal(intent), receiver.getJob(
									intent), receiver.getProgressMessage(intent), receiver.getProgress(intent), false);
						}
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception in the app's own actions marks the broadcast failed so the log
				// writer is closed below.
				updateFailed = true;
				LOG.error("Receiving broadcast for widget: {}", e);
			}
		}
		else
		{
			super.onReceive(context, intent);
		}


		if (updateFailed || LOG.isDebugEnabled())
		{
			AndroidLogger.closeWriter();
		}
	}

	/**
	 * For each placed widget, the status comes from a signal in the intent tagged for its account
	 * or schedule. Without one the state is read from the database, which is opened lazily once
	 * per call. A widget with no stored info is drawn as invalid, using a blank info that carries
	 * only its id.
	 */
	private void updateAllWidgets(final Context context, final Intent intent, final AppWidgetManager appWidgetManager)
	{
		final Preferences model = Preferences.getInstance(context);
		final AccountHelper accountHelper = new AccountHelper(context);

		TaggedSignalReceiver receiver = ReceiverMatchers.matchAll();

		Database db = null;

		for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, StartWidget.class)))
		{
			SIGNAL status = null;
			Job recentJob = null;
			final WidgetInfo widgetInfo = WidgetInfo.loadById(model, widgetId);
			if (widgetInfo != null)
			{
				if (!TextUtils.isEmpty(widgetInfo.getAccountName()))
				{
					status = receiver.getSignalExtra(intent, SignalBroadcaster.tagForS(widgetInfo.getAccountName()));

					if (status == null)
					{
						LOG.debug("Retrieving job info for {} from database\u2026", widgetInfo.getAccountName());
						// no info from jobService, assume finished
						if (db == null)
						{
							db = Database.getInstance(context);
						}

						// A vanished account is shown as nonexistent; otherwise its most telling
						// recent job is shown as finished.
						final Account account = findAccount(context, widgetInfo.getAccountName());

						if (account == null)
						{
							status = SIGNAL.FAILED_NON_EXISTANT;
						}
						else
						{
							recentJob = findJobForAccount(account, accountHelper, db);
							status = SIGNAL.FINISHED;
						}
					}
					else
					{
						LOG.debug("SIGNAL found in jobservice for: {}\u2026", widgetInfo.getAccountName());
					}
				}
				else
				{
					status = receiver.getSignalExtra(intent, SignalBroadcaster.tagForP(widgetInfo.getScheduleId()));
					if (status == null)
					{
						LOG.debug("Retrieving job info for {} from database\u2026", widgetInfo.getScheduleId());
						// no info from jobService, assume finished
						if (db == null)
						{
							db = Database.getInstance(context);
						}
						// Get last job if exists
						recentJob = db.getLastJob(widgetInfo.getScheduleId());

						// With no job yet, a loadable schedule shows "not started", while a
						// missing schedule or a load error marks the widget invalid.
						if (recentJob == null)
						{
							// if the schedule got deleted make sure we indicate that to the widget user
							Schedule schedule;
							try
							{
								schedule = db.loadSchedule(widgetInfo.getScheduleId(), false);
								if (schedule == null)
								{
									status = SIGNAL.FAILED_NON_EXISTANT;
								}
								else
								{
									status = SIGNAL.FINISHED;
								}
							}
							catch (Exception e)
							{
								status = SIGNAL.FAILED_NON_EXISTANT;
							}
						}
						else
						{
							status = SIGNAL.FINISHED;
						}
					}
					else
					{
						LOG.debug("SIGNAL found in jobservice for: {}\u2026", widgetInfo.getScheduleId());
					}
				}
			}
			else
			{
				status = SIGNAL.FAILED_NON_EXISTANT;
			}

			WidgetInfo info;
			if (widgetInfo != null)
			{
				info = widgetInfo;
			}
			else
			{
				info = new WidgetInfo();
				info.setWidgetId(widgetId);
			}
			LOG.debug("Updating: {}/{}/{}", new Object[]{widgetId, status, info});
			renderWidget(context, info, appWidgetManager, status, recentJob, null, null, false);
		}
	}

	/**
	 * Only a widget id that has stored info starts a sync; an unknown id is redrawn as invalid.
	 */
	private void startSync(Preferences model, Context context, AppWidgetManager appWidgetManager, int widgetId, long timeStamp)
	{
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			WidgetInfo widget = WidgetInfo.loadById(model, widgetId);

			if (widget == null)
			{
				WidgetInfo widgetInfo = new WidgetInfo();
				widgetInfo.setWidgetId(widgetId);
				renderWidget(context, widgetInfo, appWidgetManager, SIGNAL.FAILED_NON_EXISTANT, null, null, null, false);
			}
			else
			{
				LOG.debug("Starting sync for widget id: {}, real id: {}", widget.getWidgetId(), widgetId);

				// only start when no time stamp is given or it is older than five seconds
				if (timeStamp == 0L || System.currentTimeMillis() - timeStamp > 5000)
				{
					// Account widgets start a CALDAV job by account name; schedule widgets start
					// their schedule's type and id.
					JobService.forceStart("Widget", context, widget.hasAccountName() ? new Who(Schedule.TYPE.CALDAV, 0, widget.getAccountName(), 0, 0, null, null) : new Who(widget
							.getType(), widget.getScheduleId(), null, 0L, 0, null, null), true);

					// pending=true hides the progress bar and shows the "running" text until real
					// signals arrive.
					renderWidget(context, widget, appWidgetManager, SIGNAL.STARTED, null, null, null, true);
				}
			}
		}
	}

	/**
	 * Searches only accounts of the type AppConstants.packagePrefix, by exact name; returns null
	 * when none matches.
	 */
	private Account findAccount(final Context context, final String accountName)
	{
		Account account = null;
		final AccountManager accountManager = AccountManager.get(context);

		for (Account account1 : accountManager.getAccountsByType(AppConstants.packagePrefix))
		{
			if (TextUtils.equals(account1.name, accountName))
			{
				account = account1;
				break;
			}
		}

		return account;
	}

	/**
	 * A null widgetInfo, such as a signal for a schedule no widget uses, draws nothing. percent
	 * and success are only used for PROGRESS.
	 */
	private void renderWidget(Context context, WidgetInfo widgetInfo, AppWidgetManager appWidgetManager, SIGNAL status, Job recentJob, String percent, Success success, boolean
pending)
	{
		if (widgetInfo != null)
		{
			LOG.debug("Updateing widget: {}", status);

			WidgetViewBuilder widgetViewBuilder = new WidgetViewBuilder(context, widgetInfo, appWidgetManager, pending);

			widgetViewBuilder.setTitle(widgetInfo.getTitle());

			// Progress and the start button swap places; a pending render always shows the start
			// button.
			final boolean showProgress = !pending && status != null && status.isRunning();

			widgetViewBuilder.setProgressVisibility(showProgress ? View.VISIBLE : View.INVISIBLE)
					.setStartVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);

			StringBuilder appender = new StringBuilder();

			if (status != null)
				switch (status)
				{
					// Failure signals show the job time and a label, red for a plain failure and
					// yellow for network or backoff failures.
					case FAILED:
					case FAILED_WRONG_NETWORK:
					case FAILED_BACKOFF:
						appender.append(formatJobTime(recentJob))
								.append(buildStatusLink(context, status.getTextRes(), status == SIGNAL.FAILED ?
										R.color.status_red : R.color.status_yellow));
						break;
					case FINISHED:
						if (recentJob != null)
						{
							final Job.STATUS recentJobStatus = recentJob.getStatus();
							// Job statuses other than these three leave the text empty.
							if (recentJobStatus == Job.STATUS.FAILED)
								appender.append(formatJobTime(recentJob))
										.append(buildStatusLink(context, R.string.widget_error, recentJob
												.getStatusColorRes()));
							else if (recentJobStatus == Job.STATUS.SOME_ERRORS)
								appender.append(formatJobTime(recentJob))
										.append(buildStatusLink(context, R.string.widget_error_partialy, recentJob
												.getStatusColorRes()));
							else if (recentJobStatus == Job.STATUS.SUCCESS)
								appender.append(formatJobTime(recentJob))
										.append(buildStatusLink(context, R.string.widget_start_success, recentJob
												.getStatusColorRes()));
						}
						else
						{
							appender.append(formatJobTime(null))
									.append(buildStatusLink(context, R.string.widget_start_not_started, R.color.status_yellow));
						}
						break;
					case PROGRESS:
						appender.append("<b>").append(context.getString(status.getTextRes()))
								.append("</b>");
						if (percent != null || success != null)
						{
							appender.append("<br>");
						}
						if (percent != null)
						{
							appender.append(percent);
						}
						if (success != null)
						{
							if (percent != null)
							{
								appender.append(" ");
							}
							// Processed plus deleted over total: 8 processed, 2 deleted and 20
							// overall give "10/20".
							appender.append(success.overallEventsProcessed + success.overallEventsProcessedDeleted)
									.append("/")
									.append(success.overallCount);
						}
						break;
					case FAILED_NON_EXISTANT:
						// No time precedes this label, so the leading "<br>" from buildStatusLink
						// is cut off by skipping its four characters.
						appender.append(buildStatusLink(context, R.string.widget_invalid_message, R.color.status_red)
								.substring(4));
						break;
					default:
						appender.append("<b>");
						if (pending)
						{
							appender.append(context.getString(R.string.widget_start_running));
						}
						else
						{
							appender.append(context.getString(status.getTextRes()));
						}
						appender.append("</b>");
						break;
				}


			// The configure button replaces the action buttons only when there is no status or the
			// target no longer exists.
			if (status != null && status != SIGNAL.FAILED_NON_EXISTANT)
			{
				widgetViewBuilder.setConfigureVisibility(View.GONE)
						.setButtonContainerVisibility(View.VISIBLE);
			}
			else
			{
				widgetViewBuilder.setConfigureVisibility(View.VISIBLE)
						.setButtonContainerVisibility(View.GONE);
			}

			widgetViewBuilder.setText(HtmlConverter.fromHtml(appender.toString()));

			try
			{
				LOG.debug("Updateing widgets view: {}", widgetInfo.getWidgetId());
				widgetViewBuilder.update();
			}
			catch (Exception e)
			{
				updateFailed = true;
				LOG.error("Widget updating failed…", e);
			}
		}

	}

	/**
	 * Wraps a string resource in bold colored HTML, preceded by a line break so it follows the
	 * time. The color is the full ARGB int in hex, so opaque red gives "ffff0000".
	 */
	private String buildStatusLink(final Context context, final int status, final int colorRes)
	{
		final String hexColor = Integer.toHexString(ContextCompat.getColor(context, colorRes));

		return "<br><b><font color='#" + hexColor + "'>" + context.getString(status) + "</font></b>";
	}

	/**
	 * Uses the job's finish time in milliseconds, or the current time when there is no job; opens
	 * a bold tag that the following text shares.
	 */
	private String formatJobTime(final Job recentJob)
	{
		final Date d = recentJob != null ? new Date(recentJob.getFinishedAt()) : new Date();
		return "<b>" + AppConstants.dateTimeFormat.format(d);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		final Preferences model = Preferences.getInstance(context);

		BootTool.TYPE bootType = BootTool.determineBootType(context, true, true);

		// When boot handling has not run, it is requested, and the flag is set so onReceive closes
		// the log writer after this dispatch.
		if (bootType != BootTool.TYPE.BOOT_CALLED)
		{

			JobService.requestBoot(context, "StartWidget-" + bootType);

			updateFailed = true;
		}

		for (int widgetId : appWidgetIds)
		{
			WidgetInfo widgetInfo = WidgetInfo.loadById(model, widgetId);

			// an onUpdate resets stuck widgets
			if (widgetInfo != null)
			{
				try
				{
					// Resets each known widget to the initializing text with progress hidden;
					// drawing errors are ignored so the other widgets still update.
					new WidgetViewBuilder(context, widgetInfo, appWidgetManager, false)
							.setTitle(widgetInfo.getTitle())
							.setText(context.getString(R.string.widget_start_initialize))
							.setProgressVisibility(View.GONE)
							.update();
				}
				catch (Exception ignore)
				{
				}
			}
		}

		// ask JobService for a status update of the widgets
		JobService.launchWhoIsLeft("Widget", context, "tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE");
	}

	/**
	 * Picks one job across the account's calendars: the first found, replaced by any FAILED job,
	 * or a SUCCESS replaced by SOME_ERRORS. For SUCCESS, SOME_ERRORS, SUCCESS the result is
	 * SOME_ERRORS. Returns null when no calendar has a schedule with a job.
	 */
	private Job findJobForAccount(Account account, AccountHelper accountHelper, Database db)
	{
		Job recentJob = null;

		String accountName = accountHelper.getUsername(account);

		for (CalendarInfo calendar : accountHelper.getCalendarInfos(account))
		{
			final Schedule schedule = db.getScheduleByAccount(accountName, calendar.getFullUri());

			if (schedule != null)
			{
				final Job lastJob = db.getLastJob(schedule.getId());

				if (lastJob != null)
				{
					if (recentJob == null || lastJob.getStatus() == Job.STATUS.FAILED || (recentJob.getStatus
							() == Job.STATUS.SUCCESS && lastJob.getStatus() == Job.STATUS.SOME_ERRORS))
					{
						recentJob = lastJob;
					}
				}
			}
		}

		return recentJob;
	}

	@Override
	public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions)
	{
		// Option changes, including the one sent after configuration is saved, are handled as an
		// update of that single widget.
		onUpdate(context, appWidgetManager, new int[]{appWidgetId});
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds)
	{
		// Deletes the stored settings of each removed widget that had any, then closes the log
		// writer.
		final Preferences preferences = Preferences.getInstance(context);
		for (int widgetId : appWidgetIds)
		{
			final WidgetInfo widgetInfo = WidgetInfo.loadById(preferences, widgetId);

			if (widgetInfo != null)
			{
				updateFailed = true;
				LOG.info("Deleted appwidget: {}", widgetInfo.getTitle());
				WidgetInfo.delete(preferences, widgetInfo);
			}
		}

		super.onDeleted(context, appWidgetIds);
		AndroidLogger.closeWriter();
	}
}
