package unnamed;

/**
 * Timeline of unread plurks, loaded from the network in pages.
 */
public final class UnreadTimelineScreen extends PlurkListScreen
{

    public final void init()
    {
        super.init();
        filterType = null;
        includeRead = null;
        includeOwn = null;
        setHeader("/title_noreadplurk.png");
    }

    public final void onPause()
    {
        super.onPause();
        // Unlike the other entries, this one changes this screen's state to 20 instead of storing
        // a byte.
        content.addItem("/menu_wupdate2.png", "/menu_wupdate.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setState(20);
            }
        });
        content.addItem("/menu_wall2.png", "/menu_wall.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)1);
            }
        });
        content.addItem("/menu_wmy2.png", "/menu_wmy.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)6);
            }
        });
        content.addItem("/menu_wprivate2.png", "/menu_wprivate.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)7);
            }
        });
        content.addItem("/menu_wresponse2.png", "/menu_wresponse.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)8);
            }
        });
    }

    public final void requestLoadNew()
    {
        // The count "20" is passed on every request, together with postedFrom for newer plurks.
        firstPosted = "20";
        NetworkClient.getInstance().requestUnreadPlurks(this, postedFrom, firstPosted);
    }

    public final void requestLoadOld()
    {
        firstPosted = "20";
        // Older pages pass an empty string in place of postedFrom.
        NetworkClient.getInstance().requestUnreadPlurks(this, "", firstPosted);
    }
}
