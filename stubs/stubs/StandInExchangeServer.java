package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the exchange server, on loopback at a free port. A request to /exchange that names
 * PMN networks gets a bid for the first of them, priced one above the top mediated score, with
 * impression and click URLs back at this server; one naming none gets an empty, no-fill answer.
 * Every request URI it is sent is kept in requests.
 */
public class StandInExchangeServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private int bids = 0;

    public StandInExchangeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                byte[] body;
                try {
                    body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private synchronized String answer(String path, String query) throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        JSONArray pmnNetworks = new JSONArray(params.containsKey("pmn_networks") ? params.get("pmn_networks") : "[]");
        if (!"/exchange".equals(path) || pmnNetworks.length() == 0) {
            return "{}";
        }
        int bid = ++bids;
        double price = Double.parseDouble(params.get("top_mediated_score")) + 1;
        return new JSONObject().put("pmnId", pmnNetworks.getJSONObject(0).getString("network")).put("bidId", "bid-" + bid)
                .put("price", price).put("score", price)
                .put("impressionUrl", url("/impression?bid=" + bid)).put("clickUrl", url("/click?bid=" + bid)).toString();
    }
}
