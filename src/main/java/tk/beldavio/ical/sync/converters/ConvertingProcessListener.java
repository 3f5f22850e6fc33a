/*
 * Filters and rewrites progress callbacks before they reach the counting logic of the superclass.
 * Event, alarm and attendee callbacks pass on only when no target id is set or their id matches
 * it, and their operation is first swapped through one from-to pair. configure has to run before
 * the callbacks arrive. Until then the mapping is null and the target id zero, so every callback
 * passes unchanged.
 */
package tk.beldavio.ical.sync.converters;

import android.content.ContentValues;
import android.util.Pair;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;

/**
 * {@link ProcessListener} that maps one operation to another and only counts changes for the configured id
 * (or all changes, if no id is configured).
 */
public class ConvertingProcessListener extends CountingProcessListener {

	/**
	 * Both fields are transient, so after deserialization they hold null and zero, which means no
	 * mapping and no id filter.
	 */
	private transient Pair<OPERATION, OPERATION> operationMapping;
	private transient long targetId;

	public void configure(long targetId, Pair<OPERATION, OPERATION> operationMapping) {
		this.operationMapping = operationMapping;
		this.targetId = targetId;
	}

	/**
	 * Only the first operation of the pair is replaced. For example, with the pair (INSERT,
	 * UPDATE) an INSERT is counted as UPDATE, and a DELETE stays a DELETE.
	 */
	private OPERATION mapOperation(final OPERATION operation) {
		if (operationMapping != null && operationMapping.first == operation)
			return operationMapping.second;
		else
			return operation;
	}

	@Override
	public void onEventChanged(final OPERATION operation, final STATE state, long id, final VEvent event,
			ContentValues eventValues, final int numOperations, final Exception cause) {
		// A target id of 0 lets every id through. With target 42, a callback for id 7 is dropped
		// and never counted.
		if (targetId == 0 || id == targetId)
			super.onEventChanged(mapOperation(operation), state, id, event, eventValues, numOperations, cause);
	}

	@Override
	public void onAlarm(final OPERATION operation, final STATE state, final long id, final VAlarm alarm,
			final ContentValues values, final int numOperations, final Exception cause) {
		if (targetId == 0 || id == targetId)
			super.onAlarm(mapOperation(operation), state, id, alarm, values, numOperations, cause);
	}

	@Override
	public void onAttendee(final OPERATION operation, final STATE state, final long id, final Attendee attendee,
			final ContentValues contentValues, final int numOperations, final Exception cause) {
		if (targetId == 0 || id == targetId)
			super.onAttendee(mapOperation(operation), state, id, attendee, contentValues, numOperations, cause);
	}
}
