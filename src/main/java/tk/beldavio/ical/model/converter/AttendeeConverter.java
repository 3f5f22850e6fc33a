/*
 * Turns one attendee row of a cursor into an ical4j Attendee property. convert first creates the
 * attendee from the e-mail column. Each add method then reads a column through the shared
 * CursorTool field and appends a parameter to that attendee. The type and status columns are
 * mapped onto fixed iCalendar values, with a default for values no branch matches.
 */
package tk.beldavio.ical.model.converter;

import android.database.Cursor;
import android.text.TextUtils;

import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.tools.CursorTool;

public class AttendeeConverter {
    private CursorTool cursorValues;
    private Attendee attendee;

    /**
     * The attendee field must be assigned before the add methods run, since all of them write into
     * its parameter list.
     */
    public Attendee convert(Cursor cursor) {
        cursorValues = new CursorTool(cursor);

        String email = cursorValues.getStringValue(AttendeeColumns.ATTENDEE_EMAIL);
        if (!TextUtils.isEmpty(email)) {
            try {
                attendee = new Attendee("MAILTO:" + email);
            } catch (Exception e) {
                // Invalid email: fall back to an attendee without address
                attendee = new Attendee();
            }
        } else {
            attendee = new Attendee();
        }

        addCommonName();
        addCuType();
        noOpG();
        noOpF();
        noOpJ();
        noOpK();
        noOpB();
        addPartStat();
        addRole();
        noOpE();
        noOpH();

        return attendee;
    }

    /**
     * Only TYPE_RESOURCE gives RESOURCE. Every other type value, including an unknown one, is
     * marked INDIVIDUAL.
     */
    private void addCuType() {
        int value = cursorValues.getIntOrZero(AttendeeColumns.ATTENDEE_TYPE);
        CuType type = CuType.INDIVIDUAL;
        if (value == AttendeeColumns.TYPE_RESOURCE) {
            type = CuType.RESOURCE;
        }

        attendee.getParameters().add(type);
    }

    private void noOpB() {
    }

    /**
     * Reads the same type column as addCuType but maps it to a participation role. A value
     * matching no branch keeps NON_PARTICIPANT, so a resource ends up with CUTYPE=RESOURCE and
     * ROLE=NON-PARTICIPANT.
     */
    private void addRole() {
        int value = cursorValues.getIntOrZero(AttendeeColumns.ATTENDEE_TYPE);
        Role role = Role.NON_PARTICIPANT;

        if (value == AttendeeColumns.TYPE_NONE) {
            role = Role.NON_PARTICIPANT;
        } else if (value == AttendeeColumns.TYPE_REQUIRED) {
            role = Role.REQ_PARTICIPANT;
        } else if (value == AttendeeColumns.TYPE_OPTIONAL) {
            role = Role.OPT_PARTICIPANT;
        } else if (value == AttendeeColumns.TYPE_RESOURCE) {
            role = Role.NON_PARTICIPANT;
        }

        attendee.getParameters().add(role);
    }

    /**
     * Unrecognised status values fall back to NEEDS-ACTION, the same result STATUS_NONE gives. An
     * invited attendee is reported as IN-PROCESS.
     */
    private void addPartStat() {
        int value = cursorValues.getIntOrZero(AttendeeColumns.ATTENDEE_STATUS);
        PartStat status = PartStat.NEEDS_ACTION;

        if (value == AttendeeColumns.STATUS_ACCEPTED) {
            status = PartStat.ACCEPTED;
        } else if (value == AttendeeColumns.STATUS_DECLINED) {
            status = PartStat.DECLINED;
        } else if (value == AttendeeColumns.STATUS_INVITED) {
            status = PartStat.IN_PROCESS;
        } else if (value == AttendeeColumns.STATUS_NONE) {
            status = PartStat.NEEDS_ACTION;
        } else if (value == AttendeeColumns.STATUS_TENTATIVE) {
            status = PartStat.TENTATIVE;
        }

        attendee.getParameters().add(status);
    }

    private void noOpE() {
    }

    private void noOpF() {
    }

    private void noOpG() {
    }

    private void noOpH() {
    }

    /**
     * The name becomes a CN parameter only when it is non-empty, so an attendee without a name
     * carries just its address.
     */
    private void addCommonName() {
        String common = cursorValues.getStringValue(AttendeeColumns.ATTENDEE_NAME);
        if (!TextUtils.isEmpty(common)) {
            Cn cn = new Cn(common);
            attendee.getParameters().add(cn);
        }
    }

    private void noOpJ() {
    }

    private void noOpK() {
    }
}
