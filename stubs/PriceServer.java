// Stand-in for the price server at prices.example, which can't be had here. It answers every
// request to /<endpoint> (the GET and the POST alike) with the JSON array of that endpoint's rows,
// [{"products": ..., "prices": ...}, ...], built on each request from a plain data file of lines
// "endpoint|product|price" ("endpoint|product" gives a row without "prices"); an endpoint with no rows
// gets []. It listens on 127.0.0.1 port 80.
// Run: java stubs/PriceServer.java [data file, default stubs/prices.txt]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PriceServer {

	public static void main(String[] args) throws Exception {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/prices.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String endpoint = exchange.getRequestURI().getPath().substring(1);
			StringBuilder json = new StringBuilder("[");
			for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
				String[] row = line.split("\\|");
				if (row.length >= 2 && row[0].equals(endpoint)) {
					json.append(json.length() > 1 ? "," : "").append("{\"products\":").append(quote(row[1]))
							.append(row.length > 2 ? ",\"prices\":" + quote(row[2]) : "").append("}");
				}
			}
			byte[] body = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("price server on 127.0.0.1:80, rows from " + data);
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
