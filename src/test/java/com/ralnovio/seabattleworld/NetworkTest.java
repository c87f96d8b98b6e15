/*
 * Tests the request layer, ServerClient and ServerRequests2, against env.server or a throwaway
 * local HttpServer. replying() starts a server that gives every request one fixed status and body,
 * and points the backend.url system property at it. Requests made after that go there until the
 * property changes. The tests cover an identical reply with the encoding flag on and off, "-1" for
 * a failed reply, and a ServerException for a refused connection. They also check that an
 * asynchronous request delivers its reply to the listener, while a database error or an
 * unreachable server shows a dialog instead.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/** The request layer: posting, the reply encoding, the failure replies and their dialogs. */
@RunWith(AppTestRunner.class)
public class NetworkTest {
	@Rule
	public TestEnv env = new TestEnv();

	/** A local server that answers every request with the given status and body. */
	private HttpServer replying(int status, String body) throws Exception {
		// Port 0 lets the system pick a free loopback port. The handler writes the body as UTF-8
		// and declares its exact byte length.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		http.start();
		System.setProperty("backend.url", "http://127.0.0.1:" + http.getAddress().getPort());
		return http;
	}

	@Test
	public void repliesAreDecodedWhenTheRequestWasEncoded() throws Exception {
		env.register("anna@example.org", "Anna", "secret1");
		ServerClient client = ServerClient.getInstance();
		// The two calls differ only in the last flag. Both must give the same email|nickname
		// reply, compared after trimming.
		assertEquals("anna@example.org|Anna", client.loginWithEmail("anna@example.org", "secret1", true).trim());
		assertEquals("anna@example.org|Anna", client.loginWithEmail("anna@example.org", "secret1", false).trim());
	}

	@Test
	public void failedRequestIsMinusOneAndFailedConnectionThrows() throws Exception {
		HttpServer http = replying(500, "oops");
		// A 500 reply becomes the string "-1" rather than an exception.
		assertEquals("-1", ServerClient.getInstance().getRequiredAppVersion(false, true));
		http.stop(0);
		// Opening and closing a socket yields a port with nothing listening. The next request's
		// connection is refused, and the client throws SERVER_BAD_CONNECTION.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("backend.url", "http://127.0.0.1:" + closedPort);
		try {
			ServerClient.getInstance().getRequiredAppVersion(false, false);
			fail();
		} catch (ServerException e) {
			assertEquals("SERVER_BAD_CONNECTION", e.getMessage());
		}
	}

	@Test
	public void requestDeliversTheReplyToItsListenerAndDbErrorShowsItsDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] delivered = new String[1];
		// In this test the reply arrives through onFailure, which stores it; onResponse stays
		// empty.
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ServerException e) {
			}

			@Override
			public void onFailure(String reply) {
				delivered[0] = reply;
			}
		};
		// The minimum version is raised only for this request and reset in finally. The delivered
		// reply must end with it.
		GameServer.minVersion = "1.5";
		try {
			ServerRequests2.getRequiredAppVersion(activity, true, listener);
			TestEnv.settle();
		} finally {
			GameServer.minVersion = null;
		}
		assertTrue(delivered[0], delivered[0].endsWith("|1.5"));

		// The local server writes its body unencoded, so encryption is turned off before requests
		// go there.
		env.prefs().edit().putBoolean("enable_encryption", false).commit();
		HttpServer http = replying(200, "DB_CON_ERROR");
		delivered[0] = null;
		ServerRequests2.getRequiredAppVersion(activity, true, listener);
		TestEnv.settle();
		http.stop(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.communication_error), shadowOf(dialog).getTitle().toString());
		// The database error raises the communication error dialog and is never passed to the
		// listener.
		assertEquals(null, delivered[0]);

		// no server at all: after the last attempt its error shows, not "no response"
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket closes when the try block ends, which leaves the port unused.
			System.setProperty("backend.url", "http://127.0.0.1:" + socket.getLocalPort());
		}
		ServerRequests2.getRequiredAppVersion(activity, true, listener);
		TestEnv.settle();
		assertEquals(activity.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
