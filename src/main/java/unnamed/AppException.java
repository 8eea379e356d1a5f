/*
 * Checked exception carrying a message, taken directly or from another throwable.
 */
package unnamed;

public final class AppException extends Exception {
   public AppException(Throwable cause) {
      super(cause.getMessage());
   }

   public AppException(String message) {
      super(message);
   }
}
