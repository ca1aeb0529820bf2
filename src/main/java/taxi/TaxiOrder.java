package taxi;

/**
 * An order as the dispatch knows it, named by its order code.
 */
public class TaxiOrder {

    private final String orderCode;

    public TaxiOrder(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getOrderCode() {
        return orderCode;
    }
}
