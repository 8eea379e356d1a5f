/*
 * Shows a small menu with two icon buttons: one opens a scrolling list of pending items under it,
 * and the other clears both stores and shuts the application down. State 1 is the menu, where keys
 * move focus between the buttons or ask the scene manager to switch tabs; state 10 shows the item
 * list, where keys scroll it and event -2000 closes it again. The list exists only in state 10, so
 * paint, key handling and setState all expect it to be set before that state is entered.
 */
package unnamed;

import com.obtario.plurk.core.ZenithMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MoreScreen extends MenuScreen
{	private FocusManager menuList;

	private IconItem workButton;

	private IconItem logoutButton;

	/**
	 * Item list built by the work button; null whenever state is not 10.
	 */
	public ItemList listPanel;

	public final void init() {}

	public final void onStart()
	{	this.hasHeader = true;
		this.showingSpinner = false;
		this.hasOptionBar = false;
		this.hasSureButton = true;
		this.hasBackButton = false;
		this.backIsClose = true;
		super.updateLayout();

		this.menuList = new FocusManager();
		this.workButton = new IconItem(null);
		this.workButton.setListener(new ButtonAction() {
			public void onAction(Widget sender, int state)
			{	final Vector pending = ProfileOptions.getPendingItems();
				// Each item is a multi-line label spanning the screen width, built from its
				// Hashtable's "title" and "context" values.
				listPanel = new ItemList() {
					public Widget getItemAt(int index)
					{	final Hashtable theItem = (Hashtable) super.items.elementAt(index);
						final String title = (String) theItem.get("title");
						final String context = (String) theItem.get("context");

						TextLabel item = new TextLabel(null);
						item.width = Display2.screenWidth;
						item.singleLine = false;
						// The label is given title, context and the '|' separators as one string;
						// a null value would appear as "null".
						item.setText(title + "|" + context + "||");

						return item;
					}
				};

				// Places the list 5 pixels under the work button, which stays visible above it in
				// state 10.
				listPanel.offset = workButton.offsetY + workButton.height + 5;
				// The item action is empty, so selecting an entry does nothing.
				listPanel.populate(pending, 0, contentHeight, new ButtonAction() {
					public void onAction(Widget sender, int state)
					{
					}
				});

				// listPanel is already set here, which setState(10) needs for its focusFirst call.
				setState(10);
			}
		});
		this.workButton.selectedIcon = "/more_work.png";
		this.workButton.setText("/more_work.png");
		this.workButton.offsetX = (Display2.screenWidth - this.workButton.width) >> 1;
		this.workButton.offsetY = 20;
		this.menuList.add(this.workButton);

		this.logoutButton = new IconItem(null);
		this.logoutButton.setListener(new ButtonAction() {
			public void onAction(Widget sender, int state)
			{
				// Logout clears both stores before shutdown, the same store reset that
				// SceneManager does for its logout event.
				PlurkStore.reset();
				ProfileStore.reset();
				ZenithMIDlet.shutdown();
			}
		});
		this.logoutButton.selectedIcon = "/more_logout.png";
		this.logoutButton.setText("/more_logout.png");
		this.logoutButton.offsetX = (Display2.screenWidth - this.logoutButton.width) >> 1;
		// Stacks the logout button 20 pixels under the work button; both are centred horizontally.
		this.logoutButton.offsetY = this.workButton.offsetY + this.workButton.height + 20;
		this.menuList.add(this.logoutButton);

		this.menuList.focusFirst();
	}

	public final void onPause() {};

	//---------------------------------------------------------------------------------------------
	public final boolean handleEvent(int event, boolean longPress)
	{	if (super.handleKey(event))
		{	return true; }

		//-----------------------------------------------------------------------------------------
		// input state
		if (state == 1)
		{	if (event == 1) { this.menuList.previousVisible(); }
			else if (event == 6) { this.menuList.nextVisible(); }
			else if (event == 8) { this.menuList.invokeSelect(); }
			else if (event == 2) { super.setSavedByte((byte) 2); }
			else if (event == 5) { super.setSavedByte((byte) 0); }
		}
		else if (state == 10)
		{	if (event == 1)
			{	if (this.listPanel.state.previousVisible() != null) { this.listPanel.relayoutVisible(); }
			}
			else if (event == 6)
			{	if (this.listPanel.state.nextVisible() != null) { this.listPanel.relayoutVisible(); }
			}
			else if (event == 8) {}
			else if (event == -2000)
			{	this.listPanel.release();
				this.listPanel = null;
				this.menuList.focusFirst();
				this.setState(1);
			}
		}

		// Events are never reported as consumed here, even when handled above.
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// update state
	public final void onUpdate()
	{	if (updateState()) { return; }
	}

	public final void paint(Graphics graphics)
	{	//-----------------------------------------------------------------------------------------
		// input state
		if (state == 1)
		{	this.workButton.paint(graphics);
			this.logoutButton.paint(graphics);
		}
		else if (state == 10)
		{	this.workButton.paint(graphics);
			this.listPanel.paint(graphics);
		}
	}

	//---------------------------------------------------------------------------------------------
	// state transition
	public final void setState(int state)
	{	super.setState(state);

		switch (this.state)
		{
		case 1:
			this.showingSpinner = false;
			this.hasBackButton = true;
			this.backIsClose = true;
			this.hasSureButton = true;
			break;
		case 10:
			this.showingSpinner = false;
			this.hasBackButton = true;
			this.backIsClose = false;
			this.hasSureButton = false;
			this.listPanel.state.focusFirst();
			break;
		default:
			// Any state other than 1 or 10 shows the spinner and hides both buttons.
			this.showingSpinner = true;
			this.hasBackButton = false;
			this.hasSureButton = false;
			break;
		}

		super.updateLayout();
	}

	//---------------------------------------------------------------------------------------------
	// event handler
	public final void onItemClicked(Response res) {}

	public final void onItemChanged(Response res) {}

	//---------------------------------------------------------------------------------------------
	public final int[] getIndexBuffer() { return new int[1]; }

	public final void onLeave() {};

	public final void reset()
	{	//-----------------------------------------------------------------------------------------
		// menu list
		this.menuList.clear();
		this.menuList = null;

		//-----------------------------------------------------------------------------------------
		// work button
		this.workButton.release();
		this.workButton = null;

		//-----------------------------------------------------------------------------------------
		// log out button
		this.logoutButton.release();
		this.logoutButton = null;

		super.reset();
	}
}
