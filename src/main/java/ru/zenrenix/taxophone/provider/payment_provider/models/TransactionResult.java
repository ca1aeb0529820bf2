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
}
