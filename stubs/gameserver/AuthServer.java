// Stand-in for the game's auth server that sdkLogin's url points at: an HTTP server on 127.0.0.1
// that takes the form POST sid and channel and answers 200 with {"uid":...}, the uid it keeps for
// that sid (a new one for a new sid), or 400 with a text body when sid or channel is missing.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AuthServer {
	private final Map<String, String> uids = new HashMap<String, String>();
	private final HttpServer server;

	public AuthServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/auth", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String sid = form.get("sid");
		String channel = form.get("channel");
		int status = 200;
		String answer;
		if (sid == null || sid.isEmpty() || channel == null || channel.isEmpty()) {
			status = 400;
			answer = "missing sid or channel";
		} else {
			if (!uids.containsKey(sid)) {
				uids.put(sid, String.valueOf(uids.size() + 1));
			}
			answer = "{\"uid\":\"" + uids.get(sid) + "\"}";
		}
		byte[] data = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
