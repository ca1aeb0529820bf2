package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card hold or an order payment as the server reports it: status "waiting_confirm", "success"
 * or "failed".
 */
public class TransactionResult {

    private String id;
    private String status;
    private double amount;
    private String holdAmount;
    /** What the bank asks of the client before charging: "amount", "web_form", or null. */
    private String action;
    /** The bank's page for "web_form". */
    private String url;
    /** The client's cashless balance after the payment; null without an account. */
    private String balance;

    public String getStatus() {
        return status;
    }

    public String getHoldAmount() {
        return holdAmount;
    }

    public boolean isPending() {
        return "waiting_confirm".equals(status);
    }

    public boolean isCompleted() {
        return "success".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }

    public String getPaymentId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public String getBalance() {
        return balance;
    }

    public boolean isSuccess() {
        return isCompleted();
    }

    /** Waits for the client to confirm it to the bank. */
    public boolean needsConfirmation() {
        return isPending() && action != null;
    }

    /** Still open, so it is to be paid. */
    public boolean isRelevant() {
        return isPending();
    }
}
