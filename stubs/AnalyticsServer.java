// Stand-in for the SDK's analytics back end: keeps the push registration IDs of each app.
// Start: java stubs/AnalyticsServer.java [port]   (8080 by default)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AnalyticsServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Map<String, Set<String>> ids = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/push_regist", exchange -> {
			// 本文は app=...&id=...
			String[] form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("[=&]", 4);
			String app = URLDecoder.decode(form[1], "UTF-8"), id = URLDecoder.decode(form[3], "UTF-8");
			Set<String> got = ids.computeIfAbsent(app, k -> new LinkedHashSet<>());
			got.add(id);
			System.out.println("registered: app=" + app + " id=" + id + " (" + got.size() + " IDs)");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
