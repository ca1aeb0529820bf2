// Stand-in for the taxi server's information side (news, order history, trip media), under /news, /history and /media.
package taxiserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The information side of the taxi server stand-in. The news are the same for every user, each
 * with read flags of its own. The history is the user's orders that the dispatch side reports as
 * over, newest first. Media files belong to an order: the history gives an order's file ids,
 * /media/{id} the file itself.
 */
public class Info {

    private final TaxiServer server;
    private final List<Map<String, Object>> news = new ArrayList<>();
    private final Map<TaxiServer.User, Set<Integer>> read = new HashMap<>();
    /** File id: {order id, MIME type, bytes}. */
    private final Map<String, Object[]> media = new LinkedHashMap<>();

    Info(TaxiServer server) {
        this.server = server;
    }

    // ---- test hooks

    /** Publishes a news item to every user; returns its id. */
    public int addNews(String title, String text) {
        synchronized (server) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", news.size() + 1);
            item.put("title", title);
            item.put("text", text);
            news.add(item);
            return news.size();
        }
    }

    /** Attaches a media file (its MIME type and bytes) to an order; returns the file's id. */
    public String addMedia(long orderId, String type, byte[] data) {
        synchronized (server) {
            String id = UUID.randomUUID().toString();
            media.put(id, new Object[] {orderId, type, data});
            return id;
        }
    }

    // ---- requests

    /** GET: the news with the user's read flags; POST read {ids}: marks them read, then the same. */
    Object news(TaxiServer.User user, TaxiServer.Request r) {
        Set<Integer> seen = read.computeIfAbsent(user, u -> new HashSet<>());
        if ((r.method + " " + r.segment(0)).equals("POST read")) {
            for (JsonElement id : r.body.getAsJsonArray("ids")) {
                seen.add(id.getAsInt());
            }
        } else if (!r.method.equals("GET")) {
            throw new TaxiServer.Fail(404, "no " + r.method + " news/" + r.segment(0));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : news) {
            Map<String, Object> copy = new HashMap<>(item);
            copy.put("read", seen.contains((Integer) item.get("id")));
            list.add(copy);
        }
        return list;
    }

    /** GET [?state=]: the orders that are over (in that state); GET {orderId}/media: the order's file ids. */
    Object history(TaxiServer.User user, TaxiServer.Request r) {
        if (r.path.length == 0) {
            String state = r.query.get("state");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Dispatch.Order o : server.dispatch.rider(user).orders) {
                Map<String, Object> order = order(user, String.valueOf(o.id));
                if (Dispatch.FINAL.contains(order.get("state")) && (state == null || state.equals(order.get("state")))) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("orderId", o.id);
                    item.put("cost", order.get("cost"));
                    list.add(item);
                }
            }
            Collections.reverse(list);
            return list;
        } else if (!r.segment(1).equals("media")) {
            throw new TaxiServer.Fail(404, "no history/" + r.segment(0) + "/" + r.segment(1));
        }
        Object orderId = order(user, r.segment(0)).get("id");
        List<String> ids = new ArrayList<>();
        media.forEach((id, file) -> {
            if (file[0].equals(orderId)) {
                ids.add(id);
            }
        });
        return ids;
    }

    /** GET /media/{id}: the file with its type; 404 for an unknown id. */
    void media(HttpExchange exchange) throws IOException {
        Object[] file;
        synchronized (server) {
            file = media.get(exchange.getRequestURI().getPath().substring("/media/".length()));
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = (byte[]) file[2];
        exchange.getResponseHeaders().set("Content-Type", (String) file[1]);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The user's order as the dispatch side reports it (404 when it is not the user's). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> order(TaxiServer.User user, String orderId) {
        TaxiServer.Request get = new TaxiServer.Request();
        get.method = "GET";
        get.path = new String[] {"orders", orderId};
        return (Map<String, Object>) server.dispatch.handle(user, get);
    }
}
