// Stand-in for the taxi server's settling of a finished order (split, payment, tips, rating) and invoices.
package taxiserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * How the taxi server stand-in settles an order. Its cost is split between cash, the cashless
 * account, bonuses and the card (Google Pay included): the bonuses chosen when the order was
 * edited and the payment method the rest, or as the client distributed it. Confirming with "paid"
 * takes each part (the card part must have been charged) and closes the payment; once the trip is
 * over the server pays an account or card trip by itself where it can (autoPay). A card payment
 * is charged at once unless the bank wants the order's card authorised: "amount" waits for the
 * amount the bank held to check the card (a card hold made then, for the amount it holds),
 * "web_form" for the bank's page (tips by card or Google Pay wait for that page too). The order's
 * state for the app carries the split, its payment's state and what was paid.
 */
public class Settlement {

    /** The requirement tips are booked under, as the app's RequirementsProvider names it. */
    static final int TIPS_REQUIREMENT_ID = 100;

    /** One order's settlement; public so tests can read it. */
    public static class Bill {
        /** The client's method ("cash", "cashless", "card", "gPay", "qr", "cashless_n_cash"); null: the order's own. */
        public String method;
        /** Cash, cashless, bonus, card; null: split by the method. */
        public double[] split;
        /** The bonuses the client chose to spend on the order when editing it; the method pays the rest. */
        public double bonus;
        public boolean paid;
        /** The server has tried to pay the trip by itself (autoPay). */
        boolean autoPayTried;
        public double cashPaid;
        public double cashlessPaid;
        public double bonusPaid;
        public double cardPaid;
        /** What the bank held on the card to check it, for "amount" authorisation. */
        public double checkAmount;
        public int rating;
        public String comment;
    }

    private final TaxiServer server;

    Settlement(TaxiServer server) {
        this.server = server;
    }

    /** POST distribution, confirm, payment/card and payment/auth of an order. */
    Object handle(TaxiServer.User user, TaxiServer.Order order, String action, TaxiServer.Request r) {
        Bill bill = order.bill;
        if (action.startsWith("POST") && bill.paid) {
            throw new TaxiServer.Fail(409, "order closed");
        }
        switch (action) {
            case "POST distribution": {
                double[] split = {number(r, "cash"), number(r, "cashless"), number(r, "bonus"), number(r, "gpay")};
                if (Math.abs(split[0] + split[1] + split[2] + split[3] - order.price) > 0.005) {
                    throw new TaxiServer.Fail(409, "the parts do not add up to " + order.price);
                }
                check(user, split);
                bill.split = split;
                return true;
            }
            case "POST confirm": {
                String method = r.string("method");
                bill.method = method != null && !method.isEmpty() ? method : bill.method;
                if (r.body.get("paid").getAsBoolean() && r.body.get("ending").getAsBoolean()) {
                    double[] parts = parts(user, order, null);
                    if (parts[3] > 0 && (order.payment == null || !TaxiServer.SUCCESS.equals(order.payment.status))) {
                        chargeHold(user, order, parts[3]);
                    }
                    check(user, parts);
                    pay(user, bill, parts);
                }
                TaxiServer.Txn waiting = order.payment;
                if (waiting != null && waiting.forClient && !TaxiServer.SUCCESS.equals(waiting.status)
                        && r.body.get("ending").getAsBoolean() && (bill.paid || parts(user, order, null)[0] > 0)) {
                    order.payment = null;  // paid by the client, or cash due to the driver: the server's payment waits no more
                }
                return true;
            }
            case "POST payment/card": {
                TaxiServer.Txn payment = TaxiServer.found(order.payment, "payment");
                if (!TaxiServer.WAITING.equals(payment.status) || payment.action != null) {
                    return payment;
                }
                String cardId = r.string("cardId");
                payment.cardId = cardId;
                payment.amount = r.amount();
                if (TaxiServer.activeCard(user, cardId) == null && !user.gpayCards.contains(cardId)) {
                    payment.status = TaxiServer.FAILED;
                } else if ("amount".equals(order.authType)) {
                    payment.action = "amount";
                    bill.checkAmount = 1 + Math.abs(payment.id.hashCode() % 900) / 100.0;
                } else if ("web_form".equals(order.authType)) {
                    payment.action = "web_form";
                    payment.url = server.bankForm.open(order);
                } else {
                    payment.status = TaxiServer.SUCCESS;
                }
                return payment;
            }
            case "POST payment/auth": {  // the order's payment, or its card hold, which the amount held confirms
                boolean hold = order.hold != null && order.hold.id.equals(r.string("paymentId"));
                TaxiServer.Txn payment = hold ? order.hold : TaxiServer.found(order.payment, "payment");
                if (!payment.id.equals(r.string("paymentId")) || !"amount".equals(payment.action)) {
                    throw new TaxiServer.Fail(409, "payment " + r.string("paymentId") + " waits for no amount");
                }
                payment.action = null;
                double held = hold ? payment.amount : bill.checkAmount;
                boolean right = Math.abs(Double.parseDouble(r.string("amount").replace(',', '.')) - held) < 0.005;
                payment.status = right ? TaxiServer.SUCCESS : TaxiServer.FAILED;
                order.authType = right ? null : order.authType;
                return payment;
            }
            default:
                throw new TaxiServer.Fail(404, "no " + action);
        }
    }

    /** Tips by card or Google Pay wait for the bank's page while the order's card is to be authorised by it. */
    TaxiServer.Txn confirmable(TaxiServer.Order order, TaxiServer.Txn tips) {
        if ("web_form".equals(order.authType)) {
            tips.confirmation = "web_form";
            tips.confirmationPath = server.bankForm.open(order);
        }
        return tips;
    }

    /** Once the bank's page has authorised the order, what waited for it goes on. */
    static TaxiServer.Txn authorised(TaxiServer.Order order, TaxiServer.Txn txn) {
        if (order.authType == null && TaxiServer.WAITING.equals(txn.status)) {
            if ("web_form".equals(txn.action)) {
                txn.action = null;
                txn.status = TaxiServer.SUCCESS;
            }
            txn.confirmation = null;
        }
        return txn;
    }

    /** The order's parts (cash, cashless, bonus, card), by the split, else the bonuses chosen and the method the rest. */
    static double[] parts(TaxiServer.User user, TaxiServer.Order order, String orderMethod) {
        Bill bill = order.bill;
        double bonus = Math.min(bill.bonus, order.price);
        double price = order.price - bonus;
        if (bill.split != null) {
            return bill.split;
        }
        switch (String.valueOf(bill.method != null ? bill.method : orderMethod)) {
            case "cashless":
                return new double[] {0, price, bonus, 0};
            case "card":
            case "gPay":
                return new double[] {0, 0, bonus, price};
            case "qr":  // paid at the driver's QR code through the bank: no part is due here
                return new double[] {0, 0, bonus, 0};
            case "cashless_n_cash": {
                double cashless = Math.min(price, user.cashless != null ? Math.max(0, user.cashless) : 0);
                return new double[] {price - cashless, cashless, bonus, 0};
            }
            default:
                return new double[] {price, 0, bonus, 0};
        }
    }

    /** Adds the order's settlement to the order's state for the app. */
    static void describe(TaxiServer.User user, TaxiServer.Order order, String orderMethod, Map<String, Object> m) {
        Bill bill = order.bill;
        double[] parts = parts(user, order, orderMethod);
        Map<String, Object> info = new HashMap<>();
        info.put("totalSum", order.price);
        info.put("cashSum", parts[0]);
        info.put("cashlessSum", parts[1]);
        info.put("bonusSum", parts[2]);
        info.put("cardSum", parts[3]);
        info.put("cashAllowed", true);
        info.put("cashlessAllowed", user.cashless != null && !user.blocked);
        info.put("clientUseBankCard", TaxiServer.activeCard(user, null) != null);
        m.put("paymentInfo", info);
        Map<String, Object> auto = new HashMap<>();
        if (order.payment != null) {
            auto.put("status", order.payment.status);
            auto.put("paySystem", order.payment.cardId != null ? "CARD" : null);
        }
        auto.put("holdStatus", order.hold != null ? order.hold.status : null);
        m.put("autoPayment", auto);
        m.put("clientId", user.clients.get(0).id);
        m.put("done", bill.paid);
        m.put("paidByCard", bill.cardPaid > 0);
        m.put("paidByBonus", bill.bonusPaid > 0);
        m.put("cashPaid", bill.cashPaid);
        m.put("cashlessPaid", bill.cashlessPaid);
        m.put("bonusPaid", bill.bonusPaid);
        if (order.tips != null && TaxiServer.SUCCESS.equals(order.tips.status)) {
            Map<String, Object> tips = new HashMap<>();
            tips.put("id", TIPS_REQUIREMENT_ID);
            tips.put("sum", order.tips.amount);
            m.put("services", Collections.singletonList(tips));
        }
    }

    /** POST rating {rating 1-5, comment} of an order that is over. */
    static Object rate(TaxiServer.Order order, TaxiServer.Request r, boolean over) {
        int rating = r.body.get("rating").getAsInt();
        if (!over || rating < 1 || rating > 5) {
            throw new TaxiServer.Fail(409, "only an order that is over is rated, from 1 to 5");
        }
        order.bill.rating = rating;
        order.bill.comment = r.string("comment");
        return true;
    }

    /** The balance answer's referral (still valid until the first paid trip) and whether to ask for the app's rating. */
    static void balance(TaxiServer.User user, Map<String, Object> answer) {
        int paidTrips = 0;
        for (TaxiServer.Order order : user.orders.values()) {
            paidTrips += order.bill.paid ? 1 : 0;
        }
        if (user.referralCode != null) {
            Map<String, Object> referral = new HashMap<>();
            referral.put("code", user.referralCode);
            referral.put("valid", paidTrips == 0);
            answer.put("referral", referral);
        }
        answer.put("rateDue", paidTrips >= user.rateAfterTrips);
    }

    /**
     * Once the trip is over the server pays it by itself, the first time it is asked
     * for the order then: a trip paid from the account or the card, with no cash due, whose account
     * and bonuses cover their parts and whose card part is held on the card. Otherwise, unless a
     * hold is still to be confirmed, its payment waits for the client (forClient), who settles it:
     * by card, by a paid confirm, or by choosing cash, which drops it.
     */
    static void autoPay(TaxiServer.User user, TaxiServer.Order order, String orderMethod) {
        if (order.bill.autoPayTried || order.bill.paid) {
            return;
        }
        order.bill.autoPayTried = true;
        double[] parts = parts(user, order, orderMethod);
        if (parts[0] > 0 || parts[1] + parts[3] == 0) {
            return;
        }
        try {
            check(user, parts);
            if (parts[3] > 0) {
                chargeHold(user, order, parts[3]);
            }
        } catch (TaxiServer.Fail notCovered) {
            if (order.payment == null && (order.hold == null || TaxiServer.FAILED.equals(order.hold.status))) {
                order.payment = new TaxiServer.Txn("pay-", parts[1] + parts[3], null);
                order.payment.forClient = true;
            }
            return;
        }
        pay(user, order.bill, parts);
    }

    /** The bonuses chosen for the order (at its creation or edit), as far as the client's balance covers them. */
    static void chooseBonus(TaxiServer.User user, TaxiServer.Order order, TaxiServer.Request r) {
        order.bill.bonus = Math.min(number(r, "bonus"), user.clients.get(0).bonusBalance);
    }

    private static void pay(TaxiServer.User user, Bill bill, double[] parts) {
        if (parts[1] > 0) {
            user.cashless -= parts[1];
        }
        user.clients.get(0).bonusBalance -= parts[2];
        bill.cashPaid = parts[0];
        bill.cashlessPaid = parts[1];
        bill.bonusPaid = parts[2];
        bill.cardPaid = parts[3];
        bill.paid = true;
    }

    /** The card part is charged from the order's card hold, unless the bank wants the card authorised first. */
    private static void chargeHold(TaxiServer.User user, TaxiServer.Order order, double amount) {
        TaxiServer.Txn hold = order.hold != null ? TaxiServer.advance(user, order.hold) : null;
        if (order.authType != null || hold == null || !TaxiServer.SUCCESS.equals(hold.status) || hold.amount < amount) {
            throw new TaxiServer.Fail(409, "the card part is not paid");
        }
        order.payment = new TaxiServer.Txn("pay-", amount, hold.cardId);
        order.payment.status = TaxiServer.SUCCESS;
    }

    /** POST balance/invoice {amount above 0}: an invoice to top up the user's cashless account. */
    static Object invoice(TaxiServer.User user, TaxiServer.Request r) {
        if (user.cashless == null || user.blocked) {
            throw new TaxiServer.Fail(403, "no open cashless account");
        }
        user.invoices.add(r.amount());
        return user.invoices.size();
    }

    /** Cashless and bonus parts must be covered by the account and the bonus balance. */
    private static void check(TaxiServer.User user, double[] parts) {
        if (parts[1] > 0 && (user.cashless == null || user.blocked || user.cashless < parts[1])) {
            throw new TaxiServer.Fail(409, "the cashless account does not cover " + parts[1]);
        }
        if (parts[2] > user.clients.get(0).bonusBalance) {
            throw new TaxiServer.Fail(409, "the bonuses do not cover " + parts[2]);
        }
    }

    static double number(TaxiServer.Request r, String name) {
        return r.body.has(name) ? r.body.get(name).getAsDouble() : 0;
    }
}
