package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * A client the user may order for (the user's own profile or a company's), as the server sends it.
 */
public class ClientInfo {

    public enum ClientType {
        INDIVIDUAL, ENTITY
    }

    private int id;
    private ClientType clientType;
    private String groupId;
    private boolean cardAllowed;
    private boolean cardBindingAvailable;
    private boolean cashOnly;
    private boolean paymentAllowed;
    private boolean cardListAvailable;
    private boolean fixedPayment;
    private boolean hasLimit;
    private double limit;
    private double balance;
    private double bonusBalance;

    public int getId() {
        return id;
    }

    public ClientType getClientType() {
        return clientType;
    }

    /** A corporate client is a legal entity's; it pays through its group. */
    public boolean isCorporate() {
        return clientType == ClientType.ENTITY;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isCardAllowed() {
        return cardAllowed;
    }

    public boolean isCardBindingAvailable() {
        return cardBindingAvailable;
    }

    public boolean isCashOnly() {
        return cashOnly;
    }

    public boolean isPaymentAllowed() {
        return paymentAllowed;
    }

    public boolean isCardListAvailable() {
        return cardListAvailable;
    }

    public boolean hasFixedPayment() {
        return fixedPayment;
    }

    public boolean hasLimit() {
        return hasLimit;
    }

    public double getLimit() {
        return limit;
    }

    public double getBalance() {
        return balance;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }
}
