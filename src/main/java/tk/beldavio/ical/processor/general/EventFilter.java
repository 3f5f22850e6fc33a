/*
 * Removes VEVENT components from a calendar depending on whether they, or one of their
 * recurrences, fall inside a time window, and returns the removed events. filterEvents first marks
 * each event as affected or not and picks removal candidates according to applyFilter. A UID
 * multimap then drops candidates whose same-UID siblings are not all candidates. Progress goes to
 * the CountingProcessListener, and cancelling returns an empty list before anything is removed.
 */
package tk.beldavio.ical.processor.general;

import android.content.Context;

import com.google.common.collect.LinkedListMultimap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateRange;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.icalimportexport.premium.R;

public class EventFilter {

	private static final Logger logger = LoggerFactory
			.getLogger("tk.beldavio.ical.processor.general.EventFilter");
	
	/**
	 * Marks an open bound: an unset start becomes epoch 0 and an unset end becomes Long.MAX_VALUE
	 * when the filter period is built.
	 */
	public static long UNSET = Long.MIN_VALUE;

	private long startTime;

	private long endTime;

	public EventFilter(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Filters events and removes the filtered ones from the calendar
	 * 
	 * @param applyFilter
	 *            TRUE will keep events in the specified timerange, FALSE will
	 *            discard events in the specified timerange
	 * @param notifySkipped
	 *            reports every removed event as skipped to the listener
	 * @return the events removed from the calendar
	 */
	@SuppressWarnings("unchecked")
	public List<VEvent> filterEvents(Context context, Calendar c,
			CountingProcessListener cpl, boolean applyFilter, boolean notifySkipped) {
		ComponentList events = c.getComponents("VEVENT");
		
		if (events == null || events.isEmpty()) {
			return new ArrayList<VEvent>();
		}
		
		final DateTime startTime;
		final DateTime endTime;
		
		// Example: with both bounds UNSET the period runs from 0 to Long.MAX_VALUE, so every event
		// whose start and end can be read intersects it.
		if(this.startTime != EventFilter.UNSET){
			startTime = new DateTime(this.startTime);
		} else {
			startTime = new DateTime(0);
		}
		
		if(this.endTime != EventFilter.UNSET){
			endTime = new DateTime(this.endTime);
		} else {
			endTime = new DateTime(Long.MAX_VALUE);
		}

		Period filterPeriod = new Period(startTime,
				endTime);
		
		logger.info("Applying filter: {}, keep correctly applied events: {}",
				new Object[] { filterPeriod, applyFilter });
		
		logger.info("VEvent size: {}", events.size());
		
		
		
		final int total = events.size();
		int i = 1;
		
		final LinkedListMultimap<String, VEvent> map = LinkedListMultimap.create();
		List<VEvent> filteredEvents = new LinkedList<VEvent>();
		for (Object o : events) {
			if (o instanceof VEvent) {
				VEvent event = (VEvent) o;

				boolean affected = false;
				try {
					
					map.put(event.getUid().toString(), event);
					

					DtStart dtstart = event.getStartDate();
					// An event without DTSTART is never classified or counted in the status, so it
					// stays in the calendar.
					if (dtstart != null) {

						// Passing true lets ical4j derive the end from DURATION. If no end
						// results, the next line throws into the outer catch.
						DtEnd dtend = event.getEndDate(true);
						DateRange period = new DateRange(dtstart.getDate(),
								dtend.getDate());

						if (filterPeriod.intersects(period)) {
							// The event itself lies within the filter period
							affected = true;
						} else {
							RRule rrule = (RRule) event.getProperty("RRULE");
							RDate rdate = (RDate) event.getProperty("RDATE");

							try {
								if (rrule != null) {
									// Only the first occurrence after the filter start is checked,
									// and only by its start instant, not by its length.
									Date nextCopy = rrule.getRecur().getNextDate(
											dtstart.getDate(), new Date(startTime));
									if (nextCopy != null
											&& filterPeriod.includes(nextCopy)) {

										affected = true;
									}
								}

								if (rdate != null && !affected && rdate.getPeriods() != null) {
									for (Object periodO : rdate.getPeriods()) {
										Period rdatePeriod = (Period) periodO;
										if (filterPeriod.intersects(rdatePeriod)) {
											affected = true;
											break;
										}
									}
								}

								if (rdate != null && !affected && rdate.getDates() != null) {
									for (Object dateO : rdate.getDates()) {
										if (filterPeriod.includes((Date) dateO)) {
											affected = true;
											break;
										}
									}
								}

							} catch (Exception e) {
								logger.error("Failure in rdate/rrule evaluation", e);
							}
						}

						// Checked once per classified event. Returning here leaves the calendar
						// untouched.
						if(cpl.isCancelled()){
							return new ArrayList<VEvent>();
						}
						
						cpl.onStatus(context.getString(R.string.filter_timerange_status, i++, total), false, false);

						// If applyFilter is true, events outside the window become candidates, so
						// the window is kept. If false, events inside it are removed.
						if (applyFilter) {
							if (affected == false) {
								filteredEvents.add(event);
							}
						} else {
							if (affected) {
								filteredEvents.add(event);
							}
						}
					}
				} catch (Exception e) {
					// A failing event is treated as affected: it is removed only when the window
					// is being discarded.
					logger.error("Event filter failed…", e);

					cpl.onStatus(context.getString(R.string.filter_timerange_status, i++, total), false, false);
					
					if (applyFilter == false) {
						filteredEvents.add(event);
					}
				}
			}
		}
		
		logger.info("VEvents for deletion calculated: {}", filteredEvents.size());
		// Drops any candidate that has a same-UID sibling which is not a candidate, so events
		// sharing a UID are removed together or not at all. Example: a master and one override
		// share UID A, and only the override is a candidate; it is dropped, so both stay.
		Iterator<VEvent> it = filteredEvents.iterator();
		events: while(it.hasNext()){
			VEvent candidate = it.next();
			if(candidate.getUid() == null){
				// An event without a UID has no siblings
				continue events;
			}
			List<VEvent> sameUidEvents = map.get(candidate.getUid().toString());
			if(sameUidEvents.size() == 1){
				// A single event needs no checking
				continue events;
			}
			
			for(VEvent event: sameUidEvents){
				if(event == candidate){
					continue;
				} else if(ViewUtils.contains(filteredEvents, event) == false){
					it.remove();
					continue events;
				}
			}			
		}
		
		
		logger.info("VEvents after checking for parent/child: {}", filteredEvents.size());
		

		// Each remaining candidate is reported as a skipped insert if notifySkipped is set, then
		// taken out of the calendar's component list.
		final ComponentList res = c.getComponents();
		for (VEvent event : filteredEvents) {
			if(notifySkipped) {
				cpl.onEventChanged(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SKIPPED,
					0, event, null, 1, null);
			}
			
			ViewUtils.removeItem(event, res);
		}

		return filteredEvents;
	}

}
