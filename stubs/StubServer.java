/*
 * Stand-in for the managed server's web interface, which the applets talk to. It listens on
 * localhost at the port given on its command line and serves the applets' code base files (the
 * lantern images) from the class path.
 *
 * /health replies with the server's current status (1 green, 2 yellow, 3 red): the one given on the
 * command line (1 when not given), then each number typed on standard input. /mail stands for the
 * mail the server would send its administrator: it prints one line a request, naming the status.
 * /ServerScreens/NWSCRAPP/<screen>/<action>/... goes to the console screens (StubScreens).
 *
 * Usage: StubServer <port> [status]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StubServer {
	final HttpServer server;
	final int port;
	volatile int status;
	final StubScreens screens = new StubScreens();

	public StubServer(int port, int status) throws IOException {
		this.status = status;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/health", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, (StubServer.this.status + "\n").getBytes("ISO-8859-1"));
			}
		});
		server.createContext("/mail", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println("mail: status " + exchange.getRequestURI().getQuery());
				reply(exchange, 200, new byte[0]);
			}
		});
		server.createContext("/ServerScreens/NWSCRAPP/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The raw path, so that the keys' escapes reach the screens as they were sent.
				String[] parts = exchange.getRequestURI().getRawPath().split("/", 6);
				reply(exchange, 200, screens.request(parts.length > 4 ? parts[4] : "", parts.length > 5 ? parts[5] : ""));
			}
		});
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
		StubServer stub = new StubServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1);
		System.out.println("listening on http://localhost:" + stub.port + "/, status " + stub.status);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null;) {
			try {
				stub.status = Integer.parseInt(line.trim());
				System.out.println("status " + stub.status);
			} catch (NumberFormatException e) {
				System.out.println("type a status: 1 green, 2 yellow, 3 red");
			}
		}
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
