/*
 * Holds an order's payment split as the taxi server reports it: a total, the parts paid in cash,
 * from the cashless account, by bonuses and by card, and flags for which kinds of payment the
 * order allows. Nothing in the class sets or checks these fields, so each getter returns whatever
 * filled the object, or 0 and false by Java's defaults.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * An order's payment split and permissions as the taxi server reports it.
 */
public class PaymentInfo {

    private double totalSum;
    private double cashSum;
    private double cashlessSum;
    private double bonusSum;
    private double cardSum;
    private boolean commissionApplied;
    private boolean cashAllowed;
    private boolean cashlessAllowed;
    private boolean clientUseBankCard;

    public double getTotalSum() {
        return totalSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public boolean isCommissionApplied() {
        return commissionApplied;
    }

    public boolean isCashAllowed() {
        return cashAllowed;
    }

    public boolean isCashlessAllowed() {
        return cashlessAllowed;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }
}
