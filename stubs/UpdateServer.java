// Stand-in for the update server http://updates.example/shapecollage/ (version.txt and
// download.html), which this machine cannot reach. It runs on localhost as an HTTP proxy: start it
// with `java stubs/UpdateServer.java PORT VERSION` and the program with
// `-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT`, so the program keeps its own address.
// It answers version.txt with VERSION, download.html with a small page, anything else with 404.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		String version = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			// A proxy request line holds the whole URL; its path is what counts.
			String path = exchange.getRequestURI().getPath();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			String body = null;
			String type = "text/plain";
			if (path.equals("/shapecollage/version.txt"))
				body = version + "\n";
			else if (path.equals("/shapecollage/download.html"))
			{
				body = "<html><body><h1>Download version " + version + "</h1></body></html>\n";
				type = "text/html";
			}
			byte[] bytes = (body == null ? "not found\n" : body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("update server stand-in on localhost:" + port + " serving version " + version);
	}
}
