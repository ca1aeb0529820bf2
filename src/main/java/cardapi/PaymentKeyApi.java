package cardapi;

import java.io.IOException;

import paymentapi.ApiClient;

/**
 * The payment gateway's public key for binding a card (the taxi server's key endpoint).
 */
public final class PaymentKeyApi {

    private PaymentKeyApi() {
    }

    public static String getPublicKey() throws IOException {
        return ApiClient.get("/key", String.class);
    }
}
