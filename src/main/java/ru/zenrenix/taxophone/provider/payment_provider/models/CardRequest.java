package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A request about paying an order by card, tied to the order and its client.
 */
public class CardRequest {

    private final Long orderId;
    private final String orderUid;
    private final int clientId;

    public CardRequest(Long orderId, String orderUid, int clientId) {
        this.orderId = orderId;
        this.orderUid = orderUid;
        this.clientId = clientId;
    }
}
