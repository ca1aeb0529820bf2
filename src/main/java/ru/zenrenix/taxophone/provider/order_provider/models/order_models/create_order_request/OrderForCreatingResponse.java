package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

/**
 * The server's verdict on a request to create an order (or to check a crew for it).
 */
public class OrderForCreatingResponse {

    private boolean created;
    private boolean crewAvailable;
    private boolean crewUnavailable;
    private boolean noCrews;
    private boolean crewsBusy;
    private boolean needsClientConfirmation;
    private boolean needsPaymentConfirmation;
    private boolean paymentRequired;
    private boolean paymentDeclined;
    private boolean blocked;
    private boolean fraudWarning;
    private boolean error;
    private String errorMessage;
    private boolean preorderSuggested;
    /** Epoch milliseconds of the pre-order time the server suggests. */
    private long suggestedTime;

    public boolean isCreated() {
        return created;
    }

    public boolean isCrewAvailable() {
        return crewAvailable;
    }

    /** The chosen crew can't take the order. */
    public boolean isCrewUnavailable() {
        return crewUnavailable;
    }

    public boolean isNoCrews() {
        return noCrews;
    }

    /** The chosen crew was just taken by another order. */
    public boolean isCrewsBusy() {
        return crewsBusy;
    }

    public boolean needsClientConfirmation() {
        return needsClientConfirmation;
    }

    public boolean needsPaymentConfirmation() {
        return needsPaymentConfirmation;
    }

    public boolean isPaymentRequired() {
        return paymentRequired;
    }

    public boolean isPaymentDeclined() {
        return paymentDeclined;
    }

    /** The client may not place orders. */
    public boolean isBlocked() {
        return blocked;
    }

    public boolean hasFraudWarning() {
        return fraudWarning;
    }

    public boolean hasError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isPreorderSuggested() {
        return preorderSuggested;
    }

    public long getSuggestedTime() {
        return suggestedTime;
    }
}
