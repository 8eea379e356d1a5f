/*
 * Holds one instance of each screen, indexed by id, and a stack of active screens whose top is
 * element 0. dispatch either runs one update step or forwards a key to the top screen. Each update
 * first reads the byte the top screen saved, maps it through dispatchCommand to a push, pop or
 * switch, and then either shows the screen's dialog or calls its onUpdate. paint always draws the
 * top screen, and checkTouchDirection turns pointer movement into the same direction codes that
 * screens use for keys.
 */
package unnamed;

import com.obtario.plurk.core.ZenithMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneManager
{
	/**
	 * Slot index equals screen id; pushScreen and switchTo index it directly, so every id used
	 * must fall in 0 to 16.
	 */
	private MenuScreen[] screens = new MenuScreen[17];
	private Vector screenStack;
	/**
	 * Created when the class loads; reset sets it to null, after which getInstance returns null.
	 */
	private static SceneManager instance = new SceneManager();

	private SceneManager()
	{	this.screens[4] = new LoginScreen();
		this.screens[5] = new RegisterScreen();
		this.screens[0] = new PlurkComposeScreen();
		this.screens[2] = new FriendGroupScreen();
		this.screens[3] = new MoreScreen();
		this.screens[1] = new AllTimelineScreen();
		this.screens[6] = new MyTimelineScreen();
		this.screens[7] = new PrivateTimelineScreen();
		this.screens[8] = new RespondedTimelineScreen();
		this.screens[9] = new UnreadTimelineScreen();
		this.screens[10] = new PlurkDetailScreen();
		this.screens[11] = new GroupCreateScreen();
		this.screens[12] = new FriendScreen();
		this.screens[13] = new FriendSearchScreen();
		this.screens[14] = new SearchPlurkScreen();
		this.screens[15] = new FriendManagerScreen();
		this.screens[16] = new ImageUploadScreen();

		int i = this.screens.length;
		// Each screen's markIndex starts as its own slot index.
		while (--i >= 0)
		{	if (this.screens[i] != null)
			{	this.screens[i].markIndex = (byte) i;
			}
		}
		// The overrides below group screens 6 to 10 and 14 under markIndex 1 and screens 11 to 13
		// and 15 under markIndex 2.
		this.screens[6].markIndex = (byte) 1;
		this.screens[7].markIndex = (byte) 1;
		this.screens[8].markIndex = (byte) 1;
		this.screens[9].markIndex = (byte) 1;
		this.screens[10].markIndex = (byte) 1;
		this.screens[14].markIndex = (byte) 1;
		this.screens[11].markIndex = (byte) 2;
		this.screens[12].markIndex = (byte) 2;
		this.screens[13].markIndex = (byte) 2;
		this.screens[15].markIndex = (byte) 2;

		this.screenStack = new Vector();
		// The stack starts with the login screen, so currentScreen always has an element to
		// return.
		this.pushScreen((byte) 4);
	}

	public static synchronized SceneManager getInstance() { return instance; }

	//---------------------------------------------------------------------------------------------
	// painting state machine
	/**
	 * Entry for update and key events.
	 * @param action 0 to update, 1 to forward a key event.
	 * @param modifier event code to forward.
	 * @param longPress long press flag.
	 */
	public final void dispatch(int action, int modifier, boolean longPress)
	{	switch (action)
		{
		case 0:
			//-----------------------------------------------------------------------------------------
			// update current state machine: dispatch logic
			this.updateCurrent();
			break;
		case 1:
			this.forwardEvent(modifier, longPress);
			break;
		}
	}

	/**
	 * Entry for painting state machine.
	 */
	public final void paint(Graphics graphics)
	{	//-----------------------------------------------------------------------------------------
		// current screen
		MenuScreen current = this.currentScreen();

		//-----------------------------------------------------------------------------------------
		// reset graphics
		graphics.setFont(Display2.plainFont);

		//-----------------------------------------------------------------------------------------
		// draw background
		current.drawBackground(graphics);

		//-----------------------------------------------------------------------------------------
		// draw menu screen
		current.paint(graphics);

		//-----------------------------------------------------------------------------------------
		// draw frame
		current.paintFrame(graphics);
	}

	/**
	 * Update current state machine: dispatch logic.
	 */
	private void updateCurrent()
	{	//-----------------------------------------------------------------------------------------
		// state and message queue event
		this.processQueue();

		//-----------------------------------------------------------------------------------------
		// current screen
		MenuScreen current = this.currentScreen();

		//-----------------------------------------------------------------------------------------
		// dispatch to current stack block
		if (current.isWaiting())
		{	ZenithMIDlet.getInstance().setOverlay(current.getDialog());
		}
		else { current.onUpdate(); }
	}

	/**
	 * Set to pause state.
	 */
	public final void pause()
	{	MenuScreen current = this.currentScreen();
		// Clears the waiting flag of the top screen only.
		current.setWaiting(false);
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Forward key.
	 * @param keyCode
	 * @param longPress
	 */
	private void forwardEvent(int keyCode, boolean longPress)
	{	MenuScreen current = this.currentScreen();
		// The handler's boolean result is not used here.
		current.handleEvent(keyCode, longPress);
	}

	//---------------------------------------------------------------------------------------------
	public final int queryFirstValue(int x, int y)
	{	//-----------------------------------------------------------------------------------------
		// first value of the current screen's index buffer
		MenuScreen current = this.currentScreen();
		// x and y are not read; the result depends only on the top screen's index buffer, which
		// must have at least one element.
		int[] hit = current.getIndexBuffer();
		return hit[0];
	}

	/**
	 * Compares the pointer with the stored reference point and, once it moves more than 10 pixels
	 * along its main axis, returns 2 (left), 5 (right), 6 (down) or 1 (up) and moves the reference
	 * point there. With Pointer at (100,50) and input (85,52), dx is 15 and dy is 2, and 85+10 <
	 * 100, so the result is 2. Equal dx and dy, or movement within the threshold, return 0 and
	 * keep the reference point.
	 */
	public final int checkTouchDirection(int x, int y)
	{	//-----------------------------------------------------------------------------------------
		// axis
		int dx = Math.abs(x - Pointer.x);
		int dy = Math.abs(y - Pointer.y);

		//-----------------------------------------------------------------------------------------
		// x
		if (dx > dy)
		{	if (x + 10 < Pointer.x)
			{	Display2.inputGap = 100;
				setReferencePoint(x, y);
				return 2;
			}
			else if (x - 10 > Pointer.x)
			{	Display2.inputGap = 100;
				setReferencePoint(x, y);
				return 5;
			}
		}
		else if (dx < dy)
		{	//-----------------------------------------------------------------------------------------
			// y
			if (y - 10 > Pointer.y)
			{	// down
				Display2.inputGap = 100;
				setReferencePoint(x, y);
				return 6;
			}
			else if ((y + 10) < Pointer.y)
			{	// up
				Display2.inputGap = 100;
				setReferencePoint(x, y);
				return 1;
			}
		}

		return 0;
	}

	private static void setReferencePoint(int x, int y)
	{	Pointer.x = x;
		Pointer.y = y;
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Reset menu screens.
	 */
	public final void reset()
	{	this.screenStack = null;
		this.screens = null;
		this.instance = null;
	}

	//---------------------------------------------------------------------------------------------
	public static final byte EVENT_BACK = (byte) -99;

	public static final byte EVENT_POST_LOGIN = (byte) 0;
	public static final byte EVENT_POST_REGISTER = (byte) 1;
	public static final byte EVENT_POST_LOGOUT = (byte) -2;
	public static final byte EVENT_POST_PROFILE = (byte) -3;
	public static final byte EVENT_POST_TOP_TIME_LINE = (byte) 6;
	public static final byte EVENT_POST_FILTER_TIME_LINE = (byte) 7;
	public static final byte EVENT_POST_FILTER_MENU = (byte) 8;
	public static final byte EVENT_POST_COMPOSE = (byte) 9;
	public static final byte EVENT_POST_DETAIL = (byte) 10;
	public static final byte EVENT_POST_GROUP_CREATE = (byte) 11;
	public static final byte EVENT_POST_FRIEND_CENTER = (byte) 12;
	public static final byte EVENT_POST_FRIEND_ADD = (byte) 13;
	public static final byte EVENT_POST_FILTER_SEARCH = (byte) 14;
	public static final byte EVENT_POST_FRIEND_MANAGE = (byte) 15;
	public static final byte EVENT_POST_UPLOAD = (byte) 16;

	private void processQueue()
	{	//-----------------------------------------------------------------------------------------
		// current screen
		MenuScreen current = this.currentScreen();

		//-----------------------------------------------------------------------------------------
		// issued event
		Byte event = current.isWaiting() ? null : current.getSavedByte();
		if (event != null)
		{	this.dispatchCommand(event.byteValue());
			current.clearSavedByte();
		}
	}

	private void dispatchCommand(byte event)
	{	//-----------------------------------------------------------------------------------------
		// check event
		MenuScreen previous = null;
		switch (event)
		{
		// Every case returns, and any byte not listed is dropped without effect.
		case EVENT_BACK:			{ this.popScreen(); return; }
		case EVENT_POST_PROFILE:
			this.switchTo((byte) 1);
			// After switchTo the target is the only stack entry, so element 0 here is screen 1,
			// which is put into state 20.
			previous = (MenuScreen) this.screenStack.elementAt(0);
			previous.setState(20);
			return;
		case EVENT_POST_LOGOUT:
			PlurkStore.reset();
			ProfileStore.reset();
			this.switchTo((byte) 4); return;
		case -1:					{ this.pushScreen((byte) 0); return; }
		case EVENT_POST_LOGIN:		{ this.switchTo((byte) 0); return; }
		case EVENT_POST_REGISTER:	{ this.switchTo((byte) 1); return; }
		case 2:						{ this.switchTo((byte) 2); return; }
		case 3:						{ this.switchTo((byte) 3); return; }
		case 4:						{ this.pushScreen((byte) 4); return; }
		case 5:						{ this.pushScreen((byte) 5); return; }
		case EVENT_POST_TOP_TIME_LINE:	{ this.switchTo((byte) 6); return; }
		case EVENT_POST_FILTER_TIME_LINE: { this.switchTo((byte) 7); return; }
		case EVENT_POST_FILTER_MENU: { this.switchTo((byte) 8); return; }
		case EVENT_POST_COMPOSE:	{ this.switchTo((byte) 9); return; }
		case EVENT_POST_DETAIL:		{ this.pushScreen(SceneManager.EVENT_POST_DETAIL); return; }
		case EVENT_POST_GROUP_CREATE: { this.pushScreen(SceneManager.EVENT_POST_GROUP_CREATE); return; }
		case EVENT_POST_FRIEND_CENTER: { this.pushScreen(SceneManager.EVENT_POST_FRIEND_CENTER); return; }
		case EVENT_POST_FRIEND_ADD: { this.switchTo((byte) 13); return; }
		case EVENT_POST_FILTER_SEARCH: { this.switchTo((byte) 14); return; }
		case EVENT_POST_FRIEND_MANAGE: { this.switchTo((byte) 15); return; }
		case EVENT_POST_UPLOAD:			{ this.pushScreen(SceneManager.EVENT_POST_UPLOAD); return; }
		}
	}

	//---------------------------------------------------------------------------------------------
	private void pushScreen(byte id) { this.screenStack.insertElementAt(this.screens[id], 0); }

	/**
	 * Top of the stack; throws when the stack is empty.
	 */
	private MenuScreen currentScreen() { return (MenuScreen) this.screenStack.elementAt(0); }

	/**
	 * Needs at least two entries: the top is removed and reset, and onLeave runs on the screen it
	 * uncovers.
	 */
	private void popScreen()
	{	MenuScreen current = (MenuScreen) this.screenStack.elementAt(0);
		this.screenStack.removeElementAt(0);
		current.reset();
		MenuScreen previous = (MenuScreen) this.screenStack.elementAt(0);
		previous.onLeave();
	}

	/**
	 * Leaves only the target on the stack: it is appended at the end, then every entry ahead of it
	 * is removed and reset in turn. onLeave runs only when the target's state is not 0.
	 */
	private void switchTo(byte id)
	{	//-----------------------------------------------------------------------------------------
		// clear state machines
		this.screenStack.addElement(this.screens[id]);

		//-----------------------------------------------------------------------------------------
		// pop to current screen
		MenuScreen current = null;
		while (this.screenStack.size() > 1)
		{	current = (MenuScreen) this.screenStack.elementAt(0);
			this.screenStack.removeElementAt(0);
			current.reset();
		}

		//-----------------------------------------------------------------------------------------
		// enter top
		if (this.screens[id].state != 0)
		{	this.screens[id].onLeave(); }
	}
}
