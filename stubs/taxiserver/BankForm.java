// Stand-in for the bank's card authorisation page (the web form the app shows in a WebView).
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The bank's authorisation pages, one per request for an order's card. Opening a page authorises
 * the order (it no longer asks for authorisation) and sends the browser back to the return
 * address on the taxi server. A page works once; an unknown one answers 404.
 */
class BankForm implements HttpHandler {

    static final String RETURN_PATH = "/bank/return";

    private final TaxiServer server;
    private final Map<String, TaxiServer.Order> pages = new HashMap<>();

    BankForm(TaxiServer server) {
        this.server = server;
    }

    /** A new page that authorises the order; its address. */
    String open(TaxiServer.Order order) {
        String id = UUID.randomUUID().toString();
        pages.put(id, order);
        return server.getUrl() + "/bank/" + id;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        TaxiServer.Order order;
        synchronized (server) {
            order = pages.remove(exchange.getRequestURI().getPath().substring("/bank/".length()));
            if (order != null) {
                order.authType = null;
            }
        }
        if (order != null) {
            exchange.getResponseHeaders().set("Location", server.getUrl() + RETURN_PATH);
        }
        exchange.sendResponseHeaders(order != null ? 302 : 404, -1);
        exchange.close();
    }
}
