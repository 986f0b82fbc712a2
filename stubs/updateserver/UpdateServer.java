package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the update server that UpdateChecker downloads from, which can't be had here. On
 * 127.0.0.1 it answers GET /friend/friend.aspx?path=V&amp;fileName=F with file F of the version
 * folder V under the folder it serves (an empty path: that folder itself), or 404.
 * Run: java updateserver.UpdateServer FOLDER [PORT]
 */
public class UpdateServer implements HttpHandler {
	private final File root;
	private final HttpServer server;

	public UpdateServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/friend/friend.aspx", this);
		server.start();
	}

	/** The address to give UpdateChecker.serverUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/friend/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = query.containsKey("path") ? query.get("path") : "";
		File file = new File(path.isEmpty() ? root : new File(root, path), String.valueOf(query.get("fileName")));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("serving " + args[0] + " at " + server.url());
	}
}
