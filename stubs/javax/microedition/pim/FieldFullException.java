package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API: a value was added to a field that holds no more. */
public class FieldFullException extends RuntimeException {
    public FieldFullException(String message) {
        super(message);
    }
}
