package orders;

import models.ActiveOrder;
import models.OrderConfig;
import payment.PaymentManager;

/**
 * Holds the client's active order and the order being composed.
 */
public class OrderManager {

    private static final OrderManager INSTANCE = new OrderManager();

    private ActiveOrder activeOrder;
    private OrderConfig orderConfig;

    public static OrderManager getInstance() {
        return INSTANCE;
    }

    /** Null when there is no active order. */
    public ActiveOrder getActiveOrder() {
        return activeOrder;
    }

    public void setActiveOrder(ActiveOrder order) {
        activeOrder = order;
    }

    public OrderConfig getOrderConfig() {
        return orderConfig;
    }

    public void setOrderConfig(OrderConfig config) {
        orderConfig = config;
    }

    public boolean isOrderPaid() {
        return PaymentManager.getInstance().isActiveOrderPaid();
    }
}
