package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void logsIn() throws Exception {
        App.start();
        FilterMenuScreen s = App.login("alice", "alice123");
        assertNotNull(s);
    }
}
