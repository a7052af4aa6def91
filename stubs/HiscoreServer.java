import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the web server's addhiscore.asp page, which RaceGame.submitScore requests after
 * the last heat. It reads Pn (name), Pt (player index) and that player's total H5_<Pt> in ms, and
 * answers "hiscore" when the total is among the ten lowest it holds, else "ok". Entries are kept
 * only in memory, while it runs.
 */
public class HiscoreServer
{
	record Entry(String name, long total)
	{
	}

	static final List<Entry> entries = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = start(port);
		System.out.println("HiscoreServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	// Port 0 picks a free port; read it back with getAddress().getPort().
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/addhiscore.asp", HiscoreServer::handle);
		server.start();
		return server;
	}

	public static synchronized List<Entry> entries()
	{
		return List.copyOf(entries);
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		String answer = "ok";
		try
		{
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			int player = Integer.parseInt(params.getOrDefault("Pt", "").trim());
			long total = Long.parseLong(params.getOrDefault("H5_" + player, "").trim());
			if (total >= 0 && add(params.getOrDefault("Pn", ""), total) < 10)
				answer = "hiscore";
		}
		catch (IllegalArgumentException e)
		{
			// Missing or unusable Pt or H5_<Pt>: nothing is stored.
		}
		byte[] body = (answer + "\n").getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	// Inserts after any equal totals and returns the new entry's 0-based rank.
	static synchronized int add(String name, long total)
	{
		int rank = 0;
		while (rank < entries.size() && entries.get(rank).total() <= total)
			rank++;
		entries.add(rank, new Entry(name, total));
		System.out.println("Added " + name + " " + total + " ms at rank " + (rank + 1) + ":");
		for (int i = 0; i < entries.size(); i++)
			System.out.println("  " + (i + 1) + ". " + entries.get(i).name() + " " + entries.get(i).total());
		return rank;
	}
}
