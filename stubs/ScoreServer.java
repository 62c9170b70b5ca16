/*
 * Stand-in for the game's score server, which can't be had. It listens on this machine at the
 * address the language files name (http://localhost:18080/score), takes the game's form POST
 * "data=<name>_<distance>&key=<checksum>", answers 200 and prints each entry it received.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

	static final int PORT = 18080;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/score", new ScoreServer());
		server.start();
		System.out.println(new StringBuffer().append("score server: listening on http://localhost:").append(PORT).append("/score").toString());
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			body.write(b);
		}
		String data = "";
		String key = "";
		String[] fields = body.toString("UTF-8").split("&");
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].startsWith("data=")) {
				data = fields[i].substring(5);
			} else if (fields[i].startsWith("key=")) {
				key = fields[i].substring(4);
			}
		}
		int split = data.lastIndexOf('_');
		System.out.println(new StringBuffer().append("score server: name ").append(data.substring(0, Math.max(split, 0)))
				.append(", distance ").append(data.substring(split + 1)).append(", key ").append(key).toString());
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
