/*
 * Parses iCalendar text while reusing time zones that the same instance parsed before.
 * buildCalendar finds each VTIMEZONE block by its text, cuts previously seen blocks out of the
 * input and queues their cached VTimeZone objects; onCalendarStarted adds those to the new
 * calendar. Blocks not yet seen are parsed normally and then cached. The cache lasts as long as
 * the instance and is only ever added to.
 */
package tk.beldavio.ical.sync;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.StreamingCalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VTimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TimeZoneAwareCalendarBuilder extends StreamingCalendarBuilder
{
	private final static Logger log = LoggerFactory
		.getLogger(TimeZoneAwareCalendarBuilder.class);

	private Pattern timeZonePattern;
	private Map<String, VTimeZone> timeZoneCache;
	private List<VTimeZone> pendingTimeZones;

	TimeZoneAwareCalendarBuilder()
	{
		// Matches from BEGIN:VTIMEZONE to the nearest END:VTIMEZONE across line breaks, so each
		// block is found on its own.
		this.timeZonePattern = Pattern
			.compile(
				"BEGIN:VTIMEZONE.*?END:VTIMEZONE",
				Pattern.DOTALL | Pattern.MULTILINE);
		// Keyed by the exact block text, so a block differing only in whitespace or line order
		// gets its own entry.
		this.timeZoneCache = new HashMap<String, VTimeZone>();
		this.pendingTimeZones = new ArrayList<VTimeZone>();
	}

	@Override
	public void onCalendarStarted(Calendar cal)
	{
		if (pendingTimeZones != null)
		{
			for (VTimeZone timeZone : pendingTimeZones)
			{
				cal.getComponents().add(timeZone);
			}
		}
	}

	public Calendar buildCalendar(String calendarData)
		throws IOException, ParserException
	{
		// Cleared first so that zones queued for an earlier build are not added to this calendar.
		pendingTimeZones.clear();

		Matcher timeZones = timeZonePattern.matcher(calendarData);

		List<String> timeZoneReplacements = new ArrayList<String>();

		List<String> unmatchedTimeZones = new ArrayList<String>();
		while (timeZones.find())
		{
			String timeZoneGroup = timeZones.group();

			VTimeZone timeZone = timeZoneCache.get(timeZoneGroup);

			if (timeZone != null)
			{
				pendingTimeZones.add(timeZone);
				timeZoneReplacements.add(timeZoneGroup);
			}
			else
			{
				unmatchedTimeZones.add(timeZoneGroup);
			}
		}

		// Remove all already existing timezones.
		for (String timeZoneReplacement : timeZoneReplacements)
		{
			// Every occurrence of a cached block is removed, so the parser meets that zone only as
			// the cached object.
			calendarData = calendarData.replace(timeZoneReplacement, "");
		}

		Calendar calendar = build(new ByteArrayInputStream(calendarData
			.getBytes("UTF-8")));

		// If there are more than zero unmatched timeZones.
		if (unmatchedTimeZones.size() > 0)
		{
			// Runs only when some block was not cached, and then checks every parsed zone against
			// each unseen block. A zone without an id is only logged and stays uncached, so its
			// block is parsed again next time.
			List<VTimeZone> parsedTimeZones = (List<VTimeZone>) calendar
				.getComponents("VTIMEZONE");

			if (parsedTimeZones != null)
			{
				for (VTimeZone timeZone : parsedTimeZones)
				{
					String timeZoneId = timeZone.getTimeZoneId() != null ? timeZone
						.getTimeZoneId().getValue() : null;

					if (!TextUtils.isEmpty(timeZoneId))
					{
						for (String timeZoneKey : unmatchedTimeZones)
						{
							// The block is cached under the parsed zone whose "TZID:" plus id
							// forms a whole line of the block.
							if (Pattern.compile("^TZID:"
									+ Pattern.quote(timeZoneId) + "$",
									Pattern.MULTILINE).matcher(timeZoneKey).find()) {
								timeZoneCache.put(timeZoneKey,
									timeZone);
							}
						}
					}
					else
					{
						log.error(
							"Timezone not found…");
					}
				}
			}
		}

		return calendar;
	}
}
