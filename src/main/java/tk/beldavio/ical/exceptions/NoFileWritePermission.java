/*
 * Causeless ResourceException whose message comes from the no-write-permission string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class NoFileWritePermission extends ResourceException {
    public NoFileWritePermission() {
        super(R.string.error_no_write_permission);
    }
}
