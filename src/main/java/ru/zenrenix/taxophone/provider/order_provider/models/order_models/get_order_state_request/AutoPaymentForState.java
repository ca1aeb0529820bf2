package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The state of an order's automatic payment as the taxi server reports it.
 */
public class AutoPaymentForState {

    private String status;
    private String holdStatus;
    private OrdersHistoryItem.PaySystem paySystem;

    /** "success", "failed" or "waiting_confirm"; empty before a payment starts. */
    public String getStatus() {
        return status;
    }

    /** The card hold: "success", "failed" or "waiting_confirm". */
    public String getHoldStatus() {
        return holdStatus;
    }

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }
}
