package unnamed;

public final class FriendPanelItem extends ProfileImage {
    public String value;

    public FriendPanelItem(Widget parent) {
        super(parent);
    }
}
