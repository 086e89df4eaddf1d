/**
This exception is used when the user cancelled something interactively.
*/

public final class UserCancelledException extends RuntimeException {

    /**
     * Defaults to -1. Only the two-argument constructor sets another value.
     */
    public int code = -1;

    public UserCancelledException() {
        super("User cancelled");
    }

    public UserCancelledException(String reason) {
        super(reason);
    }

    public UserCancelledException(int code, String reason) {
        super(reason);
        this.code = code;
    }

}
