package paymentapi;

import payment.PaymentManager;

/**
 * Checks how an order's amount is split between bonus, cash, cashless and card.
 */
public final class Calculator {

    private Calculator() {
    }

    /**
     * Throws IllegalArgumentException when the split is invalid: a negative part, a cashless or card
     * part that may not be paid, a bonus part with bonus use off, or parts that miss the order total.
     */
    public static void checkAmounts(double bonus, double cash, double nonCash, double card,
                                    boolean canPayCashless, boolean useBonus) {
        if (bonus < 0 || cash < 0 || nonCash < 0 || card < 0) {
            throw new IllegalArgumentException("negative amount");
        }
        if (!canPayCashless && (nonCash > 0 || card > 0)) {
            throw new IllegalArgumentException("cashless payment not allowed");
        }
        if (!useBonus && bonus > 0) {
            throw new IllegalArgumentException("bonus payment not allowed");
        }
        double total = PaymentManager.getInstance().getTotalAmount();
        if (Math.abs(bonus + cash + nonCash + card - total) > 0.001) {
            throw new IllegalArgumentException("parts do not add up to the total " + total);
        }
    }
}
