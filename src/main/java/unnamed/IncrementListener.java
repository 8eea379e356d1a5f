package unnamed;

/**
 * Listener type for a spinner's increment action, passed to setClickHandler.
 */
public interface IncrementListener extends OnActionListener {
}
