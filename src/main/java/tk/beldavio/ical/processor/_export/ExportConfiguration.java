/*
 * Holds export options as booleans that pack into an int bitmask: bit 0 (value 1) is writeBackUid
 * and bit 1 (value 2) is purgeCalendarAfterTransfer. The mask travels under the key
 * "exportConfiguration" in a Bundle or Intent. putInto writes getFlags, and fromBundle or
 * fromIntent read it back through the int constructor. exportDeletedEvents sits outside the mask,
 * so putInto does not write it, the readers do not restore it, and equals and hashCode do not
 * compare it.
 */
package tk.beldavio.ical.processor._export;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class ExportConfiguration implements Serializable {
    private boolean writeBackUid = false;
    private boolean exportDeletedEvents;
	private boolean purgeCalendarAfterTransfer = false;

    /**
     * Decodes the mask. For example, flags 3 sets both options and flags 2 sets only
     * purgeCalendarAfterTransfer. Higher bits are ignored.
     */
    public ExportConfiguration(int flags) {
        this.writeBackUid = hasFlag(flags, 1);
        this.purgeCalendarAfterTransfer = hasFlag(flags, 1 << 1);
    }

    public static ExportConfiguration fromBundle(Bundle b) {
        return fromBundle(b, true);
    }

    /**
     * -1 marks a missing key, because getFlags never yields a negative value. With
     * defaultConfiguration true, a missing key or a null bundle gives an all-false configuration
     * (flags 0). With false, it gives null.
     */
    public static ExportConfiguration fromBundle(Bundle b, boolean defaultConfiguration) {
        int configuration = -1;
        if (b != null) {
            configuration = b.getInt("exportConfiguration", -1);
        }
        if (configuration == -1) {
            if (defaultConfiguration) {
                configuration = 0;
            } else {
                return null;
            }
        }
        return new ExportConfiguration(configuration);
    }

    public static ExportConfiguration fromIntent(Intent i) {
        return fromIntent(i, true);
    }

    /**
     * Follows the same rules as fromBundle, reading from the intent extras instead.
     */
    public static ExportConfiguration fromIntent(Intent i, boolean defaultConfiguration) {
        int configuration = -1;
        if (i != null) {
            configuration = i.getIntExtra("exportConfiguration", -1);
        }
        if (configuration == -1) {
            if (defaultConfiguration) {
                configuration = 0;
            } else {
                return null;
            }
        }
        return new ExportConfiguration(configuration);
    }

    public boolean isExportDeletedEvents() {
        return exportDeletedEvents;
    }

    public void setExportDeletedEvents(boolean exportDeletedEvents) {
        this.exportDeletedEvents = exportDeletedEvents;
    }

    /**
     * Inverse of the int constructor, so new ExportConfiguration(c.getFlags()) matches c in both
     * flagged options.
     */
    public int getFlags() {
        int configuarion = 0;
        if (isWriteBackUid()) {
            configuarion += 1;
        }
		if(isPurgeCalendarAfterTransfer()) {
			configuarion += 1 << 1;
		}
        return configuarion;
    }

    public boolean isWriteBackUid() {
        return writeBackUid;
    }

    public void setWriteBackUid(boolean writeBackUid) {
        this.writeBackUid = writeBackUid;
    }

    private boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public void putInto(Bundle b) {
        b.putInt("exportConfiguration", getFlags());
    }

    public void putInto(Intent i) {
        i.putExtra("exportConfiguration", getFlags());
    }

    /**
     * Hashes the mask alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return 31 + getFlags();
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (isWriteBackUid()) {
			appendFlag(sb, "writeUID");
		}
        if (isExportDeletedEvents()) {
            appendFlag(sb, "exportDel");
        }
		if (isPurgeCalendarAfterTransfer()) {
			appendFlag(sb, "delCalAfter");
		}
		
		// The prefix is inserted after the flags so that appendFlag's length check sees only flag
		// names. With writeBackUid alone the result is "Exportconfig [writeUID]".
		sb.insert(0, "Exportconfig [");
		sb.append("]");
		
		return sb.toString();
    }

	public boolean isPurgeCalendarAfterTransfer() {
		return purgeCalendarAfterTransfer;
	}

	public void setPurgeCalendarAfterTransfer(boolean purgeCalendarAfterTransfer) {
		this.purgeCalendarAfterTransfer = purgeCalendarAfterTransfer;
	}

	private void appendFlag(StringBuilder sb, String str) {
		if (sb.length() > 0) {
			sb.append(",");
		}
		sb.append(str);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExportConfiguration other = (ExportConfiguration) obj;
		if (this.getFlags() != other.getFlags())
			return false;
		return true;
	}
}
