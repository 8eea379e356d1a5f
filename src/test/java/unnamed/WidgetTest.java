/*
 * Checks widget classes directly, outside any screen, once the program has started and shown the
 * login screen. It covers focus moves and button actions on a LoginForm, blank or out-of-range
 * input, and layouts that must not shift when the same data is loaded twice.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget toolkit: a LoginForm built as LoginScreen builds it, with focus moves and the focused button's action. */
public class WidgetTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
        App.await(LoginScreen.class);
    }

    @Test
    public void formFocusMovesAndFiresTheFocusedAction() throws Exception {
        final StringBuffer fired = new StringBuffer();
        LoginForm form = new LoginForm();
        InputField id = form.addTextField("/login_id.png", "nickname", action("id", fired));
        InputField pw = form.addTextField("/login_pw.png", "password", action("pw", fired));
        form.addButton("/login_noid.png", "/login_noid.png", null);
        form.addButton("/login_butlogin.png", "/login_butlogin.png", action("login", fired));
        assertEquals(3, form.state.items.size());

        // Focus trace: focusFirst puts the focus on the nickname field, and two nextVisible calls
        // reach the login button. A third returns null at the end and leaves the focus there, so
        // invokeSelect fires login. previousVisible then steps to the password field (fires pw)
        // and to the nickname field. One more returns null at the top, and the last invokeSelect
        // fires id, giving "login pw id ".
        form.state.focusFirst();
        assertTrue(id.isCurrent());
        form.state.nextVisible();
        assertTrue(pw.isCurrent());
        form.state.nextVisible();
        assertNull(form.state.nextVisible());
        form.state.invokeSelect();
        form.state.previousVisible();
        form.state.invokeSelect();
        form.state.previousVisible();
        assertNull(form.state.previousVisible());
        form.state.invokeSelect();
        assertEquals("login pw id ", fired.toString());
        form.release();
    }

    @Test
    public void widgetsTakeBlankAndOutOfRangeInput() throws Exception {
        DatePicker picker = new DatePicker();
        // The day is clamped to February's 28 days, and the third item, the day field, shows 28 as
        // its prompt.
        picker.build(2023, 2, 31, 0, 0); // 31 February: the day row is not built yet
        assertEquals(28, picker.day);
        assertEquals("28", ((InputField) picker.state.items.elementAt(2)).promptLines[0]);

        // These calls assert nothing: the test passes as long as painting, clearing, laying out
        // and building on null or empty input throw no exception.
        Graphics g = Image.createImage(100, 40).getGraphics();
        InputField field = new InputField(null); // no prompt, no text
        field.paint(g);
        field.setPrompt("prompt");
        field.clear();
        field.paint(g);

        SelectableItem blank = new SelectableItem(null);
        blank.setLabelText("");
        blank.layout();
        blank.layoutAt(0, 0);

        HtmlContainer empty = new HtmlContainer(null);
        empty.buildContent(new Vector());
        assertEquals(0, empty.items.size());
    }

    @Test
    public void friendCardLoadedAgainStaysInPlace() throws Exception {
        Hashtable group = new Hashtable();
        group.put("group_name", "work");
        group.put("friends_count", "2");
        FriendCard card = new FriendCard(null);
        card.loadGroup(group);
        // A second load of the same group must leave the icon and the name where the first load
        // put them.
        int[] first = {card.icon.offsetX, card.icon.offsetY, card.nameLabel.offsetX};
        card.loadGroup(group);
        assertArrayEquals(first, new int[] {card.icon.offsetX, card.icon.offsetY, card.nameLabel.offsetX});
    }

    private static ButtonAction action(final String name, final StringBuffer fired) {
        return new ButtonAction() {
            public void onAction(Widget w, int index) {
                // Each fired action appends its name and a space, so fired records the order in
                // which actions ran.
                fired.append(name).append(' ');
            }
        };
    }
}
