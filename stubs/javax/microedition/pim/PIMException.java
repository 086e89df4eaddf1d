package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API (not served by MicroEmulator): a failed PIM operation. */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
