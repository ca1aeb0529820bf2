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

    /** What the server has taken for the order, by part. */
    private double cashPaid;
    private double cashlessPaid;
    private double bonusPaid;

    public double getCashPaid() {
        return cashPaid;
    }

    public double getCashlessPaid() {
        return cashlessPaid;
    }

    public double getBonusPaid() {
        return bonusPaid;
    }
}
