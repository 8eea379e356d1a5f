package unnamed;

public final class MainMenuScreen extends PlurkListScreen
{

    public final void init()
    {
        super.init();
        headerTitle = null;
        headerSubtitle = null;
        headerIcon = null;
        setHeader("/title_noreadplurk.png");
    }

    public final void onPause()
    {
        super.onPause();
        content.addButton("/menu_wupdate2.png", "/menu_wupdate.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setState(20);
            }
        });
        content.addButton("/menu_wall2.png", "/menu_wall.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)1);
            }
        });
        content.addButton("/menu_wmy2.png", "/menu_wmy.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)6);
            }
        });
        content.addButton("/menu_wprivate2.png", "/menu_wprivate.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)7);
            }
        });
        content.addButton("/menu_wresponse2.png", "/menu_wresponse.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)8);
            }
        });
    }

    public final void requestLoadNew()
    {
        firstPosted = "20";
        NetworkClient.getInstance().requestPlurks(this, offset, firstPosted);
    }

    public final void requestLoadOld()
    {
        firstPosted = "20";
        NetworkClient.getInstance().requestPlurks(this, "", firstPosted);
    }
}
