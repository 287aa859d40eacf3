// Stand-in for the counter server that ActiveHandler reports a first activation to (a game's
// server, not to be had): GET /counter/lt records the query's parameters, prints them and
// answers "ok". Run it alone with: java -cp target/classes counter.CounterServer PORT
package counter;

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

public class CounterServer {

	private final HttpServer server;
	private final List<Map<String, String>> activations = new CopyOnWriteArrayList<>();

	public CounterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/counter/lt", exchange -> {
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			activations.add(params);
			System.out.println("activation " + params);
			byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The address to give ActiveHandler (system property counter.url). */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/counter/lt";
	}

	public List<Map<String, String>> activations() {
		return activations;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CounterServer server = new CounterServer(Integer.parseInt(args[0]));
		System.out.println("counter server at " + server.url());
	}
}
