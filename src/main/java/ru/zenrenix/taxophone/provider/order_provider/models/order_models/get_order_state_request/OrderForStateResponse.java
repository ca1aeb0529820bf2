package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

/**
 * The server's answer to an order state request.
 */
public class OrderForStateResponse {

    /** The order's state string, as in ActiveOrder.getState(). */
    private String orderStatus;

    public String getOrderStatus() {
        return orderStatus;
    }
}
