package tk.beldavio.ical.exceptions;

/**
 * The file system refused to let a file be written.
 */
public class NoFsWritePermission extends Exception {
    public NoFsWritePermission() {
    }

    public NoFsWritePermission(Throwable cause) {
        super(cause);
    }
}
