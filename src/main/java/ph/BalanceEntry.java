package ph;

/**
 * An amount the server holds for the user under an id (the amount held on one card).
 */
public class BalanceEntry {

    private double amount;

    public double getAmount() {
        return amount;
    }

    public String getValue() {
        return String.valueOf(amount);
    }
}
