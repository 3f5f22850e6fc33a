/*
 * Decides write access from parsed privileges: all, write, or bind, unbind and write-content
 * together grant it, as does reporting no read privilege at all.
 */
package de.ralrenor.sardine.impl.handler.caldav;

public class CanWritePrivilegeSet extends CurrentUserPrivilegeSet {

    public boolean canWrite() {
        return allTrue(getAll()) || allTrue(getWrite()) || allTrue(getBind(), getUnbind(), getWriteContent()) || getRead() == null;
    }

    private boolean allTrue(final Boolean... booleans) {
        for (Boolean value : booleans) {
            // A privilege that was never reported is null and counts as not granted.
            if (value == null || value == false) {
                return false;
            }
        }

        return true;
    }

}
