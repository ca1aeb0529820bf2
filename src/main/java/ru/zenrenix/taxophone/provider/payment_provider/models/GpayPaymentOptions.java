/*
 * Extends PaymentOptionsBase with a Google Pay payment's transaction id, client id, sum to pay and
 * card info, and passes the common payment fields to the base constructor. The four extra values
 * are set once in the constructor and are only read afterwards.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import taxi.TaxiOrder;

public class GpayPaymentOptions extends PaymentOptionsBase {

    private final String transactionId;
    private final int clientId;
    private final double sumToPay;
    private final PaymentOptions.GpayCardInfo cardInfo;

    public GpayPaymentOptions(double totalSum, String paymentStatus, String holdStatus, String paymentSystem, String clientName, String selectedCardId, String gpayMerchantId, String gpayTransactionId, TaxiOrder order, ClientInfo clientInfo, double sumToPay, PaymentOptions.GpayCardInfo cardInfo, Long orderId) {
        super(totalSum, paymentStatus, holdStatus, paymentSystem, clientName, selectedCardId, gpayMerchantId, gpayTransactionId, orderId);
        // The transaction id comes from the order's code, not from the gpayTransactionId argument,
        // which goes to the base class. A null order gives "".
        this.transactionId = order != null ? order.getOrderCode() : "";
        // A null clientInfo gives -1.
        this.clientId = clientInfo != null ? clientInfo.getId() : -1;
        this.sumToPay = sumToPay;
        this.cardInfo = cardInfo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public double getSumToPay() {
        return sumToPay;
    }

    public PaymentOptions.GpayCardInfo getCardInfo() {
        return cardInfo;
    }

    public int getClientId() {
        return clientId;
    }
}
