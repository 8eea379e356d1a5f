/*
 * A callback that receives the widget that fired and an index.
 */
package unnamed;

public interface OnActionListener {
  void onAction(Widget widget, int index);
}
