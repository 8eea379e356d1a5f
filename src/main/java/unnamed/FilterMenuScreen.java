package unnamed;

public final class FilterMenuScreen extends PlurkListScreen
{

	public final void init()
	{
		super.init();
		titleImage = subtitleImage = footerImage = null;
		setHeader("/title_allplurk.png");
	}
	
	public final void onPause()
	{
		super.onPause();
		popupMenu.addItem("/menu_wupdate2.png",   "/menu_wupdate.png",  new ButtonAction(){ public final void onAction(Widget sender, int index){screen.setState(20);}private final FilterMenuScreen screen = FilterMenuScreen.this;});
		popupMenu.addItem("/menu_wmy2.png",       "/menu_wmy.png",      new ButtonAction(){ public final void onAction(Widget sender, int index){dispatchCommand((byte)6); } });
		popupMenu.addItem("/menu_wprivate2.png",  "/menu_wprivate.png", new ButtonAction(){ public final void onAction(Widget sender, int index){dispatchCommand((byte)7); } });
		popupMenu.addItem("/menu_wresponse2.png", "/menu_wresponse.png",new ButtonAction(){ public final void onAction(Widget sender, int index){dispatchCommand((byte)8); } });
		popupMenu.addItem("/menu_wnoread2.png",   "/menu_wnoread.png",  new ButtonAction(){ public final void onAction(Widget sender, int index){dispatchCommand((byte)9); } });
	}
}
