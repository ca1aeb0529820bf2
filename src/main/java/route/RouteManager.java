package route;

import orders.OrderManager;

/**
 * The route being built for an order.
 */
public class RouteManager {

    private static final RouteManager INSTANCE = new RouteManager();

    public static RouteManager getInstance() {
        return INSTANCE;
    }

    public void reset() {
        OrderManager.clearRoute();
    }
}
