// Stand-in for Google Pay's PaymentsClient (not rebuilt): the user cancels the sheet unless a test set a token.
package com.google.android.gms.wallet;

import android.content.Context;

import com.google.gson.JsonObject;

public class PaymentsClient {
    private static String testToken;

    /** The real client is made for a context; the stand-in needs nothing from it. */
    public PaymentsClient(Context context) {
    }

    /** Test-only: the token the sheet pays with from now on; null makes it cancel again. */
    public static void setTestToken(String token) {
        testToken = token;
    }

    /**
     * The sheet's result (the stand-in's task): null when the user cancels, otherwise the paid data
     * in Google Pay's JSON, with the test card.
     */
    public PaymentData loadPaymentData(PaymentDataRequest request) {
        if (testToken == null) {
            return null;
        }
        JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        tokenization.addProperty("token", testToken);
        JsonObject info = new JsonObject();
        info.addProperty("cardNetwork", "VISA");
        info.addProperty("cardDetails", "1111");
        JsonObject method = new JsonObject();
        method.addProperty("type", "CARD");
        method.add("info", info);
        method.add("tokenizationData", tokenization);
        JsonObject data = new JsonObject();
        data.addProperty("apiVersion", 2);
        data.addProperty("apiVersionMinor", 0);
        data.add("paymentMethodData", method);
        return new PaymentData(data.toString());
    }
}
