/*
 * Stand-in for the managed server's web interface, which the applets talk to. It listens on
 * localhost at the port given on its command line and serves the applets' code base files (the
 * lantern images) from the class path.
 *
 * Usage: StubServer <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StubServer {
	final HttpServer server;
	final int port;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream file = StubServer.class.getResourceAsStream(exchange.getRequestURI().getPath());
				if (file == null) {
					reply(exchange, 404, new byte[0]);
					return;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = file.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
				file.close();
				reply(exchange, 200, bytes.toByteArray());
			}
		});
		server.start();
		this.port = server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = new StubServer(Integer.parseInt(args[0]));
		System.out.println("listening on http://localhost:" + stub.port + "/");
	}

	public void stop() {
		server.stop(0);
	}

	static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
