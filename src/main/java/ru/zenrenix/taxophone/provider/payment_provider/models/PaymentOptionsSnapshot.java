package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A copy of an order's payment options while the order is edited. Building one leaves the stored
 * choice and the live bonus flag as they are.
 */
public class PaymentOptionsSnapshot extends PaymentOptions {

    /** This order's own method ("cash", "cashless", "qr", "card"); the stored choice stays apart. */
    private String method = "";

    public PaymentOptionsSnapshot(double totalSum) {
        super(totalSum);
    }

    /** A snapshot of what the options hold (the active order's payment, which its poll keeps there), method included. */
    public PaymentOptionsSnapshot(PaymentOptions options) {
        super(options.totalSum);
        cashSum = options.cashSum;
        cashlessSum = options.cashlessSum;
        bonusSum = options.bonusSum;
        cardSum = options.cardSum;
        clientUseBankCard = options.clientUseBankCard;
        clientUseCashless = options.clientUseCashless;
        useBonus = options.useBonus;
        commissionApplied = options.commissionApplied;
        paySystem = options.paySystem;
        selectedCardId = options.selectedCardId;
        method = options.getPaymentType();
    }

    /** The order's default method is cashless. */
    public boolean isCashlessDefault() {
        return clientUseCashless;
    }

    @Override
    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        saveUseBonus(useBonus);
    }

    @Override
    public boolean isUseBonus() {
        Boolean setting = getUseBonusSetting();
        return setting != null ? setting : useBonus;
    }

    @Override
    public void selectCash() {
        method = "cash";
    }

    @Override
    public void selectCashless() {
        method = "cashless";
    }

    @Override
    public void selectQr() {
        method = "qr";
    }

    @Override
    public void selectCard(String cardId) {
        method = "card";
        selectedCardId = cardId;
    }

    /** This order's own method; "" when none was chosen. */
    @Override
    public String getPaymentType() {
        return method;
    }

    @Override
    public boolean isCashPayment() {
        return method.equals("cash");
    }

    @Override
    public boolean isCashlessPayment() {
        return method.equals("cashless");
    }

    @Override
    public boolean isCashlessNCash() {
        return method.equals("cashless_n_cash");
    }

    @Override
    public boolean isQrPayment() {
        return method.equals("qr");
    }

    @Override
    public boolean isCardSelected(String cardId) {
        return method.equals("card") && cardId.equals(selectedCardId);
    }

    public double getTotalPrice() {
        return getTotalSum();
    }

    /** The bonus sum set for the order. */
    public double getDiscount() {
        return getBonusAmount();
    }

    public boolean hasDiscount() {
        return isUseBonus();
    }

    /** The part of the total that bonuses and the balance cover. */
    public double getDiscountAmount() {
        return getTotalSum() - subtractBonus(getTotalSum());
    }
}
