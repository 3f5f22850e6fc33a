/*
 * Base class for tasks that turn a processor's progress into loading text. Every event, alarm,
 * attendee and time-zone callback rebuilds the message from processListener's Success with no
 * status, while onStatus passes its status string along. onProgress must install the counting
 * listener before any callbacks arrive, because runTask reads it without a null check.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentValues;
import android.support.v4.app.Fragment;

import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;

public abstract class ProcessTask2<PARAM, RESULT> extends LoadingTask<PARAM, RESULT> implements ProcessTask<PARAM, RESULT>,
		InsertProcessor.TimeZoneListener {

	/**
	 * Set by onProgress or by subclasses, and read by every progress callback.
	 */
	protected CountingProcessListener processListener;

	public ProcessTask2(
			Fragment c,
			LoadingPanel loadingPane) {
		super(c, loadingPane);
		// This calls an overridable method from the constructor, so overrides run before subclass
		// fields are initialized and should return a constant, as PurgeTask's does.
		includeDetails = dismissProgressDialog();
	}

	private final boolean	includeDetails;

	@Override
	public void notifyDone() {
	}

	@Override
	public void onTimeZoneChanged(
			VEvent event,
			TimeZone oldValue,
			TimeZone newValue) {
		runDefault();
	}

	@Override
	public void onEvent(
			ProcessListener.OPERATION operation,
			ProcessListener.STATE progress,
			String eventId,
			String summary,
			int position,
			Exception e) {

		runDefault();
	}

	@Override
	public void onEventChanged(
			ProcessListener.OPERATION operation,
			ProcessListener.STATE progress,
			long calendarId,
			VEvent event,
			ContentValues eventValues,
			int position,
			Exception e) {
		runDefault();
	}

	@Override
	public void onAlarm(
			ProcessListener.OPERATION operation,
			ProcessListener.STATE progress,
			long eventId,
			VAlarm alarm,
			ContentValues alarmValue,
			int position,
			Exception e) {
		runDefault();
	}

	@Override
	public void onAttendee(
			ProcessListener.OPERATION operation,
			ProcessListener.STATE progress,
			long eventId,
			Attendee attendee,
			ContentValues attendeeValue,
			int position,
			Exception e) {
		runDefault();
	}

	@Override
	public void onStatus(
			String status,
			boolean usePool,
			boolean forceInsertIntoDb) {

		runTask(status);
	}

	private void runDefault() {
		runTask(null);
	}

	/**
	 * Shows the current result of the process listener, with the given status, as loading text.
	 */
	private void runTask(
			String status) {
		// includeDetails comes from dismissProgressDialog, which returns false here unless a
		// subclass overrides it.
		setLoadingText2(EventModelFactory
				.buildProgressMessage(
				processListener.getSuccess(),
				getContext2(),
				status,
				includeDetails));
	}

	protected boolean dismissProgressDialog() {
		return false;
	}

	@Override
	public void onProgress(
			CountingProcessListener processListener) {
		// Registering this task on the listener routes the listener's callbacks into the methods
		// above.
		this.processListener = processListener;
		this.processListener.setListener(this);
	}

	public CountingProcessListener getProcessListener() {
		return processListener;
	}
}
