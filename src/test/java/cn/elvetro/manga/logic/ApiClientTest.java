package cn.elvetro.manga.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server client: a signed form post, its gzip reply parsed, and the server's re-key answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.startForApp();
		Context context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void signedLoginIsReKeyedThenAnswered() {
		// A new client signs with its built-in key, which the server answers with ret 2 and a new
		// key; the client signs again with that key and gets the real reply.
		LoginResponse reply = new ApiClient().loginBuka("editor", "editor-pass");
		assertEquals(0, reply.code);
		assertEquals(1, reply.uid);
		assertEquals("editor", reply.username);
		assertEquals(32, reply.token.length());
	}

	@Test
	public void replyThatIsNotJsonIsNoSuccess() {
		// A body that is not JSON (an error page from a proxy, say) gives no reply, which every
		// caller shows as a failure, rather than a reply with code 0.
		assertNull(BaseResponse.parse("<html><body>502 Bad Gateway</body></html>"));
	}
}
