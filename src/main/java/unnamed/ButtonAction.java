/*
 * Marker subtype of OnActionListener that adds no members.
 */
package unnamed;

public interface ButtonAction extends OnActionListener {
}
