/**
 * Unchecked exception that only passes its message to RuntimeException.
 */
public final class InternalStateException extends RuntimeException {
   public InternalStateException(String message) {
      super(message);
   }
}
