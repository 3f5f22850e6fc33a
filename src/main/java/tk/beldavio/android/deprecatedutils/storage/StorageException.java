package tk.beldavio.android.deprecatedutils.storage;

/**
 * Exception for storage problems
 */
public class StorageException extends Exception {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4316162019385975766L;
    /**
     * Stays 0 unless set. In RestStorageModel it is set only on the not-isSuccessful() path of
     * execute.
     */
    private int statusCode;

    public StorageException() {
        super();
    }

    public StorageException(String detailMessage) {
        super(detailMessage);
    }

    public StorageException(Throwable throwable) {
        super(throwable);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
