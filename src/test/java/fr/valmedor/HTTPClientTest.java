/*
 * Starts a local HttpServer and sets it as the proxy of a cloned SiteThreadTPDB, so HTTPClient
 * sends absolute URLs to it. The tests cover a POST body, a 302 left unfollowed with its headers,
 * and charset detection. The server answers '/moved' with a redirect, '/latin1' with a Latin-1
 * page, and any other path by echoing the method, URI and body.
 */
package fr.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * HTTPClient asks a local server, set as the thread's HTTP proxy, for absolute URLs.
 */
public class HTTPClientTest {
	private HttpServer proxy_;
	private HTTPClient client_;

	@Before
	public void startProxy() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// proxy is set.
		proxy_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy_.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			byte[] answer;
			if (uri.endsWith("/moved")) {
				exchange.getResponseHeaders().add("Location", "http://site.example/elsewhere");
				exchange.getResponseHeaders().add("Set-Cookie", "id=42");
				answer = new byte[0];
				// A length of -1 sends the 302 with no body.
				exchange.sendResponseHeaders(302, -1);
			} else if (uri.endsWith("/latin1")) {
				exchange.getResponseHeaders().add("Content-Type", "text/html; charset=ISO-8859-1");
				answer = "Linn\u00e9".getBytes(StandardCharsets.ISO_8859_1);
				exchange.sendResponseHeaders(200, answer.length);
			} else {
				answer = (exchange.getRequestMethod() + " " + uri + " " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		proxy_.start();
		SiteThread owner = (SiteThread) SiteThreadTPDB.getMainInstance().clone();
		owner.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy_.getAddress().getPort())));
		client_ = new HTTPClient("http://site.example/page?name=Homo", owner);
	}

	@After
	public void stopProxy() {
		client_.disconnect();
		proxy_.stop(0);
	}

	private String read(String charset) throws IOException {
		StringBuilder sb = new StringBuilder();
		// A null charset leaves the choice to the client, which then uses the charset the server
		// declares.
		client_.displayResponse("main", sb, charset);
		return sb.toString();
	}

	@Test
	public void postsItsBody() throws IOException {
		client_.connect("POST", "a=1&b=2", new Properties());
		assertEquals(200, client_.getResponseCode());
		// Through a proxy, the request line holds the full URL, and the echo shows it before the
		// body.
		assertEquals("POST http://site.example/page?name=Homo a=1&b=2", read(null));
	}

	@Test
	public void leavesA302WhenAutoRedirectIsOff() throws IOException {
		client_.setUrl("http://site.example/moved");
		client_.connect("GET", null, null, false);
		assertEquals(302, client_.getResponseCode());
		// With redirects off, reading the 302 body throws an IOException, but its Location and
		// Set-Cookie headers stay readable.
		assertThrows(IOException.class, () -> read("UTF-8"));
		assertEquals("http://site.example/elsewhere", client_.getHeaderValue("Location"));
		assertEquals("id=42", client_.getHeaderValue("Set-Cookie"));
	}

	@Test
	public void readsTheServersCharsetWhenNoneIsGiven() throws IOException {
		client_.setUrl("http://site.example/latin1");
		client_.connect("GET", null);
		assertEquals(200, client_.getResponseCode());
		// 'é' is the single byte E9 in ISO-8859-1 and is not valid UTF-8 on its own, so the text
		// matches only if the declared charset is used.
		assertEquals("Linn\u00e9", read(null));
	}
}
