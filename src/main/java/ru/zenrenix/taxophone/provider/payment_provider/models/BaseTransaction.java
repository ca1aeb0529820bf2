package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment transaction as the server reports it: its status and, while the bank waits for the
 * client, the confirmation asked for and the page that takes it.
 */
public class BaseTransaction {

    public enum Status {
        @SerializedName("success") SUCCESS,
        @SerializedName("failed") FAILED,
        @SerializedName("cancelled") CANCELLED,
        @SerializedName("waiting_confirm") WAITING_CONFIRM
    }

    private String id;
    private Status status;
    private double amount;
    private String confirmation;
    private String confirmationPath;

    public Status getStatus() {
        return status;
    }

    /** What the bank asks for ("web_form"); null when nothing. */
    public String getConfirmation() {
        return confirmation;
    }

    /** The address of the bank's confirmation page. */
    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getPaymentId() {
        return id;
    }
}
