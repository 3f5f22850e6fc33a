/*
 * Turns one iCalendar ATTENDEE of a VEvent into attendee-row content values and reconciles them
 * with a matching stored attendee. convert stores the attendee, the event and the event ID in
 * fields, then runs the put steps, each of which reads those fields and writes into the shared
 * values. buildResult looks up a stored attendee by name and email. Where relationship, status or
 * type differ, it merges each pair under the import configuration's prefer-local flag and writes
 * the merged value back into the new values.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;

import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.processor._import.ImportConfiguration;

public class VAttendeeConverter extends BaseConverter {
    private final static org.slf4j.Logger logger =
            org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.model.VAttendeeConverter");
    /**
     * Per-call state: each convert call replaces these fields, so the put helpers only see the
     * attendee currently being converted.
     */
    private ContentValues values;
    private long eventId;
    private Attendee attendee;
    private VEvent event;
    /**
     * Only its prefer-local flag is read, and only by the three merge methods.
     */
    private ImportConfiguration importConfiguration;

    public VAttendeeConverter(ImportConfiguration importConfiguration) {
        this.importConfiguration = importConfiguration;
    }

    public ContentValues convert(Attendee vAttendee, VEvent vEvent, long eventId) {
        this.event = vEvent;
        this.attendee = vAttendee;
        this.eventId = eventId;
        this.values = new ContentValues();

        logger.trace("---Attendee conversion start");
        putEmail();
        putIdentity();
        putPhoneNumber();
        putName();
        putEventId();
        putRelationship();
        putStatus();
        putRole();
        logger.trace("---Attendee conversion end");


        return values;
    }

    /**
     * Only mailto addresses give an email. The stored value is the scheme-specific part, the text
     * after "mailto:", and any other scheme leaves the email column unset.
     */
    private void putEmail() {
        if (attendee.getCalAddress() != null && attendee.getCalAddress()
                                                        .getScheme() != null && attendee.getCalAddress()
                                                                                        .getScheme()
                                                                                        .equalsIgnoreCase(
                                                                                                "mailto")) {
            String email = attendee.getCalAddress()
                                   .getSchemeSpecificPart();
            values.put(AttendeeColumns.ATTENDEE_EMAIL, email);
            logger.trace("Email: {}", email);
        }
    }

    private void putIdentity() {

    }

    private void putPhoneNumber() {

    }

    private void putName() {
        // An absent or empty CN leaves the name column unset, which findAttendee later checks when
        // deciding whether a lookup is possible.
        Cn name = (Cn) attendee.getParameter(Cn.CN);
        if (name != null && !TextUtils.isEmpty(name.getValue())) {
            values.put(AttendeeColumns.ATTENDEE_NAME, name.getValue());
            logger.trace("AttendeeName: {}", name.getValue());
        }
    }

    private void putEventId() {
        values.put(AttendeeColumns.EVENT_ID, eventId);
        logger.trace("EventId: {}", eventId);
    }

    private void putRelationship() {
        // Nothing is written unless both the attendee and the organizer have addresses. The
        // attendee is then the organizer when the scheme-specific parts are equal by
        // String.equals, so the comparison is case-sensitive.
        if (attendee.getCalAddress() != null && event.getOrganizer() != null && event.getOrganizer()
                                                                                     .getCalAddress() != null) {
            String attendeeAddress = attendee.getCalAddress()
                                             .getSchemeSpecificPart();
            String organizerAddress = event.getOrganizer()
                                           .getCalAddress()
                                           .getSchemeSpecificPart();

            if (attendeeAddress != null && organizerAddress != null) {
                int relationship = AttendeeColumns.RELATIONSHIP_NONE;

                if (attendeeAddress.equals(organizerAddress)) {
                    relationship = AttendeeColumns.RELATIONSHIP_ORGANIZER;
                } else {
                    // A non-organizer counts as an attendee only with a ROLE other than
                    // NON-PARTICIPANT; without a ROLE the value stays RELATIONSHIP_NONE.
                    Role role = (Role) attendee.getParameter(Parameter.ROLE);
                    if (role != null && role != Role.NON_PARTICIPANT) {
                        relationship = AttendeeColumns.RELATIONSHIP_ATTENDEE;
                    }
                }

                logger.trace("Relationship: {}", relationship);
                values.put(AttendeeColumns.ATTENDEE_RELATIONSHIP, relationship);
            }
        }

    }

    /**
     * A local NONE always yields the remote value. Otherwise the remote value replaces a set local
     * value only when the remote is not NONE and local preference is off. For example, local
     * ORGANIZER with remote NONE keeps ORGANIZER.
     */
    private int mergeRelationship(int localValue, int remoteValue) {
        if (localValue == AttendeeColumns.RELATIONSHIP_NONE) {
            return remoteValue;
        } else if (remoteValue != AttendeeColumns.RELATIONSHIP_NONE && !importConfiguration.isPreferAttendeeLocal()) {
            return remoteValue;
        } else {
            return localValue;
        }
    }

    private void putStatus() {
        // Without PARTSTAT no status is written. A PARTSTAT other than the four mapped ones, such
        // as NEEDS-ACTION, is written as STATUS_NONE.
        PartStat status = (PartStat) attendee.getParameter(Parameter.PARTSTAT);

        if (status != null) {
            int value = AttendeeColumns.STATUS_NONE;
            if (status == PartStat.ACCEPTED) {
                value = AttendeeColumns.STATUS_ACCEPTED;
            } else if (status == PartStat.DECLINED) {
                value = AttendeeColumns.STATUS_DECLINED;
            } else if (status == PartStat.TENTATIVE) {
                value = AttendeeColumns.STATUS_TENTATIVE;
            } else if (status == PartStat.IN_PROCESS) {
                value = AttendeeColumns.STATUS_INVITED;
            }
            values.put(AttendeeColumns.ATTENDEE_STATUS, value);
            logger.trace("Status: {}", value);
        }
    }

    // A definite status wins over none, tentative and invited; otherwise the configuration decides.
    private int mergeStatus(int localValue, int remoteValue) {
        // Traced: local TENTATIVE with remote ACCEPTED gives ACCEPTED, and local ACCEPTED with
        // remote TENTATIVE keeps ACCEPTED. Local ACCEPTED with remote DECLINED gives DECLINED
        // unless local preference is on, in which case ACCEPTED stays.
        if (localValue == AttendeeColumns.STATUS_NONE) {
            return remoteValue;
        } else if (remoteValue != AttendeeColumns.STATUS_NONE) {
            if (localValue == AttendeeColumns.STATUS_TENTATIVE) {
                return remoteValue;
            } else if (remoteValue != AttendeeColumns.STATUS_TENTATIVE) {
                if (localValue == AttendeeColumns.STATUS_INVITED) {
                    return remoteValue;
                } else if (remoteValue != AttendeeColumns.STATUS_INVITED && !importConfiguration.isPreferAttendeeLocal()) {
                    return remoteValue;
                } else {
                    return localValue;
                }
            } else {
                return localValue;
            }
        } else {
            return localValue;
        }
    }

    private void putRole() {
        // Without ROLE no type is written and CUTYPE is never read. CHAIR and REQ-PARTICIPANT both
        // map to the required type.
        Role role = (Role) attendee.getParameter(Parameter.ROLE);

        if (role != null) {
            int value = AttendeeColumns.TYPE_NONE;

            if (role == Role.CHAIR) {
                value = AttendeeColumns.TYPE_REQUIRED;
            } else if (role == Role.NON_PARTICIPANT) {
                value = AttendeeColumns.TYPE_RESOURCE;
            } else if (role == Role.OPT_PARTICIPANT) {
                value = AttendeeColumns.TYPE_OPTIONAL;
            } else if (role == Role.REQ_PARTICIPANT) {
                value = AttendeeColumns.TYPE_REQUIRED;
            } else {
                // CUTYPE matters only for a ROLE outside the four known values: RESOURCE gives the
                // resource type, and anything else stays TYPE_NONE.
                CuType cuType = (CuType) attendee.getParameter(Parameter.CUTYPE);
                if (cuType != null) {
                    if (cuType == CuType.RESOURCE) {
                        value = AttendeeColumns.TYPE_RESOURCE;
                    }
                }
            }

            logger.trace("Role: {} -> type: {}", role, value);
            values.put(AttendeeColumns.ATTENDEE_TYPE, value);
        }
    }

    /**
     * Follows the same rule as mergeRelationship, applied to attendee types.
     */
    private int mergeRole(int localValue, int remoteValue) {
        if (localValue == AttendeeColumns.TYPE_NONE) {
            return remoteValue;
        } else if (remoteValue != AttendeeColumns.TYPE_NONE && !importConfiguration.isPreferAttendeeLocal()) {
            return remoteValue;
        } else {
            return localValue;
        }
    }


    @Override
    public Pair<Long, ContentValues> buildResult(List<ContentValues> existingAttendees, ContentValues newAttendeeValues) {
        // An empty stored list, or no stored attendee matching by name and email, sends the new
        // values back with DEFAULT_ID.
        if (existingAttendees.size() == 0) {
            return new Pair<Long, ContentValues>(DEFAULT_ID, newAttendeeValues);
        } else {
            ContentValues existingAttendeeValue = findAttendee(existingAttendees, newAttendeeValues);

            if (existingAttendeeValue == null) {
                return new Pair<Long, ContentValues>(DEFAULT_ID, newAttendeeValues);
            }

            boolean needsUpdate = false; // No update is needed if none of the compared values changed

            // Each merge runs only when its column differs. The merged value overwrites that
            // column in the caller's newAttendeeValues, so the passed map is changed. Missing
            // columns read as 0 through readInt.
            if (!isSameValue(existingAttendeeValue, newAttendeeValues, AttendeeColumns.ATTENDEE_RELATIONSHIP)) {
                newAttendeeValues.put(AttendeeColumns.ATTENDEE_RELATIONSHIP, mergeRelationship(readInt(existingAttendeeValue, AttendeeColumns.ATTENDEE_RELATIONSHIP), readInt(newAttendeeValues, AttendeeColumns.ATTENDEE_RELATIONSHIP)));
                needsUpdate = true;
            }
            if (!isSameValue(existingAttendeeValue, newAttendeeValues, AttendeeColumns.ATTENDEE_STATUS)) {
                newAttendeeValues.put(AttendeeColumns.ATTENDEE_STATUS, mergeStatus(readInt(existingAttendeeValue, AttendeeColumns.ATTENDEE_STATUS), readInt(newAttendeeValues, AttendeeColumns.ATTENDEE_STATUS)));
                needsUpdate = true;
            }
            if (!isSameValue(existingAttendeeValue, newAttendeeValues, AttendeeColumns.ATTENDEE_TYPE)) {
                newAttendeeValues.put(AttendeeColumns.ATTENDEE_TYPE, mergeRole(readInt(existingAttendeeValue, AttendeeColumns.ATTENDEE_TYPE), readInt(newAttendeeValues, AttendeeColumns.ATTENDEE_TYPE)));
                needsUpdate = true;
            }

            // A changed row is paired with the stored row's ID so it can be updated in place; an
            // unchanged one returns the stored values with INVALID_ID.
            if (needsUpdate) {
                return new Pair<Long, ContentValues>(existingAttendeeValue.getAsLong(AttendeeColumns.ID), newAttendeeValues);
            } else {
                return new Pair<Long, ContentValues>(INVALID_ID, existingAttendeeValue);
            }
        }
    }

    /**
     * Maps a missing or non-convertible column to 0 instead of null, so the merge methods can work
     * on plain ints.
     */
    private int readInt(ContentValues contentValues, String column) {
        Integer value = contentValues.getAsInteger(column);
        if (value == null) {
            return 0;
        } else {
            return value;
        }
    }

    private ContentValues findAttendee(List<ContentValues> existing, ContentValues newValues) {
        ContentValues result = null;

        // Missing keys become null, so TextUtils.isEmpty treats an absent value and an empty one
        // the same way.
        final String attendeeName = newValues.containsKey(AttendeeColumns.ATTENDEE_NAME) ? newValues.getAsString(AttendeeColumns.ATTENDEE_NAME) : null;
        final String attendeeEmail = newValues.containsKey(AttendeeColumns.ATTENDEE_EMAIL) ? newValues.getAsString(AttendeeColumns.ATTENDEE_EMAIL) : null;

        if (!TextUtils.isEmpty(attendeeName) || !TextUtils.isEmpty(attendeeEmail)) { // Searching for attendees only works if at least one of those values exists.

            if (existing != null && existing.size() > 0) {
                // The first stored attendee whose name and email both compare equal is taken, and
                // later matches are ignored.
                for (ContentValues attendee : existing) {
                    if (isSameValue(attendee, newValues, AttendeeColumns.ATTENDEE_NAME) && isSameValue(attendee, newValues, AttendeeColumns.ATTENDEE_EMAIL)) {
                        result = attendee;
                        break;
                    }
                }
            }
        } else {
            logger.warn("Cannot search for attendee without name or email. Will insert.");
        }

        return result;
    }
}
