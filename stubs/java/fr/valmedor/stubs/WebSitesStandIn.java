// Stand-in for the real web sites, no part of the program: an HTTP proxy that
// answers the site threads' requests with pages built from stubs/taxa.tsv.
package fr.valmedor.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Absolute-URL requests (GET, POST with a body) are answered by host and path;
 * CONNECT host:443 is answered 200, then TLS with a certificate made by keytool
 * in target/standin, whose trust store the program is started with.
 * What it does not serve gets a 404.
 */
public class WebSitesStandIn {

	/** A request as a site sees it */
	public static class HttpRequest {
		public String method_;
		public String host_;
		public String path_;
		public String query_ = "";
		public final Map<String, String> headers_ = new LinkedHashMap<String, String>();
		public final Map<String, String> params_ = new LinkedHashMap<String, String>();
		public String body_ = "";

		/** A query or form parameter, decoded */
		public String param(String name) {
			String value = params_.get(name);
			return value == null ? "" : value;
		}

		public String header(String name) {
			return headers_.get(name.toLowerCase());
		}
	}

	/** An answer */
	public static class Page {
		int status_ = 200;
		String body_;
		String charset_ = "UTF-8";
		final Map<String, String> headers_ = new LinkedHashMap<String, String>();

		public Page(String body) { body_ = body; }

		public Page(String body, String charset) { body_ = body; charset_ = charset; }

		public Page status(int status) { status_ = status; return this; }

		public Page header(String name, String value) { headers_.put(name, value); return this; }
	}

	/** One web site: null when it does not serve the request */
	public interface Site {
		Page answer(HttpRequest request) throws Exception;
	}

	/** Adds a site to a host, after the ones it already has */
	static void add(Map<String, Site> sites, String host, Site site) {
		Site previous = sites.get(host);
		sites.put(host, previous == null ? site : request -> {
			Page page = previous.answer(request);
			return page != null ? page : site.answer(request);
		});
	}

	public static final String keystoreFolder_ = "target/standin";
	public static final String password_ = "changeit";
	static final String[] httpsHosts_ = { "commons.wikimedia.org", "species.wikimedia.org", "*.wikipedia.org",
			"npgsweb.ars-grin.gov", "inpn.mnhn.fr", "cites.application.developpement-durable.gouv.fr" };

	private final Map<String, Site> sites_ = new LinkedHashMap<String, Site>();
	private final ServerSocket serverSocket_;
	private final SSLContext sslContext_;

	public WebSitesStandIn(int port, String table) throws Exception {
		Taxa taxa = new Taxa(Paths.get(table));
		FirstSites.register(sites_, taxa);
		SingleSites.register(sites_, taxa);
		AnimalSites.register(sites_, taxa);
		RedListSites.register(sites_, taxa);
		PlantSites.register(sites_, taxa);
		WikiSites.register(sites_, taxa);
		ChecklistSites.register(sites_, taxa);
		BirdAndReferenceSites.register(sites_, taxa);
		sslContext_ = sslContext();
		serverSocket_ = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public boolean serves(String host) {
		return sites_.containsKey(host);
	}

	public int getPort() {
		return serverSocket_.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket_.close();
	}

	/** The trust store that the program is started with (made when missing) */
	public static String trustStore() throws Exception {
		File folder = new File(keystoreFolder_);
		File keyStore = new File(folder, "standin.p12");
		File trustStore = new File(folder, "truststore.p12");
		if (!keyStore.exists() || !trustStore.exists()) {
			folder.mkdirs();
			keyStore.delete();
			trustStore.delete();
			StringBuilder san = new StringBuilder("SAN=");
			for (String host : httpsHosts_) san.append(san.length() > 4 ? "," : "").append("DNS:").append(host);
			File cert = new File(folder, "standin.cer");
			keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
					"CN=WBR web sites stand-in", "-ext", san.toString(), "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
					"-storepass", password_, "-keypass", password_);
			keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", password_, "-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore", trustStore.getPath(),
					"-storetype", "PKCS12", "-storepass", password_);
		}
		return trustStore.getPath();
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
	}

	private static SSLContext sslContext() throws Exception {
		trustStore();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new java.io.FileInputStream(new File(keystoreFolder_, "standin.p12"))) {
			keyStore.load(in, password_.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password_.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void accept() {
		while (!serverSocket_.isClosed()) {
			try {
				final Socket socket = serverSocket_.accept();
				Thread thread = new Thread(() -> serve(socket), "stand-in connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			HttpRequest request = read(in);
			if (request == null) return;
			if (request.method_.equals("CONNECT")) {
				String host = request.path_.substring(0, request.path_.indexOf(':'));
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().flush();
				try (SSLSocket tls = (SSLSocket) sslContext_.getSocketFactory().createSocket(s, host, 443, true)) {
					tls.setUseClientMode(false);
					HttpRequest inner = read(new BufferedInputStream(tls.getInputStream()));
					if (inner == null) return;
					inner.host_ = host;
					write(tls.getOutputStream(), answer(inner));
				}
			} else {
				write(s.getOutputStream(), answer(request));
			}
		} catch (Exception e) {
			System.err.println("stand-in: " + e);
		}
	}

	private Page answer(HttpRequest request) {
		Site site = sites_.get(request.host_);
		Page page = null;
		try {
			page = site == null ? null : site.answer(request);
		} catch (Exception e) {
			page = new Page("<html><body>Internal error: " + e + "</body></html>").status(500);
		}
		if (page == null) {
			page = new Page("<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>").status(404);
		}
		System.err.println("stand-in: " + request.method_ + " " + request.host_ + request.path_ + (request.query_.isEmpty() ? "" : "?" + request.query_)
				+ " -> " + page.status_);
		return page;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		return c < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
	}

	private static HttpRequest read(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) return null;
		String[] parts = line.split(" ");
		HttpRequest request = new HttpRequest();
		request.method_ = parts[0];
		String target = parts[1];
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int pos = line.indexOf(':');
			if (pos > 0) request.headers_.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
		}
		if (request.method_.equals("CONNECT")) {
			request.path_ = target;
			return request;
		}
		// Only a body announced by Content-Length is read. A chunked request body, which an
		// HTTP/1.1 server must accept, is not decoded here and is left in the stream.
		String length = request.header("Content-Length");
		if (length != null && Integer.parseInt(length) > 0) {
			request.body_ = new String(in.readNBytes(Integer.parseInt(length)), StandardCharsets.UTF_8);
		}
		if (target.startsWith("http")) {
			URI uri = URI.create(target.replace(" ", "%20").replace("^", "%5E"));
			request.host_ = uri.getHost();
			target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
		}
		int hash = target.indexOf('#');
		if (hash >= 0) target = target.substring(0, hash);
		int question = target.indexOf('?');
		request.path_ = question < 0 ? target : target.substring(0, question);
		request.query_ = question < 0 ? "" : target.substring(question + 1);
		decodeParams(request.query_, request.params_);
		if (!request.body_.isEmpty()) decodeParams(request.body_, request.params_);
		return request;
	}

	private static void decodeParams(String encoded, Map<String, String> params) {
		for (String pair : encoded.split("&")) {
			int pos = pair.indexOf('=');
			if (pos <= 0) continue;
			try {
				params.put(URLDecoder.decode(pair.substring(0, pos), "UTF-8"), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
			} catch (Exception e) {
				params.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
		}
	}

	private static void write(OutputStream out, Page page) throws IOException {
		byte[] body = page.body_.getBytes(page.charset_);
		StringBuilder head = new StringBuilder();
		// The reason phrase is " OK" for 200, " Found" for 302 and " Error" for every other
		// status, so a 404 goes out as "404 Error" and not with the standard HTTP phrase "Not
		// Found".
		head.append("HTTP/1.1 ").append(page.status_).append(page.status_ == 200 ? " OK" : page.status_ == 302 ? " Found" : " Error").append("\r\n");
		head.append("Content-Type: text/html; charset=").append(page.charset_).append("\r\n");
		for (Map.Entry<String, String> header : page.headers_.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		// Each connection carries exactly one request and is then closed, and so does each CONNECT
		// tunnel. An HTTP/1.1 server would otherwise keep the connection open for more requests by
		// default.
		head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** Starts the stand-in: [port] [table], 8080 and stubs/taxa.tsv by default */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		WebSitesStandIn standIn = new WebSitesStandIn(port, args.length > 1 ? args[1] : "stubs/taxa.tsv");
		System.out.println("Web sites stand-in on 127.0.0.1:" + standIn.getPort() + "; start the program with -Djavax.net.ssl.trustStore="
				+ new File(trustStore()).getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + password_);
		Thread.currentThread().join();
	}
}
