package penalty;

import orders.OrderManager;

/**
 * The cost of cancelling the active order, as the server last sent it with the order: nothing
 * before a crew is assigned, the crew type's fee after.
 */
public class PenaltyProvider {

    private static final PenaltyProvider INSTANCE = new PenaltyProvider();

    public static PenaltyProvider getInstance() {
        return INSTANCE;
    }

    public double getPenalty() {
        return OrderManager.getInstance().getOrderValue("penalty");
    }

    /** Fees of earlier cancels are unpaid, so they must be paid first. */
    public boolean isPaymentRequired() {
        return OrderManager.getInstance().getOrderValue("debt") > 0;
    }
}
