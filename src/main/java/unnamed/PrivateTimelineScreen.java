/*
 * Sets up the shared plurk list for the private timeline. init sets its filters and header,
 * onPause adds a refresh item and view-switching items to the menu the superclass builds, and
 * requestLoadOld fetches with firstPosted.
 */
package unnamed;

final public class PrivateTimelineScreen extends PlurkListScreen
{
	public final void init()
	{
		super.init();
		filterType = null;
		includeRead = null;
		// Only includeOwn is set; the null filters are passed to the request as they are.
		includeOwn = Boolean.TRUE;
		setHeader("/title_priviteplurk.png");
	}

	public final void onPause()
	{
		super.onPause();

		// Refresh enters state 20; the other items post saved bytes 1, 6, 8 and 9.
		content.addItem("/menu_wupdate2.png", "/menu_wupdate.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setState(20);
			}			
		});
		content.addItem("/menu_wall2.png", "/menu_wall.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setSavedByte((byte) 1);
			}			
		});
		content.addItem("/menu_wmy2.png", "/menu_wmy.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setSavedByte((byte) 6);
			}			
		});
		content.addItem("/menu_wresponse2.png", "/menu_wresponse.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setSavedByte((byte) 8);
			}			
		});
		content.addItem("/menu_wnoread2.png", "/menu_wnoread.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setSavedByte((byte) 9);
			}			
		});
	}

	public final void requestLoadOld()
	{
		// Uses loadNew with an empty first argument, firstPosted and the filters set in init.
		NetworkClient.getInstance().loadNew(this, "", firstPosted, filterType, includeRead, includeOwn);
	}
}
