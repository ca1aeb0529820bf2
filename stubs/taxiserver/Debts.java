// Stand-in for the taxi server's debt payment: the unpaid cancel fees are taken from the cashless balance.
package taxiserver;

import java.util.Collections;

/** Pays a rider's debt (Dispatch.Rider.debt) from the user's cashless account, under /dispatch/debt. */
final class Debts {

    private Debts() {
    }

    /** 402 when the account is missing or short of the debt; the answer is the debt left (0). */
    static Object pay(TaxiServer.User user, Dispatch.Rider rider) {
        if (rider.debt > 0) {
            if (user.cashless == null || user.cashless < rider.debt) {
                throw new TaxiServer.Fail(402, "the cashless account does not cover the debt of " + rider.debt);
            }
            user.cashless -= rider.debt;
            rider.debt = 0;
        }
        return Collections.singletonMap("debt", rider.debt);
    }
}
