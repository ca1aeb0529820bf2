package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Whether the order's card must be authorised, and how: "amount" (the client types the amount
 * held on the card) or "web_form" (the bank's page at authUrl).
 */
public class PaymentAuthInfo {

    private boolean authRequired;
    private String authType;
    private String authUrl;

    public boolean isAuthRequired() {
        return authRequired;
    }

    public String getAuthType() {
        return authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }
}
