package ru.zenrenix.taxophone.provider.order_provider.internal;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import taxi.TaxiOrder;

/**
 * A saved create response with the crew offer it answered, so the creation can be retried.
 */
public class ActiveOrderHolder {

    private final OrderForCreatingResponse response;
    private final TaxiOrder taxiOrder;

    public ActiveOrderHolder(OrderForCreatingResponse response, TaxiOrder taxiOrder) {
        this.response = response;
        this.taxiOrder = taxiOrder;
    }

    public boolean hasCreationFrauds() {
        return response.hasFraudWarning();
    }

    public TaxiOrder getTaxiOrder() {
        return taxiOrder;
    }
}
