package taxi;

/**
 * An order as the dispatch knows it, named by its order code: one crew's offer, with its text.
 */
public class TaxiOrder {

    private final String orderCode;
    /** The crew's id. */
    private int id;
    private String displayText;

    public TaxiOrder(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getCode() {
        return getOrderCode();
    }

    public int getId() {
        return id;
    }

    /** The offer as text to share: crew, car, price. */
    public String getDisplayText() {
        return displayText;
    }
}
