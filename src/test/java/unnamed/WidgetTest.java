package unnamed;

import static org.junit.Assert.*;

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

    private static ButtonAction action(final String name, final StringBuffer fired) {
        return new ButtonAction() {
            public void onAction(Widget w, int index) {
                fired.append(name).append(' ');
            }
        };
    }
}
