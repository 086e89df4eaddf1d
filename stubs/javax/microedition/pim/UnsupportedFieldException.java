package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API: the field is not supported by the list. */
public class UnsupportedFieldException extends RuntimeException {
    public UnsupportedFieldException(String message) {
        super(message);
    }
}
