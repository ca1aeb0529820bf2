package paymentapi;

import java.io.IOException;

import clients.ClientInfoHolder;
import models.ActiveOrder;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayPaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsBase;
import taxi.TaxiOrder;

/**
 * Builds the card-request and Google Pay request bodies from the active order and the current
 * payment options, and sends them to the taxi server. The server calls block.
 */
public final class ConfigApi {

    private ConfigApi() {
    }

    /** For the active order, or with no order but the current client's id. */
    public static CardRequest createCardRequest() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order == null) {
            return new CardRequest(null, null, ClientInfoHolder.getInstance().getCurrentClientId());
        }
        return new CardRequest(order.getId(), order.getUid(), order.getClientId());
    }

    public static CardRequest createCheckRequest() {
        return createCardRequest();
    }

    public static PaymentOptionsBase createGpayRequest() {
        return createGpayRequest(null);
    }

    public static PaymentOptionsBase createOrderGpayRequest() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return createGpayRequest(order != null ? order.getId() : null);
    }

    private static PaymentOptionsBase createGpayRequest(Long orderId) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        return new PaymentOptionsBase(options.getTotalSum(), null, null, "gPay", null, null,
                options.getGpayMerchantId(), null, orderId);
    }

    /** The Google Pay token travels as the gpayTransactionId. */
    public static GpayPaymentOptions createPaymentOptions(PaymentOptions.GpayCardInfo cardInfo, String token, double amount) {
        return createOrderPaymentOptions(cardInfo, token, amount, null, null);
    }

    /** The order's uid is its code, which the request carries as its transaction id. */
    public static GpayPaymentOptions createOrderPaymentOptions(PaymentOptions.GpayCardInfo cardInfo, String token,
                                                               double amount, String orderUid, Long orderId) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        return new GpayPaymentOptions(options.getTotalSum(), null, null, "gPay", null, null,
                options.getGpayMerchantId(), token, orderUid != null ? new TaxiOrder(orderUid) : null, ClientInfoHolder.getInstance().getCurrentClient(),
                amount, cardInfo, orderId);
    }

    /** Asks to pay the order by card; true once the server has taken the request. */
    public static Boolean sendCardRequest(CardRequest request) throws IOException {
        return ApiClient.post("/card-requests", request, Boolean.class);
    }

    /** Whether a card request stands for the order and the user has an active card for it. */
    public static Boolean checkCardRequest(CardRequest request) throws IOException {
        return ApiClient.post("/card-requests/check", request, Boolean.class);
    }

    public static GpayTransaction requestGpayTransaction(PaymentOptionsBase request) throws IOException {
        return ApiClient.post("/gpay/transactions", request, GpayTransaction.class);
    }

    public static CashlessTransaction payWithGooglePay(GpayPaymentOptions options) throws IOException {
        return ApiClient.post("/gpay/payments", options, CashlessTransaction.class);
    }

    public static CashlessTransaction payOrderWithGooglePay(GpayPaymentOptions options) throws IOException {
        return payWithGooglePay(options);
    }
}
