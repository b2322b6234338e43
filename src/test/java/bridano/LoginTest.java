package bridano;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 5: log in, reach the roster. */
public class LoginTest {
	@Test
	public void logsInAndShowsTheRoster() throws Exception {
		ChatScreen cs = App.login("alice");
		assertEquals(new Integer(4), App.get(cs, "state"));
		assertSame(cs, App.current());
	}
}
