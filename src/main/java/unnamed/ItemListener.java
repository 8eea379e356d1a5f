/*
 * Callback contract for item click, change and removal events, each carrying a Response.
 */
package unnamed;

public interface ItemListener {
    void onItemClicked(Response response);

    void onItemChanged(Response response);

    void onItemRemoved(Response response);
}
