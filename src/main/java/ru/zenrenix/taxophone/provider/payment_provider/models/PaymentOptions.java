/*
 * Holds how an order's fare is split between cash, a cashless balance, a card and bonuses, along
 * with the auto-payment and hold status reported by the server. The chosen method, card id and
 * bonus flag are stored in PaymentPrefs, so many getters read that store. Some, such as
 * getPaymentType, isUseBonus, isCashlessPayment and isCashlessNCash, can also rewrite it: a stored
 * cashless method becomes cash when cashless and QR are off, and a true bonus flag is switched off
 * outside the payment flow. Server data arrives through applyPaymentInfo and snapshots through
 * copyFrom or applySnapshot, and recalculateSums splits the total by the stored method. Bonus
 * choices are also kept per client in bonusOptionsByClient, and when read through isUseBonus and
 * getBonusSumOrTotal those entries take precedence over the instance fields.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import clients.ClientInfoHolder;

import payment.PaymentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import prefs.PaymentPrefs;
import fh.AccountBalance;
import logging.CrashLogger;
import paymentapi.MathUtils;
import mh.BalanceManager;
import ph.BalanceEntry;
import orders.OrderManager;
import tariffs.TariffOption;
import models.ActiveOrder;
import models.OrderConfig;

/**
 * Класс для хранения выбранного пользователем способа оплаты и введенной суммы.
 */
public class PaymentOptions {
    // Сумма к оплате
    protected double totalSum;
    // Сумма наличкой
    protected double cashSum;
    // Сумма по безналу
    protected double cashlessSum;
    // Сумма по бонусной программе
    protected double bonusSum;
    // Сумма по банковской карте
    protected double cardSum;
    // Комиссия карты
    private double cardCommission;
    // Может ли клиент использовать банковскую карту
    protected boolean clientUseBankCard;
    // Может ли клиент использовать безналичную оплату
    protected boolean clientUseCashless;
    // Использовать ли бонусную программу
    protected boolean useBonus;
    // Статус оплаты
    private String autoPaymentState;
    // Статус холда
    private String holdStatus;
    // Имя клиента
    private String clientName;
    // Платёжная система автооплаты: QR, карта или Google Pay
    protected OrdersHistoryItem.PaySystem paySystem;
    // Пользователь внес изменения в стоимость
    private boolean sumEdited;
    /**
     * Stays -1 until setMaxPayableSum or setPayAmount stores a value; clear sets it back to -1.
     */
    private double maxPayableSum = -1;
    // Есть комиссия на выбранную карту
    protected boolean commissionApplied;
    // Информация по оплате картой
    private GpayCardInfo gpayCardInfo;
    // Идентификатор продавца для оплаты GooglePay
    private String gpayMerchantId;
    // Данные о приходящей транзакции из GooglePay
    private GpayTransaction gpayTransaction;
    // Настройки бонусов по идентификатору клиента
    protected HashMap<Integer, BonusOptions> bonusOptionsByClient = new HashMap<>();
    // Идентификатор выбраной карты для оплаты
    protected String selectedCardId;
    /**
     * Whether cash is allowed, as the server reports through isCashAllowed in applyPaymentInfo.
     */
    private boolean clientUseCash;
    /**
     * The set*Mode methods turn one of these three on and the other two off, and other code only
     * clears them, so at most one is true at a time.
     */
    private boolean cashlessMode;
    private boolean cardMode;
    private boolean cashMode;
    /**
     * Loaded from PaymentPrefs for the active order by loadPaymentConfig, or set directly through
     * setPaymentConfig or setConfig.
     */
    private PaymentConfig paymentConfig;
    /**
     * While true, applyPaymentInfo still copies the server's sums and statuses but skips the
     * partial-cashless step, the commission reset and the config and transaction loads. A payment
     * change reported by the server clears it.
     */
    private boolean updatesSuspended;

    public PaymentOptions() {
        // The stored bonus flag is read and then overridden: setUseBonus(false) stores false in
        // PaymentPrefs and, when a client id is known, in that client's map entry. Each new
        // instance therefore starts with bonuses off.
        this.selectedCardId = PaymentPrefs.getSelectedCardId();
        this.useBonus = PaymentPrefs.isUseBonus();
        setUseBonus(false);
    }

    /**
     * For snapshots: reads and writes no stored choice, so the live bonus flag stays as it is.
     */
    protected PaymentOptions(double totalSum) {
        this.totalSum = totalSum;
    }

    private double loadSavedSum() {
        // Entity clients get no saved sum. For other clients, the balance string is used when it
        // comes from the client, is not blocked and is not empty; otherwise the value of the
        // current balance entry is used. A string that cannot be parsed is logged and gives 0.
        ClientInfo clientInfo = ClientInfoHolder.getInstance().getClientInfo();
        if (clientInfo != null && clientInfo.getClientType() == ClientInfo.ClientType.ENTITY) {
            return 0;
        }

        double result = 0;
        BalanceManager balanceManager = BalanceManager.getInstance();
        String balanceString = balanceManager.getBalanceString();
        if (balanceManager.isBalanceFromClient() && !balanceManager.isBalanceBlocked() && !TextUtils.isEmpty(balanceString)) {
            try {
                result = Double.parseDouble(balanceString);
            } catch (Exception e) {
                CrashLogger.getInstance().logError(e);
            }
        } else if (!balanceManager.hasBalanceEntries()) {
            return 0;
        } else {
            BalanceEntry entry = balanceManager.getEntry(balanceManager.getCurrentId());
            if (entry == null) {
                return 0;
            }
            balanceString = entry.getValue();
            if (TextUtils.isEmpty(balanceString)) {
                return 0;
            }
            try {
                result = Double.parseDouble(balanceString);
            } catch (Exception e) {
                CrashLogger.getInstance().logError(e);
            }
        }
        return result;
    }

    private boolean isPaymentChanged(PaymentInfo paymentInfo, AutoPaymentForState autoPaymentState) {
        // A null argument counts as no change, so applyPaymentInfo keeps its suspension and mode
        // flags. Otherwise the total, cash, cashless and bonus sums and the commission flag are
        // compared exactly; the card sum and the pay system are not part of the check.
        if (paymentInfo == null || autoPaymentState == null) {
            return false;
        } else {
            if (this.totalSum != paymentInfo.getTotalSum()) {
                return true;
            }
            if (this.cashSum != paymentInfo.getCashSum() || this.cashlessSum != paymentInfo.getCashlessSum()) {
                return true;
            }
            if (this.bonusSum != paymentInfo.getBonusSum()) {
                return true;
            }
            return this.commissionApplied != paymentInfo.isCommissionApplied();
        }
    }

    private void applyBonusSetting() {
        // When bonuses are on outside PaymentManager's payment flow, toggleUseBonus flips them
        // off, which also writes PaymentPrefs and the client's map entry. isUseBonus and
        // getPaymentType run this on every read.
        boolean isPaymentFlow = PaymentManager.getInstance().isPaymentFlow();
        if (useBonus && !isPaymentFlow) {
            toggleUseBonus();
        }
    }

    private void loadPaymentConfig() {
        OrderManager orderManager = OrderManager.getInstance();
        ActiveOrder order = orderManager.getActiveOrder();
        if (order != null) {
            // The config JSON is stored per order, keyed by the active order's id as a string.
            // With no active order, or nothing stored, the current config is kept.
            String configJson = PaymentPrefs.getConfigJson(String.valueOf(order.getId()));
            if (configJson != null && !configJson.isEmpty()) {
                // JSON that is malformed or not an object throws here, and this method does not
                // catch it, unlike loadGpayTransaction.
                JsonObject jsonObject = JsonParser.parseString(configJson).getAsJsonObject();
                // Final, transient and static fields are excluded, so any final field of
                // PaymentConfig keeps its initial value instead of being read from the JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                PaymentConfig paymentConfig = gson.fromJson(jsonObject, new TypeToken<PaymentConfig>() {
                }.getType());
                if (paymentConfig != null) {
                    this.paymentConfig = paymentConfig;
                }
            }
        }
    }

    /**
     * A stored "cashless" method is rewritten to cash when PaymentManager reports neither cashless
     * payment nor QR. Every getter that calls this can change the stored method.
     */
    private void switchToCashIfNeeded() {
        boolean isCashlessStored = PaymentPrefs.getPaymentMethod().equals("cashless");
        boolean isCashlessUnavailable = !PaymentManager.getInstance().isCashlessEnabled()
                && !PaymentManager.getInstance().isQrEnabled();

        if (isCashlessStored && isCashlessUnavailable) {
            selectCash();
        }
    }

    private void loadGpayTransaction() {
        OrderManager orderManager = OrderManager.getInstance();
        ActiveOrder order = orderManager.getActiveOrder();
        if (order != null) {
            try {
                // Uses the same per-order storage as the config. Here, JsonParseException and the
                // IllegalStateException thrown for a non-object are logged, and the held
                // transaction stays unchanged.
                String transaction = PaymentPrefs.getTransactionJson(String.valueOf(order.getId()));
                if (transaction != null && !transaction.isEmpty()) {
                    JsonObject jsonObject = JsonParser.parseString(transaction).getAsJsonObject();
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    GpayTransaction gpayTransaction = gson.fromJson(jsonObject, new TypeToken<GpayTransaction>() {
                    }.getType());
                    if (gpayTransaction != null) {
                        this.gpayTransaction = gpayTransaction;
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {
                CrashLogger.getInstance().logError(e);
            }
        }
    }

    private double getMaxBonusSum() {
        // A bonus sum the client has set is capped by the spending limit, or by the balance when
        // there is no limit. With bonuses on but no sum set yet, the whole of getMaxSumLimit is
        // offered. Example: limit 500 and bonusSum 300 give 300. Without client info the result is
        // 0.
        ClientInfo clientInfo = ClientInfoHolder.getInstance().getClientInfo();
        if (clientInfo != null) {
            if (clientInfo.hasLimit()) {
                double limit = clientInfo.getLimit();
                double bonusSum = this.bonusSum;

                if (useBonus && (bonusSum == 0)) {
                    return getMaxSumLimit();
                }

                return Math.min(limit, bonusSum);
            } else {
                if (useBonus && bonusSum == 0) {
                    return getMaxSumLimit();
                } else {
                    return Math.min(clientInfo.getBalance(), this.bonusSum);
                }
            }
        }
        return 0.0;
    }

    private double getMaxSumLimit() {
        // The spendable amount is the client balance plus the balance of the bank card (checked
        // first) or else of the cashless account, bounded by a positive limit. Example: no limit,
        // balance 100 and card 200 give 300; with a limit of 250 the same values give min(250,
        // 300) = 250.
        ClientInfo clientInfo = ClientInfoHolder.getInstance().getClientInfo();
        if (clientInfo != null) {
            if (!clientInfo.hasLimit()) {
                if (isBankCardAvailable()) {
                    return getCardBalance() + clientInfo.getBalance();
                } else if (isCashlessAvailable()) {
                    return getCashlessBalance() + clientInfo.getBalance();
                }
                // With no limit and neither card nor cashless available, only a positive balance
                // counts; a zero or negative balance falls through to 0.0.
                if (clientInfo.getBalance() > 0) {
                    return clientInfo.getBalance();
                }
            } else if (clientInfo.getLimit() > 0) {
                if (isBankCardAvailable()) {
                    return Math.min(clientInfo.getLimit(), clientInfo.getBalance() + getCardBalance());
                } else if (isCashlessAvailable()) {
                    return Math.min(clientInfo.getLimit(), clientInfo.getBalance() + getCashlessBalance());
                }
                return Math.min(clientInfo.getLimit(), clientInfo.getBalance());
            } else if (clientInfo.getBalance() >= 0) {
                if (isBankCardAvailable()) {
                    return clientInfo.getBalance() + getCardBalance();
                } else if (isCashlessAvailable()) {
                    return clientInfo.getBalance() + getCashlessBalance();
                }
                return clientInfo.getBalance();
            } else {
                // With a negative balance and a non-positive limit, only card or cashless funds
                // count and the debt is not subtracted. If neither is available the result is 0.0.
                if (isBankCardAvailable()) {
                    return getCardBalance();
                } else if (isCashlessAvailable()) {
                    return getCashlessBalance();
                }
            }
        }

        return 0.0;
    }

    private Double findBonusSum() {
        // Returns null when the client has no entry, so callers can fall back to the field. A
        // stored 0 is returned as 0.
        Integer clientId = getClientIdForBonus();
        if (clientId != null) {
            BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);
            if (bonusOptions != null) {
                return bonusOptions.bonusSum;
            }
        }
        return null;
    }

    private double getBonusDiscount() {
        // A bonus sum that is already set, either per client or in the field, is used as the whole
        // discount and is not capped by the limit.
        double bonusSum = getBonusSumOrTotal();
        if (bonusSum > 0) {
            return bonusSum;
        }

        double bonusDiscount = 0.0;
        // Otherwise the discount is built up under the limit: the bonus part when bonuses are on,
        // plus the saved balance when a card or cashless account is available. Each part is passed
        // through MathUtils.min with the limit and then floored at 0.
        double sum = getMaxSumLimit();
        sum = Math.max(0, sum);

        if (useBonus) {
            double bonusBalance = getMaxBonusSum();
            bonusBalance = MathUtils.min(bonusBalance, sum);
            bonusBalance = Math.max(0, bonusBalance);
            bonusDiscount += bonusBalance;
        }

        if ((isBankCardAvailable() || isCashlessAvailable())) {
            double maxSum = loadSavedSum();
            maxSum = MathUtils.min(maxSum, sum);
            maxSum = Math.max(0, maxSum);
            bonusDiscount += maxSum;
        }

        // Example: parts of 120 and 250 with a limit of 300 give min(370, 300) = 300.
        return Math.min(bonusDiscount, sum);
    }

    /**
     * Уменьшить общую сумму заказа на доступную сумму бонусов и баланса.
     *
     * @param totalSum - общая сумма заказа.
     * @return актуальную сумму поездки
     */
    public double subtractBonus(double totalSum) {
        // Example: a total of 400 with a discount of 300 gives 100; a discount of 500 would give
        // -100, which is floored to 0.
        double actualSum = totalSum - getBonusDiscount();
        return Math.max(actualSum, 0);
    }

    public void setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
    }

    public GpayTransaction getGpayTransaction() {
        return gpayTransaction;
    }

    public void setUseBonus(boolean useBonus) {
        // Writes the flag to the field, to PaymentPrefs and to the client's map entry. Setting
        // false also zeroes that entry's bonus sum through saveUseBonus.
        this.useBonus = useBonus;
        PaymentPrefs.setUseBonus(useBonus);
        saveUseBonus(useBonus);
    }

    public double getPaidSum() {
        // The first positive part wins, in the order cash, cashless, card. A split of cash 100 and
        // card 50 therefore reports 100.
        if (cashSum > 0) {
            return cashSum;
        } else if (cashlessSum > 0) {
            return cashlessSum;
        } else if (cardSum > 0) {
            return cardSum;
        } else {
            return 0.0;
        }
    }

    public void setCommissionApplied(boolean commissionApplied) {
        this.commissionApplied = commissionApplied;
    }

    protected double getCardBalance() {
        // The amount of the current BalanceManager entry, or 0.0 when there is no entry.
        double cardBalance = 0.0;

        String cardId = BalanceManager.getInstance().getCurrentId();
        BalanceEntry balanceEntry = BalanceManager.getInstance().getEntry(cardId);
        if (balanceEntry != null) {
            cardBalance = balanceEntry.getAmount();
        }

        return cardBalance;
    }

    public void selectCard(String cardId) {
        // Stores the method and the card id together, so isCardSelected and isReady see both.
        PaymentPrefs.setPaymentMethod("card");
        selectedCardId = cardId;
        PaymentPrefs.setSelectedCardId(selectedCardId);
    }

    public void selectCash() {
        PaymentPrefs.setPaymentMethod("cash");
    }

    protected double getCashlessBalance() {
        return BalanceManager.getInstance().getBalance();
    }

    public void selectCashless() {
        PaymentPrefs.setPaymentMethod("cashless");
    }

    public double getTotalSum() {
        return totalSum;
    }

    public void selectGpay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Google Pay is stored only when PaymentManager reports both a test environment and test
        // mode; otherwise the stored method stays as it was.
        if (paymentManager.isTestEnvironment() && paymentManager.isTestMode()) {
            PaymentPrefs.setPaymentMethod("gPay");
        }
    }

    protected Boolean getUseBonusSetting() {
        // Returns the client's own flag, or null when the client has no entry, so isUseBonus falls
        // back to the field.
        Integer clientId = getClientIdForBonus();
        if (clientId != null) {
            BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);
            if (bonusOptions != null) {
                return bonusOptions.useBonus;
            }
        }
        return null;
    }

    public void selectQr() {
        PaymentPrefs.setPaymentMethod("qr");
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public void recalculateSums() {
        // All three parts are zeroed first, so only the part for the stored method gets the total
        // minus the bonus. Example: total 500, bonus 120 and method card give cardSum 380 and card
        // mode.
        this.cashSum = 0;
        this.cashlessSum = 0;
        this.cardSum = 0;
        switch (PaymentPrefs.getPaymentMethod()) {
            case "cashless":
                this.cashlessSum = totalSum - bonusSum;
                setCashlessMode();
                break;
            case "card":
                this.cardSum = totalSum - bonusSum;
                setCardMode();
                break;
            case "cash":
            // Cash and QR both go to cashSum and leave the mode flags unchanged. Any other stored
            // method, such as cashless_n_cash, gPay or "", leaves every part at 0.
            case "qr":
                this.cashSum = totalSum - bonusSum;
                break;
        }
    }

    public PaymentCard getSelectedCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // Список карт
        List<PaymentCard> cards = paymentManager.getCards();
        // ID выбранной карты
        String selectedCardId = getSelectedCardId();

        // With no cards, or no card chosen, the result is null. Ids are matched exactly here,
        // while findMatchingCard ignores case.
        if (cards == null || cards.isEmpty() || TextUtils.isEmpty(selectedCardId)) {
            return null;
        }

        for (PaymentCard card : cards) {
            // Сравниваем ID выбранной и текущей карты в списке
            if (card != null && card.getId().equals(selectedCardId)) {
                return card;
            }
        }

        return null;
    }

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        this.gpayCardInfo = gpayCardInfo;
    }

    public PaymentCard findMatchingCard(String clientIdStr, int order_id) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // Looks for the card saved for this order id among the given client's cards, ignoring
        // case. With no saved id or no cards the result is null.
        List<PaymentCard> cards = paymentManager.getCardsByClient(clientIdStr);
        String selectedCard = PaymentPrefs.getSavedCardId(String.valueOf(order_id));

        if (cards.isEmpty() || TextUtils.isEmpty(selectedCard)) {
            return null;
        }

        for (PaymentCard card : cards) {
            if (card != null && card.getId().equalsIgnoreCase(selectedCard)) {
                return card;
            }
        }

        return null;
    }

    public void setGpayMerchantId(String gpayMerchantId) {
        this.gpayMerchantId = gpayMerchantId;
    }

    public GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    public void toggleUseBonus() {
        // Makes the same writes as setUseBonus, so turning bonuses off also zeroes the client's
        // stored bonus sum.
        this.useBonus = !useBonus;
        PaymentPrefs.setUseBonus(useBonus);
        saveUseBonus(useBonus);
    }

    public String getGpayMerchantId() {
        return gpayMerchantId;
    }

    public void clearCardCache() {
        // Clears the order and card entries in PaymentPrefs. The card id, transaction and card
        // info held in memory are kept.
        PaymentPrefs.clearOrderPrefs();
        PaymentPrefs.clearCardPrefs();
    }

    public boolean hasBonusForClient() {
        ClientInfoHolder clientInfoHolder = ClientInfoHolder.getInstance();
        ClientInfo clientInfo = clientInfoHolder.getClientInfo();
        // The bonus key is the active order's client id when there is an order, so the current
        // client info only gates the check. A null key finds no entry in the HashMap and gives
        // false.
        return clientInfo != null && bonusOptionsByClient.get(getClientIdForBonus()) != null;
    }

    public void setCardCommission(double cardCommission) {
        this.cardCommission = cardCommission;
    }

    public boolean isSumEdited() {
        return sumEdited;
    }

    public void copyFrom(PaymentOptionsSnapshot options) {
        // A null snapshot is ignored.
        if (options != null) {
            this.totalSum = options.totalSum;
            this.cashSum = options.cashSum;
            this.cashlessSum = options.cashlessSum;
            this.bonusSum = options.bonusSum;
            this.cardSum = options.cardSum;
            this.clientUseBankCard = options.clientUseBankCard;
            this.paySystem = options.paySystem;
            this.clientUseCashless = options.clientUseCashless;
            this.useBonus = options.useBonus;
            this.commissionApplied = options.commissionApplied;
            // The card id is kept only when the snapshot allows bank cards.
            this.selectedCardId = options.clientUseBankCard ? options.selectedCardId : null;
            // The map is shared with the snapshot rather than copied, so later bonus writes here
            // also change the snapshot's map.
            this.bonusOptionsByClient = options.bonusOptionsByClient;

            // The pay system decides the stored method. CARD without a card id, GOOGLE_PAY outside
            // test mode and any other value leave the stored method unchanged.
            if (paySystem != null) {
                switch (paySystem) {
                    case QR:
                        selectQr();
                        break;
                    case CARD:
                        if (selectedCardId != null && !selectedCardId.isEmpty()) {
                            selectCard(selectedCardId);
                        }
                        break;
                    case GOOGLE_PAY:
                        selectGpay();
                        break;
                    default:
                }
            } else {
                // Without a pay system the method becomes cashless when that is allowed. Otherwise
                // it becomes cash, unless bank cards are allowed, in which case the stored method
                // is kept.
                if (options.clientUseCashless) {
                    selectCashless();
                } else if (!options.clientUseBankCard) {
                    selectCash();
                }
            }

            // A positive bonus sum forces bonuses on. setUseBonus also writes PaymentPrefs and the
            // shared map entry.
            setUseBonus(bonusSum > 0 || useBonus);
        }
    }

    public boolean isCardMode() {
        return cardMode;
    }

    public void applyPaymentInfo(PaymentInfo paymentInfo, AutoPaymentForState autoPaymentState, String clientName) {
        // A changed total, part sum or commission reopens the choice: suspension, cash mode,
        // cashless mode and the edit flag are cleared, while card mode is left as it is.
        if (isPaymentChanged(paymentInfo, autoPaymentState)) {
            updatesSuspended = false;
            cashMode = false;
            cashlessMode = false;
            sumEdited = false;
        }

        // paymentInfo must be non-null from here on; only the change check above accepts null.
        this.totalSum = paymentInfo.getTotalSum();
        this.cashSum = paymentInfo.getCashSum();
        this.cashlessSum = paymentInfo.getCashlessSum();
        this.cardSum = paymentInfo.getCardSum();
        this.clientUseCash = paymentInfo.isCashAllowed();

        // While the order is unpaid and the method is card or Google Pay with bank cards allowed,
        // a server split that puts everything in cash is moved to the card. Example: cash 400 and
        // card 0 become cash 0 and card 400.
        if (!OrderManager.getInstance().isOrderPaid()) {
            if (isCardPayment() && paymentInfo.isClientUseBankCard() || (isGPayPayment() && paymentInfo.isClientUseBankCard())) {
                if (paymentInfo.getCashSum() != 0 && paymentInfo.getCardSum() == 0) {
                    this.cashSum = 0;
                    this.cardSum = paymentInfo.getCashSum();
                }
            }
        }

        this.bonusSum = paymentInfo.getBonusSum();
        // Without an auto-payment state, the previous status, hold status and pay system are kept.
        if (autoPaymentState != null) {
            this.autoPaymentState = autoPaymentState.getStatus();
            this.holdStatus = autoPaymentState.getHoldStatus();
            this.paySystem = autoPaymentState.getPaySystem();
        }
        this.clientName = clientName;
        this.clientUseCashless = paymentInfo.isCashlessAllowed();
        this.clientUseBankCard = paymentInfo.isClientUseBankCard();
        // The card and bonus choice come from PaymentPrefs, not from the server.
        this.selectedCardId = PaymentPrefs.getSelectedCardId();
        this.useBonus = PaymentPrefs.isUseBonus();
        this.commissionApplied = paymentInfo.isCommissionApplied();

        // When suspended, the server values above are kept and nothing below runs.
        if (updatesSuspended) {
            return;
        }

        // Если доступного баланса не хватает на всю сумму, безналом оплачивается доступная часть
        double amount = AccountBalance.getAvailableAmount();
        // getPaymentType can itself rewrite the stored method and the bonus flag. Example: a total
        // of 500, 200 available and cashlessSum 0 give cashlessSum 200 and cashless mode; the cash
        // part stays as the server sent it.
        if (this.getPaymentType().equals("cashless_n_cash")) {
            if (amount < getTotalSum()) {
                if (cashlessSum == 0 && amount > 0) {
                    cashlessSum = amount;
                    setCashlessSum(amount);
                    setCashlessMode();
                }
            }
        }

        if (!this.getPaymentType().equals("card")) {
            this.setCardCommission(0);
        }
        // A Google Pay transaction is loaded from storage only when none is held. The config is
        // re-read on every call and is replaced only when one is stored.
        if (this.getPaymentType().equals("gPay") && this.gpayTransaction == null) {
            this.loadGpayTransaction();
        }
        this.loadPaymentConfig();
    }

    public boolean isCashMode() {
        return cashMode;
    }

    public boolean isUseBonus() {
        // applyBonusSetting runs first, so reading this outside the payment flow can switch
        // bonuses off. The client's map entry then takes precedence over the field.
        applyBonusSetting();
        Boolean setting = getUseBonusSetting();
        if (setting != null) {
            return setting;
        }

        return useBonus;
    }

    public boolean isClientUseCash() {
        return clientUseCash;
    }

    public boolean isBonusEqualsTotal() {
        // Uses exact double equality, so a bonus of 0 with a total of 0 also counts.
        return this.bonusSum == totalSum;
    }

    public boolean isCashlessMode() {
        return cashlessMode;
    }

    public boolean isCardPayment() {
        return PaymentPrefs.getPaymentMethod().equals("card");
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isCardSelected(String selectedCardId) {
        String cardMethod = PaymentPrefs.getPaymentMethod();
        // The argument must not be null, because equals is called on it.
        return cardMethod.equals("card") && selectedCardId.equals(this.selectedCardId);
    }

    public boolean isGooglePay() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public boolean isCashPayment() {
        return PaymentPrefs.getPaymentMethod().equals("cash");
    }

    public boolean isSplitPayment() {
        // Both the auto-payment and the hold must report "success", and both the cash and card
        // parts must carry a sum.
        return isAutoPaymentSuccess() && isHoldSuccess() &&
                getCashSum() > 0 && getCardSum() > 0;
    }

    public boolean isCashlessPayment() {
        switchToCashIfNeeded();
        return PaymentPrefs.getPaymentMethod().equals("cashless");
    }

    public boolean hasHoldStatus() {
        return holdStatus != null;
    }

    public boolean isCashlessNCash() {
        switchToCashIfNeeded();
        return PaymentPrefs.getPaymentMethod().equals("cashless_n_cash");
    }

    public boolean hasNoPaySystem() {
        return paySystem == null;
    }

    public boolean isGPayPayment() {
        return PaymentPrefs.getPaymentMethod().equals("gPay");
    }

    public boolean isChanged(PaymentOptionsSnapshot options) {
        // Empty card ids become null in both objects, changing the snapshot as well as this
        // instance, so "" and null compare as equal.
        if (options.selectedCardId != null && options.selectedCardId.isEmpty()) {
            options.selectedCardId = null;
        }

        if (selectedCardId != null && selectedCardId.isEmpty()) {
            selectedCardId = null;
        }

        // Sums are compared exactly. The commission and the stored method are not checked here;
        // isSameAs adds the method check.
        if (totalSum != options.totalSum
                || cashSum != options.cashSum
                || cashlessSum != options.cashlessSum
                || bonusSum != options.bonusSum
                || cardSum != options.cardSum
                || clientUseBankCard != options.clientUseBankCard
                || clientUseCashless != options.clientUseCashless
                || useBonus != options.useBonus) {
            return true;
        }

        // Enum values are compared by identity, which also covers the null cases.
        if ((paySystem != null && options.paySystem == null)
                || (paySystem == null && options.paySystem != null)
                || paySystem != options.paySystem) {
            return true;
        }

        if ((selectedCardId != null && options.selectedCardId == null)
                || (selectedCardId == null && options.selectedCardId != null)
                || (selectedCardId != null && !selectedCardId.equals(options.selectedCardId))) {
            return true;
        }

        return false;
    }

    public boolean isQrPayment() {
        return PaymentPrefs.getPaymentMethod().equals("qr");
    }

    public boolean isQr() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.QR;
    }

    public boolean isHoldFailed() {
        return "failed".equals(holdStatus);
    }

    public boolean isCashlessOrCard() {
        // True when any of the three mode flags is set, cash mode included.
        return cardMode || cashlessMode || cashMode;
    }

    public boolean isHoldSuccess() {
        return "success".equals(holdStatus);
    }

    public boolean isCommissionApplied() {
        return commissionApplied;
    }

    public boolean isHoldWaiting() {
        return "waiting_confirm".equals(holdStatus);
    }

    public boolean isPaymentRequired() {
        // isUseBonus may switch bonuses off before this check; see applyBonusSetting.
        return isUseBonus() || getBonusSumOrTotal() > 0.0;
    }

    public boolean isAutoPaymentStateEmpty() {
        return TextUtils.isEmpty(autoPaymentState);
    }

    protected boolean isBankCardAvailable() {
        BalanceManager balanceManager = BalanceManager.getInstance();
        boolean hasBalance = balanceManager.hasBalanceEntries();
        BalanceEntry entry = balanceManager.getEntry(balanceManager.getCurrentId());

        // Requires balance entries and a current entry with a positive amount; an entry of zero
        // does not count.
        return hasBalance && (entry != null && entry.getAmount() > 0);
    }

    public boolean isAutoPaymentFailed() {
        return "failed".equals(autoPaymentState);
    }

    protected boolean isCashlessAvailable() {
        BalanceManager balanceManager = BalanceManager.getInstance();
        String balanceString = balanceManager.getBalanceString();
        return balanceManager.isBalanceFromClient()
                && !balanceManager.isBalanceBlocked()
                && !TextUtils.isEmpty(balanceString);
    }

    public boolean isAutoPaymentSuccess() {
        return "success".equals(autoPaymentState);
    }

    public boolean isAutoPaymentWaiting() {
        return "waiting_confirm".equals(autoPaymentState);
    }

    public void resetSettings() {
        // Copies the method, card, bonus flag and transaction stored under the "0" key into the
        // live entries, then removes that key.
        PaymentPrefs.setPaymentMethod(PaymentPrefs.getStoredMethod("0"));
        PaymentPrefs.setSelectedCardId(PaymentPrefs.getStoredSelectedCardId("0"));
        PaymentPrefs.setUseBonus(PaymentPrefs.getStoredUseBonus("0"));
        PaymentPrefs.setTransactionJson(PaymentPrefs.getTransactionJson("0"));
        PaymentPrefs.removeKey("0");
    }

    public boolean hasValidTariffs() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderConfig order = orderManager.getOrderConfig();

        if (order != null) {
            List<TariffOption> tariffOptions = order.getTariffs();
            // Requires at least two tariffs, with the first and second options both present and
            // enabled. No order config gives false.
            if (tariffOptions == null || tariffOptions.size() < 2) {
                return false;
            }

            TariffOption firstTariff = order.getFirstOption();
            TariffOption secondTariff = order.getSecondOption();

            return firstTariff != null && firstTariff.isEnabled()
                    && secondTariff != null && secondTariff.isEnabled();
        }

        return false;
    }

    public void saveSettings() {
        PaymentPrefs.commit();
    }

    public double getPositiveBonusSum() {
        // Unlike getBonusSumOrTotal, a stored per-client 0 falls back to the field. Example: an
        // entry of 0 and a field of 150 give 150 here but 0 there.
        Double bonusSum = findBonusSum();
        if (bonusSum != null && bonusSum > 0.0) {
            return bonusSum;
        }

        return this.bonusSum;
    }

    public void saveClientId(int clientId) {
        PaymentPrefs.setClientId(clientId);
    }

    protected void saveBonusSum(double bonusSum) {
        // Nothing is stored when there is no client id. A new entry takes the current useBonus
        // flag, while an existing entry keeps its own.
        Integer clientId = getClientIdForBonus();
        if (clientId != null) {
            BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);

            if (bonusOptions != null) {
                bonusOptions.bonusSum = bonusSum;
            } else {
                bonusOptions = new BonusOptions();
                bonusOptions.bonusSum = bonusSum;
                bonusOptions.useBonus = useBonus;
            }
            bonusOptionsByClient.put(clientId, bonusOptions);
        }
    }

    public void clearBonusOptions() {
        bonusOptionsByClient = new HashMap<>();
    }

    protected void saveUseBonus(boolean useBonus) {
        // A new entry starts with a sum of 0. Turning bonuses off also zeroes the sum of an
        // existing entry.
        Integer clientId = getClientIdForBonus();
        if (clientId != null) {
            BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);
            if (bonusOptions == null) {
                bonusOptions = new BonusOptions();
            }
            bonusOptions.useBonus = useBonus;
            if (!bonusOptions.useBonus) {
                bonusOptions.bonusSum = 0;
            }
            bonusOptionsByClient.put(clientId, bonusOptions);
        }
    }

    public void setBonusSum(double bonusSum) {
        // Marks the sums as edited, so isFullAmountPayment reports false from then on.
        this.bonusSum = bonusSum;
        this.sumEdited = true;
        saveBonusSum(bonusSum);
    }

    public void markSumEdited() {
        this.sumEdited = true;
    }

    public double getBonusSumOrTotal() {
        Double bonusSum = findBonusSum();
        if (bonusSum != null) {
            return bonusSum;
        }

        return this.bonusSum;
    }

    public void setCardSum(double cardSum) {
        this.cardSum = cardSum;
    }

    public void setCardMode() {
        this.cardMode = true;
        this.cashlessMode = false;
        this.cashMode = false;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public double getCardCommission() {
        return this.cardCommission;
    }

    public void setCashMode() {
        this.cashMode = true;
        this.cashlessMode = false;
        this.cardMode = false;
    }

    public double getCardSum() {
        return this.cardSum;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public double getCashSum() {
        return this.cashSum;
    }

    public void setCashlessMode() {
        this.cashlessMode = true;
        this.cashMode = false;
        this.cardMode = false;
    }

    public double getCashlessSum() {
        return this.cashlessSum;
    }

    public void setMaxPayableSum(double maxSum) {
        this.maxPayableSum = maxSum;
    }

    protected Integer getClientIdForBonus() {
        // The active order's client comes first. With no order, the current client's id is used,
        // or null when no client is known.
        OrderManager orderManager = OrderManager.getInstance();
        ActiveOrder order = orderManager.getActiveOrder();
        if (order != null) {
            return order.getClientId();
        } else {
            ClientInfoHolder clientInfoHolder = ClientInfoHolder.getInstance();
            ClientInfo clientInfo = clientInfoHolder.getClientInfo();

            return clientInfo != null ? clientInfo.getId() : null;
        }
    }

    public void setPaymentType(String type) {
        PaymentPrefs.setPaymentMethod(type);
    }

    public double getMaxPayableSum() {
        return this.maxPayableSum;
    }

    public void setPaymentConfig(PaymentConfig options) {
        this.paymentConfig = options;
    }

    public String getPaymentType() {
        // Can rewrite the stored method from cashless to cash, and switch the bonus flag off,
        // before the method is returned.
        switchToCashIfNeeded();
        applyBonusSetting();
        return PaymentPrefs.getPaymentMethod();
    }

    public void setGpayTransaction(GpayTransaction gpayTransaction) {
        this.gpayTransaction = gpayTransaction;
    }

    public PaymentConfig getPaymentConfig() {
        return paymentConfig;
    }

    public void suspendUpdates() {
        this.updatesSuspended = true;
    }

    public void resumeUpdates() {
        updatesSuspended = false;
    }

    // Held amount from the server; tips added to the total
    private double holdAmount;
    private double tipsAmount;

    public double getTotalAmount() {
        return getTotalSum();
    }

    public double getTipsAmount() {
        return tipsAmount;
    }

    public boolean isBonusUsed() {
        return isUseBonus();
    }

    /** Clears the stored method to "" (never null). */
    public void resetPaymentType() {
        PaymentPrefs.setPaymentMethod("");
    }

    public void setClientCardId(String cardId) {
        setSelectedCardId(cardId);
    }

    /** A method is chosen, and a card with it when the method is "card". */
    public boolean isReady() {
        String method = PaymentPrefs.getPaymentMethod();
        return !method.isEmpty() && (!method.equals("card") || !TextUtils.isEmpty(selectedCardId));
    }

    public double getUserLimit() {
        return getMaxSumLimit();
    }

    /** Re-reads the stored card and bonus choice, then splits the total again. */
    public void update() {
        this.selectedCardId = PaymentPrefs.getSelectedCardId();
        this.useBonus = PaymentPrefs.isUseBonus();
        recalculateSums();
    }

    public void setHoldAmount(double holdAmount) {
        this.holdAmount = holdAmount;
    }

    public double getBonusAmount() {
        return getBonusSumOrTotal();
    }

    /** The amount plus the card commission when the commission applies. */
    public double getAmountWithCommission(double amount) {
        // Example: an amount of 300 with a commission of 15 gives 315, or 300 when no commission
        // applies.
        return commissionApplied ? amount + cardCommission : amount;
    }

    public void setConfig(PaymentConfig config) {
        setPaymentConfig(config);
    }

    public PaymentConfig getConfig() {
        return getPaymentConfig();
    }

    public void setCashlessAllowed(boolean allowed) {
        this.clientUseCashless = allowed;
    }

    /** The method is "card" and a card is chosen. */
    public boolean isCardSelected() {
        return isCardPayment() && !TextUtils.isEmpty(selectedCardId);
    }

    public boolean isHoldConfirmed() {
        return isHoldSuccess();
    }

    public boolean isFastPaymentSelected() {
        return isQrPayment();
    }

    /** At most one of cash, cashless and card carries a sum. */
    public boolean isSinglePayment() {
        // Example: cash 100 and card 50 make two parts, so the result is false; all parts at zero
        // also count as single.
        return (cashSum > 0 ? 1 : 0) + (cashlessSum > 0 ? 1 : 0) + (cardSum > 0 ? 1 : 0) <= 1;
    }

    /** The sums were not edited, so the chosen method pays all the bonus leaves. */
    public boolean isFullAmountPayment() {
        return !sumEdited;
    }

    public double getCashAmount() {
        return getCashSum();
    }

    public double getNonCashAmount() {
        return getCashlessSum();
    }

    public double getCardAmount() {
        return getCardSum();
    }

    public boolean isCardPaymentType() {
        return isCardPayment();
    }

    public boolean isNonCashPaymentType() {
        return isCashlessPayment();
    }

    public boolean isCashPaymentType() {
        return isCashPayment();
    }

    public void setCashAmount(double amount) {
        setCashSum(amount);
    }

    public void setNonCashAmount(double amount) {
        setCashlessSum(amount);
    }

    public void setCardAmount(double amount) {
        setCardSum(amount);
    }

    public void setBonusAmount(double amount) {
        setBonusSum(amount);
    }

    /** The payment choice is fixed while updates are suspended. */
    public boolean isLocked() {
        return updatesSuspended;
    }

    public void setPayAmount(double amount) {
        setMaxPayableSum(amount);
    }

    /** The sums and flags (copyFrom), and the snapshot's own method, which copyFrom leaves to the pay system, with its card. */
    public void applySnapshot(PaymentOptionsSnapshot snapshot) {
        copyFrom(snapshot);
        // The snapshot's getPaymentType must not return null. For "card", the snapshot's card id
        // is used even when copyFrom dropped it because bank cards were not allowed. An empty
        // method keeps what copyFrom chose.
        if (snapshot.getPaymentType().equals("card")) {
            selectCard(snapshot.selectedCardId);
        } else if (!snapshot.getPaymentType().isEmpty()) {
            setPaymentType(snapshot.getPaymentType());
        }
    }

    public boolean isSameAs(PaymentOptionsSnapshot snapshot) {
        // An empty snapshot method matches any method. getPaymentType here can rewrite the stored
        // method and bonus flag, and isChanged turns empty card ids into null.
        return !isChanged(snapshot) && (snapshot.getPaymentType().isEmpty() || snapshot.getPaymentType().equals(getPaymentType()));
    }

    public void resetTransaction() {
        gpayTransaction = null;
        gpayCardInfo = null;
    }

    public boolean isPaid() {
        return isAutoPaymentSuccess();
    }

    /** Wipes sums, modes, flags, the chosen card, the bonus map and the stored method. */
    public void clear() {
        totalSum = cashSum = cashlessSum = bonusSum = cardSum = cardCommission = holdAmount = tipsAmount = 0;
        maxPayableSum = -1;
        cashMode = cashlessMode = cardMode = sumEdited = commissionApplied = updatesSuspended = false;
        clientUseBankCard = clientUseCashless = clientUseCash = false;
        autoPaymentState = holdStatus = clientName = null;
        paySystem = null;
        // setUseBonus(false) writes a map entry that clearBonusOptions then drops, so false
        // remains only in PaymentPrefs and the field.
        setUseBonus(false);
        clearBonusOptions();
        // Both the field and the stored card id are set to null.
        setSelectedCardId(null);
        PaymentPrefs.setSelectedCardId(null);
        resetTransaction();
        resetPaymentType();
    }

    public boolean isWalletSelected() {
        return isGPayPayment();
    }

    public void clearClient(int clientId) {
        // Removes that client's bonus entry, so reads for that client fall back to the fields.
        bonusOptionsByClient.remove(clientId);
    }

    /** Card or Google Pay is chosen. */
    public boolean isOnlinePayment() {
        return isCardPayment() || isGPayPayment();
    }

    public boolean isHoldConfirmationPending() {
        return isHoldWaiting();
    }

    public boolean isHoldSucceeded() {
        return isHoldSuccess();
    }

    public GpayTransaction getPendingTransaction() {
        return getGpayTransaction();
    }

    public boolean isGpaySupported() {
        return isGPayPayment();
    }

    /** Re-reads the stored choice; true when it is a card, which the order's payment can move to. */
    public boolean resetOptions() {
        update();
        return isCardSelected();
    }

    // Members the finish screen calls

    private double balance;
    private String paymentId;
    private String gpayPaymentId;
    private String gpayToken;

    public double getCashlessAmount() {
        return getCashlessSum();
    }

    public double getTotalCost() {
        return getTotalSum();
    }

    /** The card of a card payment (null for another method, whose card stays selected for later). */
    public String getCardId() {
        return isCardPayment() ? getSelectedCardId() : null;
    }

    public boolean isGpayPayment() {
        return isGPayPayment();
    }

    public boolean isHoldConfirmWaiting() {
        return isHoldWaiting();
    }

    public boolean isPaymentFailed() {
        return isAutoPaymentFailed();
    }

    public boolean isMixedPayment() {
        return isCashlessNCash();
    }

    public boolean isBonusPayment() {
        return isBonusEqualsTotal();
    }

    public boolean isPaymentAllowed() {
        return isReady();
    }

    /** The split gives the card a part. */
    public boolean hasCardPart() {
        return cardSum > 0;
    }

    /** An outside pay system (QR, card or Google Pay) takes the payment. */
    public boolean hasExternalPart() {
        return paySystem != null;
    }

    /** The server runs an automatic payment for the order. */
    public boolean isAutoPayment() {
        return !isAutoPaymentStateEmpty();
    }

    /** The order's client is a company's, which pays for it later. */
    public boolean isDeferred() {
        ClientInfo client = OrderManager.getInstance().getClientInfo();
        return client != null && client.isCorporate();
    }

    /** Zeroes the parts of the total and the bonus choices, keeping the total, method and card. */
    public void reset() {
        cashSum = cashlessSum = bonusSum = cardSum = 0;
        // The bonus map is replaced rather than emptied, so a snapshot that shares the old map
        // keeps its entries.
        clearBonusOptions();
    }

    /** The parts the server reports as paid. */
    public void setPaidAmounts(double cash, double cashless, double bonus) {
        // The card sum is left as it is.
        cashSum = cash;
        cashlessSum = cashless;
        bonusSum = bonus;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setGpayPaymentId(String gpayPaymentId) {
        this.gpayPaymentId = gpayPaymentId;
    }

    public void setGpayToken(String gpayToken) {
        this.gpayToken = gpayToken;
    }

    @Override
    public String toString() {
        // The hold status, the mode flags and the Google Pay data are not included in the text.
        return "PaymentOptions{" +
                " totalSum=" + totalSum +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", bonusSum=" + bonusSum +
                ", cardSum=" + cardSum +
                ", cardCommission=" + cardCommission +
                ", clientUseBankCard=" + clientUseBankCard +
                ", clientUseCashless=" + clientUseCashless +
                ", useBonus=" + useBonus +
                ", autoPaymentState='" + autoPaymentState + '\'' +
                ", clientName='" + clientName + '\'' +
                ", autoPaymentSystem=" + paySystem +
                " selectedCardId='" + selectedCardId + '\'' +
                '}';
    }

    @Keep
    public static class GpayCardInfo {
        @SerializedName("cardDetails")
        public String cardDetails;
        @SerializedName("cardNetwork")
        public String cardNetwork;
    }

    @Keep
    protected static class BonusOptions {
        protected double bonusSum;
        protected boolean useBonus;
    }
}
