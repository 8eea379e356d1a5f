/*
 * Lists contacts and adds a chosen friend to, or removes one from, the group named in
 * ProfileStore. While state is 1, keys move and fire focus in the contact page. Picking a friend
 * entry goes to state 10 to add or 13 to remove. onUpdate then sends the network call and waits in
 * 11 or 14. The response callbacks either update the cached member list and pass through 12 or 15
 * back to 0, or show a failure message and return to 1.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendScreen extends MenuScreen {

  private String groupName;
  private FriendGroupPage contacts;
  private String friendUid;
  
  public final void init() {
    ProfileStore store = ProfileStore.getInstance();
    groupName = store.groupName;
  }

  public final void onStart() {
    hasHeader = true;
    hasOptionBar = false;
    hasSureButton = true;
    hasBackButton = true;
    updateLayout();
  }
  
  public final void onPause() {
  }
  
  /**
   * Key 1 moves focus back and 6 forward, relaying out only when focus actually moved; 8 fires the
   * focused entry's listener, and -2000 saves the back event. All of these return false; only
   * handleKey can consume a key.
   */
  public final boolean handleEvent(int keyCode, boolean trigger) {
    if (handleKey(keyCode)) {
      return true;
    }

    if (state == 1) {
      if (keyCode == 1) {
        if (contacts.state.previousVisible() != null) {
          contacts.relayoutVisible();
        }
      }
      else if (keyCode == 6) {
        if (contacts.state.nextVisible() != null) {
          contacts.relayoutVisible();
        }
      }
      else if (keyCode == 8) {
        contacts.state.invokeSelect();
      }
      else if (keyCode == -2000) {
        setSavedByte(SceneManager.EVENT_BACK);
      }
    }
    
    return false;
  }

  /**
   * Builds a fresh contact page and opens the member list with an empty Vector, always returning
   * false.
   */
  public final boolean isLoading() {
    contacts = new FriendGroupPage();
    openMemberList(contacts, false, true, true, false, new Vector());
    return false;
  }

  public final void onUpdate() {
    if (updateState()) {
      return;
    }
    
    if (state == 10) {
      NetworkClient primaryClient = NetworkClient.getInstance();
      primaryClient.addToGroup(this, groupName, friendUid);
      setState(11);
    }
    else if (state == 12) {
      setState(0);
    }
    else if (state == 13) {
      NetworkClient client = NetworkClient.getInstance();
      client.removeFromGroup(this, groupName, friendUid);
      setState(14);
    }
    else if (state == 15) {
      setState(0);
    }
  }

  public final void paint(Graphics g) {
    contacts.paint(g);
  }

  /**
   * States 0 and 10 to 15 show the spinner and hide every button, and state 1 restores the buttons
   * and focus. Any other state keeps the current flags, and updateLayout runs either way.
   */
  public final void setState(int state) {
    super.setState(state);

    switch (this.state) {
      case 0: 
      case 10: 
      case 11: 
      case 12: 
      case 13: 
      case 14: 
      case 15: {
        showingSpinner = true;
        hasOptionBar = false;
        hasSureButton = false;
        hasBackButton = false;
        break;
      }      
      case 1: {
        showingSpinner = false;
        hasOptionBar = false;
        hasSureButton = true;
        hasBackButton = true;
        contacts.state.resetFirst();
        break;
      }      
    }
    
    updateLayout();
  }

  public final void onItemSelected(Widget w, int index) {
    Hashtable data = contacts.getItem(index);
    
    String uid = (String)data.get("uid");
    String acttype = (String)data.get("acttype");
    String more = (String)data.get("more");
    // An entry carrying a more key switches the page to its acttype category instead of acting on
    // a friend.
    if (more != null) {
      contacts.setCategory(acttype);
      setListHandler(contacts);
    }
    else if ("friend".equals(acttype)) {
      friendUid = uid;
      int nextState;
      
      // The sign of ProfileStore mode picks adding versus removing; mode 0 leaves the state alone.
      if (ProfileStore.getInstance().mode > 0) {
        nextState = 10;
      }
      else if (ProfileStore.getInstance().mode < 0) {
        nextState = 13;
      }
      else {
        return;
      }
      setState(nextState);
    }
  }

  public final void onItemClicked(Response r) {
    if (state == 11) {
      showErrorDialog(r, "加入朋友成功");
      // Keeps the cached group members in step with the group after the add response.
      Vector members = ProfileStore.getInstance().getGroupMembers(groupName);
      members.addElement(friendUid);
      setState(12);
    }
    else if (state == 14) {
      showErrorDialog(r, "移除朋友成功");
      Vector members = ProfileStore.getInstance().getGroupMembers(groupName);
      members.removeElement(friendUid);
      setState(15);
    }
  }

  public final void onItemChanged(Response r) {
    if (state == 11) {
      showErrorDialog(r, "加入朋友失敗");
    }
    else if (state == 14) {
      showErrorDialog(r, "移除朋友失敗");
    }
    else {
      return;
    }
    setState(1);
  }
  
  public final int[] getIndexBuffer() {
    return new int[1];
  }
  
  public final void onLeave() {
    setState(0);
  }
  
  public final void reset() {
    contacts.release();
    contacts = null;
    super.reset();
  }

}
