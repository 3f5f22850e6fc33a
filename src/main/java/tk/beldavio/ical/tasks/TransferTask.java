package tk.beldavio.ical.tasks;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.icalimportexport.premium.R;

/**
 * A convenience task that transfers the events of one calendar to another.<br>
 * The source calendar is exported by an export task, and the exported calendar model is then imported into the
 * destination calendar by an import task.
 * 
 * @see ImportTask
 * @see ExportTask
 * 
 */
public class TransferTask extends LoadingTask<Serializable[], Serializable> implements ProcessTask<Serializable[], Serializable> {

	private static final Logger	log =
									LoggerFactory.getLogger("tk.beldavio.ical.tasks.TransferTask");

	private ImportTask importer;

	private ExportTask exporter;

	protected TransferTask(
			Fragment c,
			LoadingPanel loadingPane) {
		super(c, loadingPane);

		// The inner importer forwards confirmation to this task, follows this task's cancellation
		// and suppresses its own start notice.
		importer = new ImportTask(c, loadingPane)
		{

			@Override
			protected void onConfirm(
					BaseActivity2 activity,
					boolean invokeFromDialog) {
				TransferTask.this.onTransferProgress(activity);

			}

			@Override
			public boolean isCancelled() {
				return TransferTask.this.isCancelled();
			}

			@Override
			protected <E extends CountingProcessListener & MessageCallback> void notifyStart(
					AndroidCalendar calendar,
					Context context,
					E listener) {
				// avoid parent behaviour
			}
		};

		// The inner exporter follows this task's cancellation and suppresses its own progress
		// report.
		exporter = new ExportTask(c, loadingPane) {
			@Override
			public boolean isCancelled() {
				return TransferTask.this.isCancelled();
			}

			@Override
			protected <E extends CountingProcessListener & MessageCallback> void showExportProgress(
					AndroidCalendar calendar,
					Context context,
					E listener) {
				// Avoid delegated behaviour
			}
		};
	}

	/**
	 * Packs a list of parameters that can be processed by {@link #doInBackground(Serializable[])}.
	 * 
	 * @param sourceCalendar
	 *            the calendar to move the events from.
	 * @param destinationCalendar
	 *            the calendar to move the events to.
	 * @param reminders
	 *            the reminders that should be applied to the moved events.
	 * @param importConfig
	 *            the import configuration.
	 * @param exportConfig
	 *            the export configuration to be used for exporting the source calendar.
	 * @param additionalParams
	 *            further arguments that can be passed to this task.
	 * @return an array of packed parameters.
	 */
	public static Serializable[] packArguments(
			AndroidCalendar sourceCalendar,
			AndroidCalendar destinationCalendar,
			ArrayList<Reminder> reminders,
			ImportConfiguration importConfig,
			ExportConfiguration exportConfig,
			Serializable... additionalParams) {
		// Positions are fixed: 0 source, 1 destination, 2 reminders, 3 import config, 4 export
		// config, extras from 5.
		List<Serializable> l = Lists
				.newArrayList(new Serializable[] {
				sourceCalendar,
				destinationCalendar,
				reminders,
				importConfig,
				exportConfig });

		if (additionalParams != null && additionalParams.length > 0)
			l.addAll(Lists.newArrayList(additionalParams));

		return l.toArray(new Serializable[l.size()]);
	}

	/**
	 * Unpacks the source calendar from the given packed parameter set.
	 * 
	 * @param params
	 *            the packed parameters.
	 * @return the source calendar.
	 */
	private static AndroidCalendar unpackSourceCalendar(
			Serializable[] params) {
		return (AndroidCalendar) params[0];
	}

	/**
	 * Unpacks the destination calendar from the given packed parameter set.
	 * 
	 * @param params
	 *            the packed parameters.
	 * @return the destination calendar.
	 */
	private static AndroidCalendar unpackTargetCalendar(
			Serializable[] params) {
		return (AndroidCalendar) params[1];
	}

	/**
	 * Unpacks the set of reminders to be applied to imported events from the given packed parameter set.
	 * 
	 * @param params
	 *            the packed parameters.
	 * @return the additional reminders.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<Reminder> unpackReminders(
			Serializable[] params) {
		return (ArrayList<Reminder>) params[2];
	}

	/**
	 * Gets the import configuration used internally during the import.
	 * 
	 * @param params
	 *            the packed parameters.
	 * @return the import configuration.
	 */
	public static ImportConfiguration unpackImportConfiguration(
			Serializable[] params) {
		return (ImportConfiguration) params[3];
	}

	/**
	 * Gets the export configuration that is used for the source calendar during the export.
	 * 
	 * @param params
	 *            the packed parameters.
	 * @return the export configuration.
	 */
	public static ExportConfiguration unpackExportConfiguration(
			Serializable[] params) {
		return (ExportConfiguration) params[4];
	}

	@Override
	protected Serializable doInBackground(
			Serializable[] args) {

		ImportConfiguration importConfig = unpackImportConfiguration(args);
		AndroidCalendar sourceCalendar = unpackSourceCalendar(args);

		AndroidCalendar destinationCalendar = unpackTargetCalendar(args);
		ExportConfiguration exportConfig = unpackExportConfiguration(args);

		// Forced non-interactive so the import runs without prompting.
		if (importConfig != null)
			importConfig.setUseErrorRecovery(false);

		log.info("Transfer of calendar started\u2026");

		// The export uses no credential adapter and no extra parameters.
		Calendar c =
				exporter
						.runExport(ExportTask
								.packArguments(
								null,
								sourceCalendar,
								exportConfig,
								new Serializable[0]));

		List<Long> sourceEvents = null;

		// Source ids must be read before the listener is cleared below; reversing the order would
		// leave the list empty.
		if (exportConfig.isPurgeCalendarAfterTransfer()) {
			sourceEvents = new ArrayList<Long>();
			for (StatusObject<VEvent> event : exporter.getExportListener().getEvents()) {
				sourceEvents.add(Long.valueOf(event.getEventId()));
			}
		}

		// onProgress gives both tasks the same listener, so clearing it keeps export entries out
		// of the import results.
		exporter.getExportListener().clearEvents();
		exporter.getExportListener().resetSuccess();

		importer.setCalendar(c);
		importer.doInBackground(ImportTask
				.buildArguments(
				null,
				destinationCalendar,
				unpackReminders(args),
				importConfig,
				false));

		// Source events are purged only when every import succeeded. sourceEvents is non-null here
		// because both branches test the same flag.
		if (exportConfig.isPurgeCalendarAfterTransfer()
					&& importer.getProcessListener().getSuccess().getFailedCount() == 0) {
			Success s = PurgeTask.purgeEvents(
					getContext2(),
					sourceCalendar,
					sourceEvents,
					exporter.getExportListener());

			importer
					.getProcessListener().getSuccess()
					.setAddition(
					getContext2().getString(
							R.string.fragment_transfer_deleted_events_from_source,
							Integer.valueOf(s.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE,
									ProcessListener.STATE.SUCCESS))));
		}

		// A transfer never produces a result value.
		return null;
	}

	@Override
	public void onProgress(
			CountingProcessListener processListener) {
		// Both inner tasks receive the same listener, which the clearing between phases relies on.
		exporter.onProgress(processListener);
		importer.onProgress(processListener);
	}

	public CountingProcessListener getTransferListener() {
		return exporter.getExportListener();
	}

	/**
	 * Called when the importer confirms with the given activity.
	 * 
	 * @param activity
	 *            the calling activity.
	 */
	protected void onTransferProgress(
			BaseActivity2 activity) {

	}

	@Override
	protected void onSuccess(
			Serializable a,
			Serializable[] publishedData) {
		log.info("Transfer of calendar succeeded\u2026");
		// The outcome is shown through the importer's result handling, built from the same packed
		// parameters.
		importer.onSuccess(a,
				ImportTask.buildArguments(
				null,
				unpackTargetCalendar(publishedData),
				unpackReminders(publishedData),
				unpackImportConfiguration(publishedData),
				false));
	}

	@Override
	public <E extends CountingProcessListener & MessageCallback> Serializable run2(
			Context context,
			E params,
			Serializable[] data) {

		Serializable result = null;

		ImportConfiguration importConfig = unpackImportConfiguration(data);
		ExportConfiguration exportConfig = unpackExportConfiguration(data);
		AndroidCalendar sourceCalendar = unpackSourceCalendar(data);
		AndroidCalendar destinationCalendar = unpackTargetCalendar(data);

		if (importConfig != null)
			importConfig.setUseErrorRecovery(false);

		String txtTransfer =
				context.getString(
						R.string.deferred_transfer_title,
						sourceCalendar.getDisplayName(), destinationCalendar.getDisplayName());
		// Requires a non-null listener; the title is reported again before each phase with a
		// different progress text.
		params.report(txtTransfer, R.string.deferred_export_progress);
		Calendar c = exporter.run2(context, params,
				ExportTask.packArguments(null, sourceCalendar, exportConfig, new Serializable[0]));

		List<Long> sourceEvents = null;

		if (exportConfig.isPurgeCalendarAfterTransfer()) {
			sourceEvents = new ArrayList<Long>();
			for (StatusObject<VEvent> event : exporter.getExportListener().getEvents()) {
				sourceEvents.add(Long.valueOf(event.getEventId()));
			}
		}

		// Clears the shared listener between phases, after the source ids have been collected.
		params.clearEvents();
		params.resetSuccess();

		importer.setCalendar(c);
		params.report(txtTransfer, R.string.deferred_import_progress);
		importer.run2(
				context,
				params,
				ImportTask.buildArguments(null, destinationCalendar, unpackReminders(data), importConfig, false));

		// In this path, import errors are read from the caller's listener.
		if (exportConfig.isPurgeCalendarAfterTransfer()
					&& params.getSuccess().getFailedCount() == 0) {
			Success s = PurgeTask.purgeEvents(
					context,
					sourceCalendar,
					sourceEvents,
					params);

			importer
					.getProcessListener().getSuccess()
					.setAddition(
					context.getString(
							R.string.fragment_transfer_deleted_events_from_source,
							Integer.valueOf(s.getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE,
									ProcessListener.STATE.SUCCESS))));
		}

		return result;
	}

	@Override
	protected void onError(
			Exception e) {
		super.onError(e);
		log.info("Transfer of calendar failed\u2026");
	}

	@Override
	public final Class<?> getTaskClass() {
		return TransferTask.class;
	}
}
