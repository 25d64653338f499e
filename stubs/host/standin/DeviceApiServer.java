/*
 * Stand-in for the game's device API (https://device-api.example/api/device.php), which cannot be
 * had here: a small server on 127.0.0.1 that takes the form POST of secret, project_id and
 * device_id, keeps each registration, and answers {"result":true}, or {"result":false} when a field
 * is missing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceApiServer {
	private static final String PATH = "/api/device.php";

	/** Each accepted registration's form fields. */
	public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpServer server_;

	public DeviceApiServer() throws IOException {
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server_.createContext(PATH, this::handle);
		server_.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server_.getAddress().getPort() + PATH;
	}

	public void stop() {
		server_.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		boolean complete = form.containsKey("secret") && form.containsKey("project_id") && form.containsKey("device_id");
		if (complete) {
			registrations.add(form);
		}
		reply(exchange, 200, "{\"result\":" + complete + "}");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
