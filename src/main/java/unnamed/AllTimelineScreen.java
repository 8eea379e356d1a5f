/*
 * Configures the all-timeline variant of the shared list screen. init nulls the three inherited
 * filter fields and sets its header image. onPause runs super.onPause, then appends five entries
 * to the inherited popup: the first enters state 20, and the other four each call setSavedByte
 * with one of the codes 6 to 9.
 */
package unnamed;

public final class AllTimelineScreen extends PlurkListScreen
{

	public final void init()
	{
		super.init();
		filterType = null;
		includeRead = null;
		includeOwn = null;
		setHeader("/title_allplurk.png");
	}
	
	public final void onPause()
	{
		super.onPause();
		content.addItem("/menu_wupdate2.png",   "/menu_wupdate.png",  new ButtonAction(){ public final void onAction(Widget sender, int index){setState(20);}});
		content.addItem("/menu_wmy2.png",       "/menu_wmy.png",      new ButtonAction(){ public final void onAction(Widget sender, int index){setSavedByte((byte)6); } });
		content.addItem("/menu_wprivate2.png",  "/menu_wprivate.png", new ButtonAction(){ public final void onAction(Widget sender, int index){setSavedByte((byte)7); } });
		content.addItem("/menu_wresponse2.png", "/menu_wresponse.png",new ButtonAction(){ public final void onAction(Widget sender, int index){setSavedByte((byte)8); } });
		content.addItem("/menu_wnoread2.png",   "/menu_wnoread.png",  new ButtonAction(){ public final void onAction(Widget sender, int index){setSavedByte((byte)9); } });
	}
}
