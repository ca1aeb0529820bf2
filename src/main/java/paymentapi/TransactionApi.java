package paymentapi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import models.ActiveOrder;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentAuthInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentConfig;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.TransactionResult;

/**
 * The taxi server's payment endpoints for an order, keyed by the order's uid: the card hold, the
 * order payment, cashless payment and tips. Every call but checkResult blocks.
 */
public final class TransactionApi {

    private TransactionApi() {
    }

    /** Holds the amount on the user's card (null: the first active one) for the order. */
    public static TransactionResult hold(String uid, String cardId, double amount) throws IOException {
        Map<String, Object> body = amountBody(amount);
        body.put("cardId", cardId);
        return ApiClient.post(order(uid) + "/hold", body, TransactionResult.class);
    }

    public static TransactionResult changeHold(String orderUid, double amount) throws IOException {
        return ApiClient.post(order(orderUid) + "/hold/change", amountBody(amount), TransactionResult.class);
    }

    /** As changeHold, for the hold with this transaction id only. */
    public static TransactionResult changeOrderHold(String uid, String transactionId, double amount) throws IOException {
        Map<String, Object> body = amountBody(amount);
        body.put("transactionId", transactionId);
        return ApiClient.post(order(uid) + "/hold/change", body, TransactionResult.class);
    }

    public static TransactionResult getHoldTransaction(String uid) throws IOException {
        return ApiClient.get(order(uid) + "/hold", TransactionResult.class);
    }

    /** Moves the order's hold from card fromCardId to cardId. */
    public static PaymentTransaction moveHold(String uid, String fromCardId, String cardId) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("fromCardId", fromCardId);
        body.put("cardId", cardId);
        return ApiClient.post(order(uid) + "/hold/card", body, PaymentTransaction.class);
    }

    /** Whether the order's card must be authorised, and how. */
    public static PaymentAuthInfo getAuthInfo(String uid) throws IOException {
        return ApiClient.get(order(uid) + "/auth", PaymentAuthInfo.class);
    }

    public static TransactionResult getOrderTransaction(String uid, String orderId) throws IOException {
        return ApiClient.get(order(uid) + "/payment?orderId=" + ApiClient.encode(orderId), TransactionResult.class);
    }

    /** Pays the order from its card hold; ending charges it, otherwise the payment is only prepared. */
    public static PaymentResult pay(ActiveOrder order, boolean ending) throws IOException {
        return payCorporate(null, order, ending);
    }

    /** As pay, from the account of the client's group (null: from the card hold). */
    public static PaymentResult payCorporate(String groupId, ActiveOrder order, boolean ending) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("orderId", order.getId());
        body.put("clientId", order.getClientId());
        body.put("groupId", groupId);
        body.put("ending", ending);
        return ApiClient.post(order(order.getUid()) + "/payment", body, PaymentResult.class);
    }

    public static CashlessTransaction payCashless(String orderUid, double amount) throws IOException {
        return ApiClient.post(order(orderUid) + "/cashless", amountBody(amount), CashlessTransaction.class);
    }

    public static CashlessTransaction getCashlessTransaction(String orderUid) throws IOException {
        return ApiClient.get(order(orderUid) + "/cashless", CashlessTransaction.class);
    }

    public static TipsTransaction payTips(String orderUid, double amount) throws IOException {
        return payTips(orderUid, null, amount);
    }

    /** Tips from the card (null: the user's first active card). */
    public static TipsTransaction payTips(String orderUid, String cardId, double amount) throws IOException {
        Map<String, Object> body = amountBody(amount);
        body.put("cardId", cardId);
        return ApiClient.post(order(orderUid) + "/tips", body, TipsTransaction.class);
    }

    public static TipsTransaction getTipsTransaction(String orderUid) throws IOException {
        return ApiClient.get(order(orderUid) + "/tips", TipsTransaction.class);
    }

    /** Charges the order's prepared payment to the card, booked to the group account (null: none). */
    public static PaymentResult payByCard(String uid, String accountId, String cardId, double amount) throws IOException {
        Map<String, Object> body = amountBody(amount);
        body.put("accountId", accountId);
        body.put("cardId", cardId);
        return ApiClient.post(order(uid) + "/payment/card", body, PaymentResult.class);
    }

    /** Confirms the card payment with the amount the bank held on the card to check it. */
    public static PaymentResult confirmAuth(String uid, String paymentId, String amount) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("paymentId", paymentId);
        body.put("amount", amount);
        return ApiClient.post(order(uid) + "/payment/auth", body, PaymentResult.class);
    }

    public static PaymentResult getPayment(String uid, String paymentId) throws IOException {
        return ApiClient.get(order(uid) + "/payment?paymentId=" + ApiClient.encode(paymentId), PaymentResult.class);
    }

    /** Sets how the order's cost is split between cash, the cashless account, bonuses and Google Pay. */
    public static void distribute(String uid, double cash, double cashless, double bonus, double gpay) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("cash", cash);
        body.put("cashless", cashless);
        body.put("bonus", bonus);
        body.put("gpay", gpay);
        ApiClient.post(order(uid) + "/distribution", body, null);
    }

    /** Sends the chosen method; paid and ending pay the order's parts now and close its payment. */
    public static void confirm(String uid, String method, boolean paid, boolean ending) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("method", method);
        body.put("paid", paid);
        body.put("ending", ending);
        ApiClient.post(order(uid) + "/confirm", body, null);
    }

    /** The payment provider's configuration for the device cid. */
    public static PaymentConfig getPaymentConfig(String cid) throws IOException {
        return ApiClient.get("/config?cid=" + ApiClient.encode(cid), PaymentConfig.class);
    }

    /** Fails for a failed transaction, passes any other on. */
    public static SingleSource<TransactionResult> checkResult(TransactionResult result) {
        if (result.isFailed()) {
            return Single.error(new IOException("transaction " + result.getStatus()));
        }
        return Single.just(result);
    }

    private static String order(String uid) throws IOException {
        return "/orders/" + ApiClient.encode(uid);
    }

    private static Map<String, Object> amountBody(double amount) {
        Map<String, Object> body = new HashMap<>();
        body.put("amount", amount);
        return body;
    }
}
