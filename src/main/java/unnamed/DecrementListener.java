/*
 * Listener type DatePicker registers as each field's change handler.
 */
package unnamed;

public interface DecrementListener extends OnActionListener {
}
