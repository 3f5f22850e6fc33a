/*
 * Accumulates processing counts in a cube indexed by the ordinals of ProcessListener TYPE,
 * OPERATION and STATE. Next to the cube it keeps totals of event callbacks, the timezone pairs
 * seen and a few flags. merge combines results from separate runs, and describe renders the
 * nonzero cells as text. The cube is sized from the enum value counts, so every ordinal of those
 * enums is a valid index.
 */
package tk.beldavio.ical.tools;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.ProcessListener.TYPE;

public class Success implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing in this class sets this total except merge. Callers assign it directly.
	 */
	public int overallCount;
	public int overallEventsProcessed;
	public int overallEventsProcessedDeleted;

	private boolean verificationFailed = false;

	private String addition;

	/**
	 * Starts at -1, while resetFileRolling stores -2, so an untouched value and a reset value stay
	 * distinct.
	 */
	private int fileRolling = -1;

	/**
	 * Holds entries of the form "from->to" as built by addTimezonePair.
	 */
	public Set<String> timezones = new HashSet<String>();

	private int[][][] progress;

	public Success() {
		int typeCount = ProcessListener.TYPE.values().length;
		int opCount = ProcessListener.OPERATION.values().length;
		int stateCount = ProcessListener.STATE.values().length;
		progress = new int[typeCount][opCount][stateCount];
	}

	/**
	 * The event totals grow by one per call, not by count. For example, addProgress(EVENT, DELETE,
	 * SUCCESS, 3) raises overallEventsProcessedDeleted by 1 and the matching cell by 3.
	 */
	public void addProgress(TYPE type, OPERATION op, STATE state, int count) {
		if (type == TYPE.EVENT) {
			if (op != OPERATION.DELETE)
				overallEventsProcessed++;
			else
				overallEventsProcessedDeleted++;
		}
		progress[type.ordinal()][op.ordinal()][state.ordinal()] += count;
	}

	public int getProgress(TYPE type, OPERATION op, STATE state) {
		return progress[type.ordinal()][op.ordinal()][state.ordinal()];
	}

	/**
	 * Yields text such as "Overall entrycount: 5, EVENT/INSERT/SUCCESS/3, Timezones[UTC->No
	 * timezone ]". Zero cells are omitted, and every timezone entry is followed by a space.
	 */
	public String describe() {
		StringBuilder s = new StringBuilder();
		s.append("Overall entrycount: " + overallCount);
		for (TYPE type : ProcessListener.TYPE.values()) {
			for (OPERATION op : ProcessListener.OPERATION.values()) {
				for (STATE state : ProcessListener.STATE.values()) {
					int count = this.progress[type.ordinal()][op.ordinal()][state.ordinal()];
					if (count > 0) {
						s.append(", " + type + "/" + op + "/" + state + "/" + count);
					}
				}
			}
		}

		if (timezones != null && timezones.size() > 0) {
			s.append(", Timezones[");
			for (String pair : timezones) {
				s.append(pair);
				s.append(" ");
			}
			s.append("]");
		}
		return s.toString();
	}

	/**
	 * Sums one state across every type and operation, so alarms and attendees are counted along
	 * with events.
	 */
	public int getCountByState(final STATE state) {
		int count = 0;
		for (final TYPE type : ProcessListener.TYPE.values()) {
			for (final OPERATION op : ProcessListener.OPERATION.values()) {
				int calcState = progress[type.ordinal()][op.ordinal()][state.ordinal()];
				count += calcState;
			}
		}
		return count;
	}

	public void addTimezonePair(TimeZone from, TimeZone to) {
		// A null zone on either side is written as "No timezone". For example, UTC to null gives
		// "UTC->No timezone".
		String pair = (from == null ? "No timezone" : from.getID()) + "->" + (to == null ? "No timezone" : to.getID());

		if (!this.timezones.contains(pair))
			this.timezones.add(pair);
	}

	public boolean hasTimezones() {
		return timezones.size() > 0;
	}

	/**
	 * Counts only successful event updates, inserts and saves. Deletions and other types are
	 * excluded, and getFailedCount follows the same rule.
	 */
	public int getSuccessCount() {
		return getProgress(TYPE.EVENT, OPERATION.UPDATE, STATE.SUCCESS) +
				getProgress(TYPE.EVENT, OPERATION.INSERT, STATE.SUCCESS) +
				getProgress(TYPE.EVENT, OPERATION.SAVE, STATE.SUCCESS);
	}

	public int getFailedCount() {
		return getProgress(TYPE.EVENT, OPERATION.UPDATE, STATE.FAILED) +
				getProgress(TYPE.EVENT, OPERATION.INSERT, STATE.FAILED) +
				getProgress(TYPE.EVENT, OPERATION.SAVE, STATE.FAILED);
	}

	/**
	 * Adds the other result's totals and cells one by one and unions the timezone sets. The
	 * verification flag, addition and fileRolling are not carried over.
	 */
	public void merge(final Success op) {
		this.timezones.addAll(op.timezones);
		this.overallCount += op.overallCount;
		this.overallEventsProcessed += op.overallEventsProcessed;
		this.overallEventsProcessedDeleted += op.overallEventsProcessedDeleted;
		for (final TYPE type : ProcessListener.TYPE.values()) {
			for (final OPERATION operation : ProcessListener.OPERATION.values()) {
				for (final STATE state : ProcessListener.STATE.values()) {
					int otherStateValue = op.progress[type.ordinal()][operation.ordinal()][state.ordinal()];
					this.progress[type.ordinal()][operation.ordinal()][state.ordinal()] += otherStateValue;
				}
			}
		}
	}

	public void markVerificationFailed() {
		this.verificationFailed = true;
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public String getAddition() {
		return addition;
	}

	public void resetFileRolling() {
		fileRolling = -2;
	}

	public void setFileRolling(int rolling) {
		fileRolling = rolling;
	}

	public int getFileRolling() {
		return fileRolling;
	}

	public boolean isVerificationFailed() {
		return verificationFailed;
	}

	/**
	 * True once any event callback has been recorded, deletions included. It counts calls, not the
	 * count argument.
	 */
	public boolean hasProcessedEvents() {
		return this.overallEventsProcessed > 0 || this.overallEventsProcessedDeleted > 0;
	}
}
