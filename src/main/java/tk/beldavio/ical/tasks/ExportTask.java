/*
 * Exports one Android calendar to an iCal4j Calendar on a background task, optionally limited to
 * the calendar's deleted events. Callers pack the adapter, calendar and configuration into a
 * Serializable array. doInBackground passes that array to runExport, which calls run2 with no
 * listener. run2 builds an ExportProcessor whose created-calendar callback reaches the onExported
 * hook and whose counts go to processListener. On success, onSuccess reads that listener's Success
 * and events to fill a result dialog, whose buttons lead to onDialogDismissed, a support mail or
 * the event display screen.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.ical.tools.provider.DelegatingProviderAccessor;
import tk.beldavio.icalimportexport.premium.R;

public class ExportTask extends ProcessTask2<Serializable[], Calendar> {

	/** Creates a new instance of ExportTask */
	public ExportTask(
			Fragment c,
			LoadingPanel loadingPane) {
		super(c, loadingPane);
	}

	/**
	 * The order is fixed: adapter at index 0, calendar at 1, configuration at 2, and any extra
	 * parameters from index 3 on; the unpack methods rely on this order. For example,
	 * packArguments(a, cal, cfg, x) gives [a, cal, cfg, x], and a null or empty extra array gives
	 * exactly three entries.
	 */
	public static Serializable[] packArguments(
			CredentialInputAdapter credentialAdapter,
			AndroidCalendar calendar,
			ExportConfiguration config,
			Serializable... additionalParams) {
		List<Serializable> result = Lists.newArrayList(new Serializable[] { credentialAdapter, calendar, config });

		if (additionalParams != null && additionalParams.length > 0)
			result.addAll(Lists.newArrayList(additionalParams));

		return result.toArray(new Serializable[result.size()]);
	}

	/**
	 * Each unpack method casts by position, so an array not built by packArguments may fail with a
	 * ClassCastException, or with an index error if it is shorter than three.
	 */
	public static CredentialInputAdapter unpackAdapter(
			Serializable[] publishedData) {
		return (CredentialInputAdapter) publishedData[0];
	}

	public static AndroidCalendar unpackCalendar(
			Serializable[] publishedData) {
		return (AndroidCalendar) publishedData[1];
	}

	public static ExportConfiguration unpackConfiguration(
			Serializable[] publishedData) {
		return (ExportConfiguration) publishedData[2];
	}

	@Override
	public Calendar doInBackground(
			Serializable[] params) {
		return runExport(params);
	}

	/**
	 * Runs the exporter with the given parameter set.
	 * 
	 * @param params
	 *            the data set, with which the export should run.
	 * @return the exported calendar
	 */
	public Calendar runExport(
			Serializable[] params) {
		// A null listener makes run2 create its own CountingProcessListener instead of reporting
		// to an external one.
		return run2(getContext2(), null, params);
	}

	/**
	 * Exports the events of the calendar stored in the given parameters. The data should packed by using
	 * {@link ExportTask#packArguments(CredentialInputAdapter, AndroidCalendar, ExportConfiguration, java.io.Serializable...)}
	 * .
	 * 
	 * @param context
	 *            that is responsible for the export.
	 * @param listener
	 *            that receives progress events.
	 * @param params
	 *            a set of parameters that describe the export.
	 * @return the exported calendar.
	 */
	@Override
	@SneakyThrows
	public <E extends CountingProcessListener & MessageCallback> Calendar run2(
			Context context,
			E listener,
			Serializable[] params) {
		final AndroidCalendar calendar = unpackCalendar(params);
		final CredentialInputAdapter adapter = unpackAdapter(params);
		final ExportConfiguration config = unpackConfiguration(params);

		// When deleted-event export is on, the query selects this calendar's rows whose deleted
		// flag is 1, earliest start first, and the later branch requires a license.
		if (config.isExportDeletedEvents()) {
			cursorSource = new ExportProcessor.EventQuery() {

				@Override
				public Cursor queryEvents() {
					String selection =
							EventColumns.CALENDAR_ID + " = ? AND "
														+ EventColumns.DELETED + " = 1";
					String[] selectionParams = {
							Long.toString(calendar.getId())
														};

					// The query uses the task's own context, not the context argument of run2.
					return ExportTask.this.getContext2().getContentResolver().query(
							EventColumns.CONTENT_URI,
							null,
							selection,
							selectionParams,
							EventColumns.DTSTART + " ASC");
				}
			};
		}

		// When a listener is supplied, processListener is not replaced here and keeps whatever
		// onProgress set; only the progress title is reported.
		if (listener == null) {
			processListener = new CountingProcessListener(this);
		} else {
			showExportProgress(calendar, context, listener);
		}

		ExportProcessor processor = new ExportProcessor(
				context,
				DelegatingProviderAccessor.forResolver(context.getContentResolver()),
				calendar,
				processListener) {

			@Override
			protected void onCalendarCreated(
					Calendar calendar) {
				// Forwards each created calendar to the onExported hook, which is empty in this
				// class.
				ExportTask.this.onExported(calendar);

			}
		};

		Calendar result = null;
		if (cursorSource != null) {
			// Exporting deleted events requires a license, and the check runs before the processor
			// starts.
			LicenseController.getInstance(context).requireLicense(context);
			result =
					processor.exportCalendar(
							cursorSource,
							adapter,
							false,
							false,
							config);
		} else {

			// Without a deleted-event query, null is passed in its place; the other arguments
			// match the branch above.
			result =
					processor.exportCalendar(
							null,
							adapter,
							false,
							false,
							config);
		}

		return result;
	}

	/**
	 * Set only when the configuration asks for deleted events; it decides which exportCalendar
	 * call run2 makes.
	 */
	private ExportProcessor.EventQuery	cursorSource;

	/**
	 * Protected so that subclasses can replace or suppress the progress report.
	 */
	protected <E extends CountingProcessListener & MessageCallback> void showExportProgress(
			AndroidCalendar calendar,
			Context context,
			E listener) {
		listener.report(
				context.getString(R.string.deferred_export_title, calendar.getDisplayName()),
				R.string.deferred_export_progress);
	}

	protected void onExported(
			Calendar calendar) {
	}

	public CountingProcessListener getExportListener() {
		return processListener;
	}

	/**
	 * processListener must be non-null here, because its Success and its events feed the dialog
	 * text and the event display.
	 */
	@Override
	protected void onSuccess(
			final Calendar a,
			final Serializable[] publishedData) {
		super.onResult(a);
		final BaseActivity2 activity = (BaseActivity2) getActivity();
		Success s = processListener.getSuccess();

		final DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// The adapter comes from index 0 of the same packed data the task ran
						// with.
						onDialogDismissed(activity, unpackAdapter(publishedData));
					}
				};

		SupportEmailSender defaultOK =
				new SupportEmailSender(getActivity(),
						"Support") {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Runs the support sender's own handling first, then the same dismissal
						// path as the confirm button.
						super.onClick(dialog, which);
						listener.onClick(dialog, which);
					}
				};

		DialogInterface.OnClickListener eventListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(
					DialogInterface dialog,
					int which) {
				// The events are handed over through a static setter before the activity starts,
				// so the display screen can read them.
				EventDisplayFragment
						.setPendingStatusObjects(ExportTask.this.processListener.getEvents());
				activity.startActivity(new Intent(activity,
						EventDisplayActivity.class));
			}
		};
		DialogFactory.showExportSuccessDialog(
				EventModelFactory.buildMessage(s, activity, true),
				activity,
				defaultOK,
				listener,
				eventListener);
	}

	/**
	 * Called when the export result dialog is closed through the confirming or the support button.
	 * 
	 * @param activity
	 *            the activity that showed the dialog.
	 * @param adapter
	 *            the adapter that was used for the export.
	 */
	protected void onDialogDismissed(
			BaseActivity2 activity,
			CredentialInputAdapter adapter) {

	}

	@Override
	public void notifyDone() {
		// Replaces the parent's empty notifyDone with a time-zone initialization message.
		setLoadingTextResource(R.string.task_initialize_timezone);
	}

	@Override
	public final Class<?> getTaskClass() {
		// Final, so anonymous subclasses still report ExportTask.
		return ExportTask.class;
	}

	@Override
	public boolean isCancelled() {
		// The task counts as cancelled once its context is no longer alive.
		return !isContextAlive();
	}
}
