package tk.beldavio.ical.exceptions;

/**
 * The file system refused to let a file be read.
 */
public class NoFsReadPermission extends Exception {
    public NoFsReadPermission() {
    }

    public NoFsReadPermission(Throwable cause) {
        super(cause);
    }
}
