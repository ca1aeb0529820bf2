/*
 * Builds the JSON of a Google Pay payment request for one card payment. The request holds the card
 * method with its gateway tokenization, the transaction with price and currency, and the merchant.
 * Gateway, merchant and currency values are read from AppSettings on each call, so every request
 * reflects the current settings. Inner objects are built first and then joined under the top-level
 * request.
 */
package gh;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import settings.AppSettings;

/**
 * Builds the Google Pay API v2 payment request (PaymentDataRequest JSON) for an amount, with the
 * gateway and merchant from the settings.
 */
public class GpayRequestBuilder {

    public JsonElement buildRequest(double amount) {
        JsonObject gateway = new JsonObject();
        // With PAYMENT_GATEWAY tokenization, Google Pay hands the card token to the gateway named
        // here, which knows the merchant by this id.
        gateway.addProperty("gateway", AppSettings.getGatewayName());
        gateway.addProperty("gatewayMerchantId", AppSettings.getGatewayMerchantId());
        JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        tokenization.add("parameters", gateway);

        JsonArray authMethods = new JsonArray();
        // PAN_ONLY allows cards saved in the Google account, and CRYPTOGRAM_3DS allows device
        // tokens; both are accepted.
        authMethods.add("PAN_ONLY");
        authMethods.add("CRYPTOGRAM_3DS");
        JsonArray networks = new JsonArray();
        networks.add("MASTERCARD");
        networks.add("VISA");
        JsonObject cardParameters = new JsonObject();
        cardParameters.add("allowedAuthMethods", authMethods);
        cardParameters.add("allowedCardNetworks", networks);
        JsonObject card = new JsonObject();
        card.addProperty("type", "CARD");
        card.add("parameters", cardParameters);
        card.add("tokenizationSpecification", tokenization);
        JsonArray methods = new JsonArray();
        methods.add(card);

        JsonObject transaction = new JsonObject();
        // FINAL marks the price as the amount to be charged, not an estimate.
        transaction.addProperty("totalPriceStatus", "FINAL");
        // Google Pay expects the price as a string with a dot as decimal point. Locale.US keeps
        // the dot under any device locale, and %.2f rounds, turning 123.456 into "123.46" and 5
        // into "5.00".
        transaction.addProperty("totalPrice", String.format(Locale.US, "%.2f", amount));
        transaction.addProperty("currencyCode", AppSettings.getCurrency());
        JsonObject merchant = new JsonObject();
        merchant.addProperty("merchantId", AppSettings.getMerchantId());
        merchant.addProperty("merchantName", AppSettings.getMerchantName());

        JsonObject request = new JsonObject();
        // Major version 2 and minor version 0 of the request format, which the field names above
        // follow.
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        request.add("allowedPaymentMethods", methods);
        request.add("transactionInfo", transaction);
        request.add("merchantInfo", merchant);
        return request;
    }
}
