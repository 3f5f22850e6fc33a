/*
 * Wraps the cause of a failed account migration with the migration error string resource.
 */
package tk.beldavio.ical.tools.caldav;

import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.icalimportexport.premium.R;

public class MigrationException extends ResourceException {
    public MigrationException(Throwable e) {
        super(R.string.activity_caldavoverview_migrationerror, e);
    }
}
