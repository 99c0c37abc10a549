package fr.valmedor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * The HTTP connection of a site thread, opened through the thread's proxy.
 */
public class HTTPClient {
	static final String logFolder_ = "logs";

	private final SiteThread owner_;
	private String url_;
	private HttpURLConnection connection_ = null;

	public HTTPClient(String url, SiteThread owner) {
		url_ = url;
		owner_ = owner;
	}

	public void setUrl(String url) {
		disconnect();
		url_ = url;
	}

	public void connect(String method, String data) throws IOException {
		connect(method, data, null, true);
	}

	public void connect(String method, String data, Properties requestProperties) throws IOException {
		connect(method, data, requestProperties, true);
	}

	/**
	 * Opens the connection and sends the request, with the body data when it is not null.
	 */
	public void connect(String method, String data, Properties requestProperties, boolean enableAutoRedirect) throws IOException {
		owner_.throwRequestCancelledExceptionIfNeeded();
		disconnect();
		connection_ = (HttpURLConnection) new URL(url_).openConnection(owner_.getProxy() == null ? java.net.Proxy.NO_PROXY : owner_.getProxy());
		connection_.setRequestMethod(method);
		connection_.setInstanceFollowRedirects(enableAutoRedirect);
		if (requestProperties != null) {
			for (Map.Entry<Object, Object> entry : requestProperties.entrySet()) {
				connection_.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		if (data != null) {
			if (requestProperties == null || requestProperties.getProperty("Content-Type") == null) {
				connection_.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			post(data);
		}
	}

	/** Writes data in the body of the request */
	public void post(String data) throws IOException {
		connection_.setDoOutput(true);
		try (OutputStream out = connection_.getOutputStream()) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
	}

	public int getResponseCode() throws IOException {
		return connection_.getResponseCode();
	}

	public String getHeaderValue(String headerName) {
		return connection_ == null ? null : connection_.getHeaderField(headerName);
	}

	public void displayResponse(String token, StringBuilder response, String charset) throws IOException {
		displayResponse(token, response, charset, true);
	}

	/**
	 * Reads the body in charset (the server's, or UTF-8, when null) and, when the
	 * owner logs and dump is true, writes the page to a file named from the site token and token.
	 * A redirect that was not followed and has no body cannot be read: IOException.
	 */
	public void displayResponse(String token, StringBuilder response, String charset, boolean dump) throws IOException {
		if (charset == null) {
			charset = "UTF-8";
			String contentType = connection_.getContentType();
			if (contentType != null && contentType.toLowerCase().contains("charset=")) {
				charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
			}
		}
		int start = response.length();
		char[] buffer = new char[8192];
		try (InputStream in = connection_.getInputStream(); Reader reader = new InputStreamReader(in, charset)) {
			int count;
			while ((count = reader.read(buffer)) > 0) {
				owner_.throwRequestCancelledExceptionIfNeeded();
				response.append(buffer, 0, count);
			}
		}
		int code = connection_.getResponseCode();
		if (response.length() == start && !connection_.getInstanceFollowRedirects() && code >= 300 && code < 400) {
			throw new IOException("redirect " + code + " to " + connection_.getHeaderField("Location") + " has no body");
		}
		if (dump && owner_.areLogActivate()) {
			File folder = new File(logFolder_);
			folder.mkdirs();
			String name = (owner_.getSiteToken() + (token == null ? "" : "_" + token)).replaceAll("[^A-Za-z0-9._-]", "_");
			try (OutputStream out = new FileOutputStream(new File(folder, name + ".html"))) {
				out.write(response.substring(start).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public void disconnect() {
		if (connection_ != null) {
			connection_.disconnect();
			connection_ = null;
		}
	}
}
