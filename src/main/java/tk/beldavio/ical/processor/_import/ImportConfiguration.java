/*
 * Carries every import option: twenty booleans that pack into an int bitmask, plus settings kept
 * outside it such as encoding, tag, default time zone, event id, CalDAV, and the stream and
 * error-recovery switches. The int constructor decodes the mask and getFlags rebuilds it with the
 * same bit positions, so flags survive a round trip; equals and hashCode compare only that mask.
 * The configuration also forwards parsed events to an optional ImportListener and filters events
 * by hash against an optional id set. Both are held in transient fields that serialization drops.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Set;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.tools.EventTools;

/**
 * holding a complete configuration of all import parameters
 * 
 */
public class ImportConfiguration implements Serializable {
	/**
	 * Transient, so after deserialization it is null and both dispatchEvent methods do nothing.
	 */
	private transient ImportListener listener;
	/**
	 * 0 means no event id, and hasEventId and clearEventId rely on that.
	 */
	private long eventId = 0;
	private boolean isCaldav = false;
	/**
	 * On by default, unlike the other switches, and not part of the bitmask.
	 */
	private boolean skipUselessUpdates = true;
	private boolean useFilterEvents = false;
	private boolean useStreamProcessing = false;
    private boolean useErrorRecovery = false;
    private boolean skipInsertCheck = false;
	private String defaultVTimezone;
	private boolean chooseFloatingTZ = false;
	private boolean overrideAvailabilityFree = false;
	private boolean overrideAvailabilityBusy = false;
	/**
	 * Transient, so after deserialization it is null and accepts lets every event through.
	 */
	private transient Set<Integer> idFilter;

	private static final long serialVersionUID = 1L;
	private boolean purge;
	private boolean purgeReminder;
	private boolean purgeAttendee;
	private boolean purgeEvents;
	private boolean alwaysAddReminder;
	private boolean dontUseExtendedSearch;
	private boolean preferAttendeeLocal;
	private boolean deleteFileAfterImport;
	private boolean useAttendees;
	private boolean skipReminders;
	private boolean skipRemindersAllDay;
	private boolean fixT000000ToAllDay;
	private boolean dontFixPT0SEvents;
	private boolean forcedLocalTimezone;
	private boolean discardOrganizer;
	private boolean connectWithSameUid;
	private String encoding;
	private String tag;

	public ImportConfiguration() {
	}

	/**
	 * Delegates with a null encoding and tag.
	 */
	public ImportConfiguration(int flags) {
        this(flags, null);
	}

	public ImportConfiguration(int flags, String encoding) {
        this(flags, encoding, null);
	}

	/**
	 * Bit layout: 0 purge, 1 purgeReminder, 2 purgeAttendee, 3 purgeEvents, 4 alwaysAddReminder, 5
	 * dontUseExtendedSearch, 6 preferAttendeeLocal, 7 deleteFileAfterImport, 8 useAttendees, 9
	 * skipReminders, 10 skipRemindersAllDay, 11 fixT000000ToAllDay, 12 forcedLocalTimezone, 13
	 * useFilterEvents, 14 dontFixPT0SEvents, 15 discardOrganizer, 16 connectWithSameUid, 17
	 * chooseFloatingTZ, 18 overrideAvailabilityFree, 19 overrideAvailabilityBusy. For example,
	 * flags 5 sets purge and purgeAttendee. Fields outside the mask keep their initializers.
	 */
	public ImportConfiguration(int flags, String encoding, String tag) {
		purge = hasFlag(flags, 1);
		purgeReminder = hasFlag(flags, 1 << 1);
		purgeAttendee = hasFlag(flags, 1 << 2);
		purgeEvents = hasFlag(flags, 1 << 3);
		alwaysAddReminder = hasFlag(flags, 1 << 4);
		dontUseExtendedSearch = hasFlag(flags, 1 << 5);
		preferAttendeeLocal = hasFlag(flags, 1 << 6);
		deleteFileAfterImport = hasFlag(flags, 1 << 7);
		useAttendees = hasFlag(flags, 1 << 8);
		skipReminders = hasFlag(flags, 1 << 9);
		skipRemindersAllDay = hasFlag(flags, 1 << 10);
		fixT000000ToAllDay = hasFlag(flags, 1 << 11);
	    dontFixPT0SEvents = hasFlag(flags, 1 << 14);
	    forcedLocalTimezone = hasFlag(flags, 1 << 12);
	    discardOrganizer = hasFlag(flags, 1 << 15);
	    connectWithSameUid = hasFlag(flags, 1 << 16);
        useFilterEvents = hasFlag(flags, 1 << 13);
        chooseFloatingTZ = hasFlag(flags, 1 << 17);

        overrideAvailabilityFree = hasFlag(flags, 1 << 18);
		overrideAvailabilityBusy = hasFlag(flags, 1 << 19);

		this.encoding = encoding;
		this.tag = tag;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getTag() {
		return tag;
	}

	public ImportConfiguration setTag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Stream processing is outside the mask, so a configuration rebuilt from getFlags loses it and
	 * falls back to false.
	 */
	public ImportConfiguration setUseStreamProcessing(boolean useStreamProcessing) {
		this.useStreamProcessing = useStreamProcessing;
		return this;
	}

	public boolean isUseStreamProcessing() {
		return useStreamProcessing;
	}

    /**
     * Error recovery is outside the mask as well, so it must be set again after rebuilding from
     * flags.
     */
    public ImportConfiguration setUseErrorRecovery(boolean useErrorRecovery) {
        this.useErrorRecovery = useErrorRecovery;
        return this;
    }

	public boolean isUseErrorRecovery() {
		return useErrorRecovery;
	}

	/**
	 * Adds each set option's bit value, and each bit is added at most once, so the sum equals the
	 * bitwise OR. The statements are not in bit order, but the positions match the int
	 * constructor; purge plus purgeAttendee gives 1 + 4 = 5.
	 */
	public int getFlags() {
		int configuration = 0;
		if (purge) {
			configuration += 1;
		}
		if (purgeReminder) {
			configuration += 1 << 1;
		}
		if (purgeAttendee) {
			configuration += 1 << 2;
		}
		if (purgeEvents) {
			configuration += 1 << 3;
		}
		if (alwaysAddReminder) {
			configuration += 1 << 4;
		}
		if (preferAttendeeLocal) {
			configuration += 1 << 6;
		}
		if (deleteFileAfterImport) {
			configuration += 1 << 7;
		}
		if (useAttendees) {
			configuration += 1 << 8;
		}
		if (skipReminders) {
			configuration += 1 << 9;
		}
		if (skipRemindersAllDay) {
			configuration += 1 << 10;
		}
		if (dontUseExtendedSearch) {
			configuration += 1 << 5;
		}
		if (fixT000000ToAllDay) {
			configuration += 1 << 11;
		}
        if (dontFixPT0SEvents) {
            configuration += 1 << 14;
        }
		if (forcedLocalTimezone) {
			configuration += 1 << 12;
		}
        if (useFilterEvents) {
            configuration += 1 << 13;
        }
		if (discardOrganizer) {
			configuration += 1 << 15;
		}
		if (connectWithSameUid) {
			configuration += 1 << 16;
		}
		if (chooseFloatingTZ) {
			configuration += 1 << 17;
		}
		if (overrideAvailabilityFree) {
			configuration += 1 << 18;
		}
		if (overrideAvailabilityBusy) {
			configuration += 1 << 19;
		}
		return configuration;
	}

    /**
     * Clears useFilterEvents (bit 13) and alwaysAddReminder (bit 4) before testing, so those two
     * alone never count as non-default. For example, flags 8208 (both bits) with no encoding gives
     * false, while flags 8209 gives true. A non-empty encoding also counts as non-default.
     */
    public boolean isNonDefault() {
        int flags = getFlags();
        flags -= maskFlag(flags, 1 << 13);
        flags -= maskFlag(flags, 1 << 4);

        return flags != 0 || !TextUtils.isEmpty(encoding);
    }

    /**
     * Returns the bit when it is set and 0 otherwise, so subtracting the result clears exactly
     * that bit and leaves the others alone.
     */
    private int maskFlag(int flags, int flag) {
        if ((flags & flag) == flag) {
            return flag;
        } else {
            return 0;
        }
    }

	private boolean hasFlag(int flags, int flag) {
		return (flags & flag) == flag;
	}

	/**
	 * Setters that return this allow chaining, as in new
	 * ImportConfiguration(flags).setCaldav(true).setEventId(id).
	 */
	public ImportConfiguration setCaldav(boolean isCaldav) {
		this.isCaldav = isCaldav;
		return this;
	}

	public boolean isCaldav() {
		return isCaldav;
	}

	public boolean isSkipUselessUpdates() {
		return skipUselessUpdates;
	}

	public ImportConfiguration setSkipUselessUpdates(boolean skipUselessUpdates) {
		this.skipUselessUpdates = skipUselessUpdates;
		return this;
	}

	public ImportConfiguration setListener(ImportListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Forwards to the listener when one is set; with none, the event is dropped without notice.
	 */
	public void dispatchEvent(VEvent event, ContentValues value) {
		if (this.listener != null) {
			this.listener.onEvent(event, value);
		}
	}

	public String getDefaultVTimezone() {
		return defaultVTimezone;
	}

	public ImportConfiguration setDefaultVTimezone(String defaultVTimezone) {
		this.defaultVTimezone = defaultVTimezone;
		return this;
	}

	public ImportConfiguration setEventId(long eventId) {
		this.eventId = eventId;
		return this;
	}

	/**
	 * Resets to the 0 sentinel, so hasEventId turns false.
	 */
	public ImportConfiguration clearEventId() {
		this.eventId = 0;
		return this;
	}

	public boolean hasEventId() {
		return this.eventId != 0;
	}

	public long getEventId() {
		return eventId;
	}

	/**
	 * Same as the two-argument form, for callers that have no content values.
	 */
	public void dispatchEvent(VEvent event) {
		if (this.listener != null) {
			this.listener.onEvent(event);
		}
	}

	public ImportConfiguration setPurge(boolean purge) {
		this.purge = purge;
		return this;
	}

	public ImportConfiguration setPurgeReminder(boolean purgeReminder) {
		this.purgeReminder = purgeReminder;
		return this;
	}

	public ImportConfiguration setPurgeAttendee(boolean purgeAttendee) {
		this.purgeAttendee = purgeAttendee;
		return this;
	}

	public ImportConfiguration setPurgeEvents(boolean purgeEvents) {
		this.purgeEvents = purgeEvents;
		return this;
	}

	public ImportConfiguration setAlwaysAddReminder(boolean alwaysAddReminder) {
		this.alwaysAddReminder = alwaysAddReminder;
		return this;
	}

	public boolean isDontUseExtendedSearch() {
		return dontUseExtendedSearch;
	}

	public ImportConfiguration setDontUseExtendedSearch(boolean dontUseExtendedSearch) {
		this.dontUseExtendedSearch = dontUseExtendedSearch;
		return this;
	}

	public ImportConfiguration setDeleteFileAfterImport(boolean deleteFileAfterImport) {
		this.deleteFileAfterImport = deleteFileAfterImport;
		return this;
	}

	public ImportConfiguration setPreferAttendeeLocal(boolean preferAttendeeLocal) {
		this.preferAttendeeLocal = preferAttendeeLocal;
		return this;
	}

	public ImportConfiguration setDiscardOrganizer(boolean discardOrganizer) {
		this.discardOrganizer = discardOrganizer;
		return this;
	}

	public ImportConfiguration setConnectWithSameUid(boolean connectWithSameUid) {
		this.connectWithSameUid = connectWithSameUid;
		return this;
	}

	public ImportConfiguration setChooseFloatingTZ(boolean chooseFloatingTZ) {
		this.chooseFloatingTZ = chooseFloatingTZ;
		return this;
	}

	public boolean isPurge() {
		return purge;
	}

	public boolean isPurgeReminder() {
		return purgeReminder;
	}

	public boolean isPurgeAttendee() {
		return purgeAttendee;
	}

	public boolean isPurgeEvents() {
		return purgeEvents;
	}

	public boolean isAlwaysAddReminder() {
		return alwaysAddReminder;
	}

	public boolean isPreferAttendeeLocal() {
		return preferAttendeeLocal;
	}

	public boolean isDeleteFileAfterImport() {
		return deleteFileAfterImport;
	}

	public boolean isUseAttendees() {
		return useAttendees;
	}

	public boolean isDiscardOrganizer() {
		return discardOrganizer;
	}

	public boolean isConnectWithSameUid() {
		return connectWithSameUid;
	}

	public boolean isChooseFloatingTZ() {
		return chooseFloatingTZ;
	}

	public ImportConfiguration setUseAttendees(boolean useAttendees) {
		this.useAttendees = useAttendees;
		return this;
	}

	public boolean isForcedLocalTimezone() {
		return forcedLocalTimezone;
	}

	public ImportConfiguration setForcedLocalTimezone(boolean forcedLocalTimezone) {
		this.forcedLocalTimezone = forcedLocalTimezone;
		return this;
	}

	/**
	 * Lists set options by short name, including useStreamProcessing and useErrorRecovery, which
	 * are outside the mask. The prefix is inserted last so appendFlag's comma check sees only
	 * names, giving for example "Importconfig [purge,useAt]".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (purge) {
			appendFlag(sb, "purge");
		}
		if (deleteFileAfterImport) {
			appendFlag(sb, "deleteIcs");
		}
		if (purgeEvents) {
			appendFlag(sb, "purgeEv");
		}
		if (purgeReminder) {
			appendFlag(sb, "purgeRe");
		}
		if (purgeAttendee) {
			appendFlag(sb, "purgeAt");
		}
		if (dontUseExtendedSearch) {
			appendFlag(sb, "dontUseExtSearch");
		}
		if (useAttendees) {
			appendFlag(sb, "useAt");
		}
		if (skipReminders) {
			appendFlag(sb, "skipRe");
		}
		if (skipRemindersAllDay) {
			appendFlag(sb, "skipReA");
		}
		if (alwaysAddReminder) {
			appendFlag(sb, "alwaysAddRe");
		}
		if (preferAttendeeLocal) {
			appendFlag(sb, "preferAtLocal");
		}
		if (fixT000000ToAllDay) {
			appendFlag(sb, "fixT000000ToAllDay");
		}
		if (dontFixPT0SEvents) {
			appendFlag(sb, "dontFixPT0S");
		}
		if (useStreamProcessing) {
			appendFlag(sb, "useStreamProcessing");
		}
		if (useErrorRecovery) {
			appendFlag(sb, "useErrorRecovery");
		}
		if (forcedLocalTimezone) {
			appendFlag(sb, "forcedLocalTZ");
		}
        if (useFilterEvents) {
            appendFlag(sb, "filterEvents");
        }
		if (discardOrganizer) {
			appendFlag(sb, "discardOrganizer");
		}
		if (connectWithSameUid) {
			appendFlag(sb, "connWSUid");
		}
		if (chooseFloatingTZ) {
			appendFlag(sb, "choFloatTZ");
		}
		if (overrideAvailabilityFree) {
			appendFlag(sb, "orAvFree");
		}
		if (overrideAvailabilityBusy) {
			appendFlag(sb, "orAvBusy");
		}

		sb.insert(0, "Importconfig [");
		sb.append("]");

		return sb.toString();
	}

	private void appendFlag(StringBuilder sb, String str) {
		if (sb.length() > 0) {
			sb.append(",");
		}
		sb.append(str);
	}

	public ImportConfiguration setSkipReminders(boolean skipReminders) {
		this.skipReminders = skipReminders;
		return this;
	}

	public ImportConfiguration setSkipRemindersAllDay(boolean skipRemindersAllDay) {
		this.skipRemindersAllDay = skipRemindersAllDay;
		return this;
	}

	public boolean isFixT000000ToAllDay() {
		return fixT000000ToAllDay;
	}

	public ImportConfiguration setFixT000000ToAllDay(boolean fixT000000ToAllDay) {
		this.fixT000000ToAllDay = fixT000000ToAllDay;
		return this;
	}

	public boolean isDontFixPT0SEvents() {
		return dontFixPT0SEvents;
	}

	public ImportConfiguration setDontFixPT0SEvents(boolean dontFixPT0SEvents) {
		this.dontFixPT0SEvents = dontFixPT0SEvents;
		return this;
	}

	public boolean isSkipReminders() {
		return skipReminders;
	}

	public boolean isSkipRemindersAllDay() {
		return skipRemindersAllDay;
	}

	public ImportConfiguration setSkipInsertCheck(boolean skipInsertCheck) {
		this.skipInsertCheck = skipInsertCheck;
		return this;
	}

	public boolean isSkipInsertCheck() {
		return skipInsertCheck;
	}

	/**
	 * Based only on the mask, matching equals.
	 */
	@Override
	public int hashCode() {
		return 31 + getFlags();
	}

	/**
	 * Without a filter all events pass. With one, an event passes only when its EventTools hash is
	 * in the set, so an empty set rejects every event.
	 */
	public boolean accepts(VEvent event) {
		if (idFilter == null) {
			return true;
		} else {
			return idFilter.contains(EventTools.getEventHash(event));
		}
	}

	public boolean isUseFilterEvents() {
		return useFilterEvents;
	}

	public ImportConfiguration setUseFilterEvents(boolean useFilterEvents) {
		this.useFilterEvents = useFilterEvents;
		return this;
	}

	public ImportConfiguration setIdFilter(Set<Integer> idFilter) {
		this.idFilter = idFilter;
		return this;
	}

	public boolean isOverrideAvailabilityBusy() {
		return overrideAvailabilityBusy;
	}

	/**
	 * Returns void, so unlike most setters here it cannot be chained.
	 */
	public void setOverrideAvailabilityBusy(boolean overrideAvailabilityBusy) {
		this.overrideAvailabilityBusy = overrideAvailabilityBusy;
	}

	public boolean isOverrideAvailabilityFree() {
		return overrideAvailabilityFree;
	}

	public void setOverrideAvailabilityFree(boolean overrideAvailabilityFree) {
		this.overrideAvailabilityFree = overrideAvailabilityFree;
	}

	/**
	 * Two configurations with the same mask are equal even if encoding, tag, event id, listener or
	 * any other field outside the mask differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImportConfiguration other = (ImportConfiguration) obj;
		if (getFlags() != other.getFlags())
			return false;
		return true;
	}

    /**
     * Concatenates four booleans and the encoding, giving for example "truefalsefalsefalseUTF-8";
     * a null encoding appears as "null". Configurations that differ only in other options share a
     * key.
     */
    public String toCacheKey() {
		return "" + fixT000000ToAllDay + dontFixPT0SEvents + forcedLocalTimezone + chooseFloatingTZ + encoding;
    }
}
