package fh;

import mh.BalanceManager;

/**
 * The account balance available for paying an order.
 */
public class AccountBalance {

    public static double getAvailableAmount() {
        return BalanceManager.getInstance().getBalance();
    }
}
