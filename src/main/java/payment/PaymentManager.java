/*
 * Keeps one shared payment state per process: the current PaymentOptions, the Google Pay client
 * built from the merchant ids in AppSettings, and the flags and subjects that report card loading,
 * card deletion and card tokens. Most yes/no queries read AppSettings, PaymentFeatures,
 * FeatureFlags, ConfigHolder and ClientInfoHolder. Per-order and per-client choices are stored
 * through PaymentPrefs, and card lists through CardCache. Server work goes through PaymentApi,
 * TransactionApi and ConfigApi wrapped in RxJava types that run when subscribed;
 * loadCardsInBackground and deleteCard subscribe themselves and report through a subject the
 * caller fetches afterwards. Calls built on activeOrderUid need an active order in OrderManager
 * when they run.
 */
package payment;

import android.content.Context;
import android.text.TextUtils;

import clients.ClientInfoHolder;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import settings.AppSettings;
import prefs.CardCache;
import prefs.PaymentFeatures;
import prefs.PaymentPrefs;

import gh.GpayRequestBuilder;
import wallet.WalletBuilder;
import wallet.WalletParams;

import paymentapi.Calculator;
import paymentapi.ConfigApi;
import paymentapi.MathUtils;
import paymentapi.TransactionApi;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import org.reactivestreams.Publisher;

import logging.CrashLogger;

import mh.BalanceManager;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardCheck;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardToken;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayPaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCardItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentAuthInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentConfig;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsBase;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.TransactionResult;

import orders.OrderManager;

import models.ActiveOrder;

import session.SessionHolder;
import config.ConfigHolder;
import localization.LocaleHolder;
import cardapi.PaymentApi;
import cardapi.PaymentKeyApi;
import cardcheck.CardCheckValidator;
import features.FeatureFlags;

public class PaymentManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built manager.
     */
    private static volatile PaymentManager instance;
    private WalletBuilder walletBuilder;
    private PaymentsClient paymentsClient;
    private PaymentOptions paymentOptions;
    /**
     * Static, so it is shared by every caller and survives reset(); only setTestMode writes it and
     * canUseGooglePay reads it.
     */
    private static boolean testMode;
    /**
     * Replaced by each deleteCard call, and null before the first call and after reset(), so a
     * caller must fetch it with getProcessSubject only after starting the deletion.
     */
    private BehaviorSubject<Boolean> processSubject;
    /**
     * Replaced by each loadCardsInBackground call, and null before the first call and after
     * reset(); it emits whether the server asked for the card cache to be updated.
     */
    private BehaviorSubject<Boolean> loadingSubject;
    /**
     * Gets true or false for every card token getCardToken receives; reset() swaps in a new
     * subject, so earlier subscribers see no further values.
     */
    private BehaviorSubject<Boolean> resultSubject = BehaviorSubject.create();
    /**
     * Written only by setHasCards, and cleared by clearCards and reset(); loadCards treats true as
     * "the client has cards" even when the server returns an empty list.
     */
    private boolean hasCards;
    /**
     * Set true when a card load starts and false inside the result mapping, before the null check,
     * so a null list still clears it.
     */
    private boolean loading;
    private boolean processing;
    /**
     * Only stored here and cleared by reset(); the card that payments actually use is the one held
     * in paymentOptions.
     */
    private String selectedCardId;

    private WalletParams createWalletParams() {
        return new WalletParams(getMerchantId(), getGatewayMerchantId(), null);
    }

    private String getMerchantId() {
        return AppSettings.getMerchantId();
    }

    private String getGatewayMerchantId() {
        return AppSettings.getGatewayMerchantId();
    }

    /**
     * The wallet client is built from the merchant ids in settings at construction and at reset.
     */
    private PaymentManager() {
        // The options exist before the wallet client is built, so the getters that read
        // paymentOptions work from the start.
        paymentOptions = new PaymentOptions();
        walletBuilder = new WalletBuilder();
        walletBuilder.setParams(createWalletParams());
        paymentsClient = walletBuilder.getPaymentsClient();
    }

    /**
     * The first null check skips the lock once the instance exists; the second check inside the
     * lock stops two threads that both saw null from each building a manager.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) instance = new PaymentManager();
            }
        }
        return instance;
    }

    /**
     * True when Google Pay is the chosen method but the settings do not yet mark it verified;
     * isGooglePayUnverified and isGpayBlocked give the same answer.
     */
    public boolean isGooglePayPending() {
        return getPaymentOptions().isGooglePay() && !AppSettings.isGooglePayVerified();
    }

    public boolean isFastPaymentAllowed() {
        return AppSettings.isFastPaymentAllowed();
    }

    /**
     * Tips need both the tips setting and cashless payment not being disabled.
     */
    public boolean isTipsAllowed() {
        return AppSettings.isTipsAllowed() && isCashlessEnabled();
    }

    public boolean isCorporatePaymentAllowed() {
        return AppSettings.isCorporatePaymentAllowed();
    }

    public boolean isCardBindingAllowed() {
        return AppSettings.isCardBindingAllowed();
    }

    public boolean isCashlessEnabled() {
        return !AppSettings.isCashlessDisabled();
    }

    public boolean isGooglePayAllowed() {
        return AppSettings.isGooglePayAllowed();
    }

    public boolean canBindCard() {
        return canClientBindCard(ClientInfoHolder.getInstance().getCurrentClient());
    }

    /**
     * With payment switched off in ConfigHolder the answer is always false, and a null client also
     * gives false. A client with isCardAllowed may bind when binding is allowed and the client is
     * neither corporate nor cash-only. Any other client needs isCardBindingAvailable, binding
     * allowed and not cash-only. Example: card-allowed, binding allowed, corporate → false; not
     * card-allowed, binding available and allowed, not cash-only → true.
     */
    public boolean canClientBindCard(ClientInfo client) {
        boolean value = false;
        boolean dispatch_enabled = ConfigHolder.getInstance().isPaymentEnabled();
        // This is the same singleton as this, so the binding setting is read from AppSettings
        // either way.
        PaymentManager pm = PaymentManager.getInstance();
        if (!dispatch_enabled) {
            return false;
        }
        if (client != null) {
            if (client.isCardAllowed()) {
                return !(!pm.isCardBindingAllowed()
                        || client.isCorporate()
                        || client.isCashOnly());
            }
            value = (client.isCardBindingAvailable() && pm.isCardBindingAllowed() && !client.isCashOnly());
        }
        return value;
    }

    /**
     * SBP is offered only when no card hold is required, neither Google Pay nor online payment is
     * chosen, and the SBP feature is on.
     */
    public boolean canUseSbp() {
        return !isCardHoldRequired()
                && !getPaymentOptions().isGooglePay()
                && !getPaymentOptions().isOnlinePayment()
                && PaymentFeatures.isSbpEnabled();
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public PaymentOptions getOptions() {
        return getPaymentOptions();
    }

    public String getCurrency() {
        return AppSettings.getCurrency();
    }

    public double getMaxAmount() {
        return PaymentFeatures.getMaxAmount();
    }

    public String getGatewayName() {
        return AppSettings.getGatewayName();
    }

    public boolean isCardsEnabled() {
        return PaymentFeatures.isCardsEnabled();
    }

    public boolean isStoredCardsEnabled() {
        return PaymentFeatures.isStoredCardsEnabled();
    }

    public double getCommission() {
        return PaymentFeatures.getCommission();
    }

    public String getCommissionText() {
        return PaymentFeatures.getCommissionText();
    }

    public String getCurrencyFormat() {
        return AppSettings.getCurrencyFormat();
    }

    public String getOfertaUrl() {
        return AppSettings.getOfertaUrl();
    }

    public String getMerchantName() {
        return AppSettings.getMerchantName();
    }

    public String getPaymentSystemName() {
        return AppSettings.getPaymentSystemName();
    }

    public int getPaymentProviderId() {
        return AppSettings.getPaymentProviderId();
    }

    public String formatPrice(double price) {
        // The format pattern comes from settings and the locale from LocaleHolder, so the decimal
        // separator follows the app locale rather than the device default.
        return String.format(LocaleHolder.getInstance().getLocale(), getCurrencyFormat(), Double.valueOf(price));
    }

    public String getCurrencySymbol(Context context) {
        return MathUtils.getCurrencySymbol(context);
    }

    public Double getTotalAmount() {
        return getPaymentOptions().getTotalAmount();
    }

    public double getTotalWithTips() {
        // getTotalAmount returns a boxed Double that is unboxed here, so the options must carry a
        // total before this is called.
        return getTotalAmount() + paymentOptions.getTipsAmount();
    }

    public boolean isCashOnlyClient() {
        // Only a multi-client setup can be cash-only; a single-client setup always gets false.
        if (ClientInfoHolder.getInstance().isMultiClient() == false) {
            return false;
        }
        ClientInfo selected_client = ClientInfoHolder.getInstance().getCurrentClient();
        if (selected_client == null) {
            return false;
        }
        // The client must be cash-only and cash must be allowed at all, so a cash-only client
        // gives false when cash is off.
        return selected_client.isCashOnly() && isCashAllowed();
    }

    public boolean isCashAllowed() {
        return PaymentFeatures.isCashAllowed();
    }

    public boolean canPreauthorize() {
        ClientInfo client = ClientInfoHolder.getInstance().getCurrentClient();
        // A client may pay when none is selected, when it is not corporate, or when it is
        // corporate and has payment allowed.
        boolean client_may_pay = (client == null || !client.isCorporate() || client.isPaymentAllowed());
        boolean payment_allowed = AppSettings.isPreauthEnabled() && isCardsEnabled();
        if (client_may_pay) {
            // Even when preauthorisation and cards are enabled, choosing to pay with bonus turns
            // preauthorisation off.
            return payment_allowed && !paymentOptions.isBonusUsed();
        } else {
            return false;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void resetOptions() {
        paymentOptions = new PaymentOptions();
    }

    public List<PaymentCard> getCards() {
        // CardCache may return null; callers of getCards always get a list, possibly empty.
        List<PaymentCard> list = CardCache.getCards();
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public int getCurrencyDigits() {
        return MathUtils.getCurrencyDigits(AppSettings.getCurrency());
    }

    public String formatAmount(double withdraw) {
        return MathUtils.formatAmount(withdraw);
    }

    public boolean isGooglePayVerified() {
        return AppSettings.isGooglePayVerified();
    }

    public boolean hasCards() {
        return hasCards;
    }

    public void setHasCards(boolean hasCards) {
        this.hasCards = hasCards;
    }

    public List<PaymentCard> getGroupCards(String gid) {
        // A null or empty group id never reaches CardCache and yields a new empty list.
        if (gid != null && !gid.isEmpty()) {
            return CardCache.getGroupCards(gid);
        } else {
            return new ArrayList<>();
        }
    }

    public int getCardsMode() {
        return CardCache.getMode();
    }

    /**
     * Fire-and-forget load on the io scheduler. The server's pair holds the list (first) and
     * whether to replace the cache (second, null meaning false). A null list becomes an
     * IOException on loadingSubject; otherwise the cache is saved only on request, the selected
     * card is checked against the list, and the subject receives the update flag.
     */
    public void loadCardsInBackground() {
        this.loading = true;
        loadingSubject = BehaviorSubject.create();
        // The cache mode is read when the call is made, not when the callable runs, so a mode
        // change during the request does not affect it.
        int cards_mode = CardCache.getMode();
        Observable.fromCallable(() -> PaymentApi.getCardsWithState(cards_mode, 40000L))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(result -> {
                    List<PaymentCard> cards = result.first;
                    // A null Boolean from the server counts as no cache update.
                    boolean update_cache = result.second != null ? result.second : false;
                    loading = false;
                    if (cards == null) {
                        throw new IOException();
                    }
                    if (update_cache) {
                        CardCache.save(cards);
                    }
                    // Runs whether or not the cache was saved, so a stale selected card is
                    // replaced from the fresh list.
                    updateSelectedCard(cards);
                    return update_cache;
                }).subscribe(loadingSubject::onNext, loadingSubject::onError);
    }

    /**
     * Same request as loadCardsInBackground, but cold and without a scheduler: nothing runs until
     * subscribed, it runs on the subscriber's thread, and it emits the list itself without
     * touching the selected card. The loading flag is set at call time, not at subscription.
     */
    public Observable<List<PaymentCard>> loadCardsWithState() {
        this.loading = true;
        int cards_mode = CardCache.getMode();
        return Observable.fromCallable(() -> PaymentApi.getCardsWithState(cards_mode, 40000L))
                .map(result -> {
                    List<PaymentCard> cards = result.first;
                    boolean update_cache = result.second != null ? result.second : false;
                    loading = false;
                    if (cards == null) {
                        throw new IOException();
                    }
                    if (update_cache) {
                        CardCache.save(cards);
                    }
                    return cards;
                });
    }

    public BehaviorSubject<Boolean> getLoadingSubject() {
        return loadingSubject;
    }

    /**
     * Cold load of the personal cards that also fixes the payment choice. With card payment off
     * the list is emptied and cash is chosen if allowed, otherwise the type is reset. With cards
     * present (or hasCards set) the selected card is checked when a client is selected. With no
     * cards the same cash-or-reset rule applies. The cleared or fetched list is then saved to the
     * cache in every case.
     */
    public Single<List<PaymentCard>> loadCards(boolean pre_auth) {
        return Single.fromCallable(() -> PaymentApi.getCards(pre_auth))
                .map(cards -> {
                    if (!isCardPaymentEnabled()) {
                        cards.clear();
                        if (!PaymentFeatures.isCashAllowed()) {
                            paymentOptions.resetPaymentType();
                        } else {
                            paymentOptions.selectCash();
                        }
                    } else {
                        boolean has_cards = !cards.isEmpty() || hasCards;
                        if (has_cards) {
                            ClientInfo selected_client = ClientInfoHolder.getInstance().getCurrentClient();
                            if (selected_client != null) {
                                updateSelectedCard(cards);
                            } else {
                                paymentOptions.resetPaymentType();
                            }
                        } else {
                            if (!PaymentFeatures.isCashAllowed()) {
                                paymentOptions.resetPaymentType();
                            } else {
                                paymentOptions.selectCash();
                            }
                        }
                    }
                    // Saved after the choice is made, so a disabled card payment also leaves an
                    // empty cache.
                    CardCache.save(cards);

                    ClientInfo selected_client = ClientInfoHolder.getInstance().getCurrentClient();

                    if (selected_client != null) {
                        String orderPayment = PaymentPrefs.getClientPaymentType(selected_client.getId());
                        // Card ids are keyed by the client id as a string, while the payment type
                        // above is looked up by the int id.
                        String cardId = PaymentPrefs.getClientCardId(selected_client.getId() + "");
                        // When the client's saved type is "card" but no card id is stored, the
                        // first card becomes the selected one. Example: type "card", empty card
                        // id, list [A, B] → A is selected.
                        if (orderPayment.equals("card") && TextUtils.isEmpty(cardId) && !cards.isEmpty()) {
                            PaymentCard cacheCard = cards.get(0);
                            if (cacheCard != null)
                                PaymentManager.getInstance().getPaymentOptions().selectCard(cacheCard.getId());
                        }
                    }

                    return cards;
                });

    }

    /**
     * Builds one request per corporate client that has a card list and a non-empty group id.
     * Single.merge subscribes to all of them and emits each group's list as its request finishes,
     * in no fixed order, and fails if any request fails. Without such clients a single empty list
     * is emitted.
     */
    public Flowable<List<PaymentCard>> loadAllGroupCards(boolean pre_auth) {
        List<ClientInfo> clients = ClientInfoHolder.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            List<Single<List<PaymentCard>>> requests = new ArrayList<>();
            for (ClientInfo client : clients) {
                if (client != null
                        && client.isCorporate()
                        && client.isCardListAvailable()
                        && client.getGroupId() != null
                        && !client.getGroupId().isEmpty()) {
                    requests.add(loadGroupCards(pre_auth, client.getGroupId()));
                }
            }
            if (!requests.isEmpty()) {
                return Single.merge(requests);
            }
        }
        return Flowable.just(new ArrayList<>());
    }

    /**
     * Loads one group's cards and stores them under the group id. With card payment off the stored
     * list is emptied and saved card choices that no longer match are removed by cleanupClients.
     * Otherwise the default client's saved choice is checked against this list, and a first card
     * is saved when no usable choice is left. An empty list drops the default client's saved card.
     */
    private Single<List<PaymentCard>> loadGroupCards(boolean pre_auth, String gid) {
        return Single.fromCallable(() -> PaymentApi.getGroupCards(pre_auth, gid))
                .map(cards -> {
                    if (!isCardPaymentEnabled()) {
                        cards.clear();
                        CardCache.saveGroupCards(gid, cards);
                        cleanupClients();
                    } else {
                        CardCache.saveGroupCards(gid, cards);
                        ClientInfo default_client = ClientInfoHolder.getInstance().getDefaultClient();
                        int current_client_id = ClientInfoHolder.getInstance().getCurrentClientId();
                        String payment_type = null;
                        if (default_client != null && !cards.isEmpty()) {
                            String card_id = PaymentManager.getInstance().getClientCardId(default_client.getId());
                            String saved_type = getClientPaymentMethod(default_client.getId());
                            // a saved "card" type is kept only while the saved card is still in the list
                            boolean keep_type = true;
                            // Example: saved type "card" with card id "A" and a list of [B, C] →
                            // keep_type stays false, payment_type stays null, and B is saved as
                            // the card and "card" as the type. A saved "cash" type is always kept.
                            if (saved_type.equalsIgnoreCase("card")) {
                                keep_type = false;
                                for (PaymentCard card : cards) {
                                    if (card != null && card.getId().equalsIgnoreCase(card_id)) {
                                        keep_type = true;
                                        break;
                                    }
                                }
                            }
                            if (keep_type) {
                                payment_type = saved_type;
                            }
                            if (payment_type == null || payment_type.isEmpty()) {
                                PaymentCard first_card = cards.get(0);
                                if (first_card != null) {
                                    saveClientCardId(first_card.getId(), default_client.getId());
                                    saveClientPaymentType("card", default_client.getId());
                                    // The live options follow the new card only when the default
                                    // client is the current client and can still be found;
                                    // otherwise only the stored preference changes.
                                    if (current_client_id > 0
                                            && default_client.getId() == current_client_id
                                            && ClientInfoHolder.getInstance().findClient(current_client_id) != null) {
                                        paymentOptions.setClientCardId(first_card.getId());
                                    }
                                }
                            }
                        } else if (default_client != null && cards.isEmpty()) {
                            clearClientCardId(default_client.getId());
                            paymentOptions.setClientCardId(null);
                        }
                    }
                    return cards;
                });
    }

    public boolean isTipsFlagEnabled() {
        return FeatureFlags.isTipsEnabled();
    }

    public boolean isPaymentSystemDisabled() {
        return !AppSettings.isPaymentSystemEnabled();
    }

    public boolean isActiveOrderCashless() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            SessionHolder sh = SessionHolder.getInstance();
            String user_id = sh.getUserId();
            // The cashless flag is kept per order id and session user id, so another user on the
            // device reads their own flag for the same order.
            return PaymentPrefs.isOrderCashless(String.valueOf(active_order.getId()), user_id);
        }
        return false;
    }

    public boolean isActiveOrderAutopay() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            SessionHolder sh = SessionHolder.getInstance();
            String user_id = sh.getUserId();
            return PaymentPrefs.isOrderAutopay(String.valueOf(active_order.getId()), user_id);
        }
        return false;
    }

    public boolean isPaymentReady() {
        if (paymentOptions != null) {
            return paymentOptions.isReady();
        } else {
            return false;
        }
    }

    /**
     * Marks the active order's bonus as used only when bonus payment is chosen and the total
     * equals, by exact double comparison, either the bonus amount or the client's bonus balance.
     * Example: total 300 and bonus amount 300 → true; total 300, bonus amount 250 and balance 200
     * → false. With bonus not chosen nothing is written.
     */
    public void updateBonusUsage() {
        ClientInfo info = ClientInfoHolder.getInstance().getCurrentClient();
        PaymentOptions options = getInstance().getPaymentOptions();
        if (options != null && info != null) {
            double full_pay_sum = options.getTotalAmount();
            boolean should_use_bonus = options.isBonusUsed();
            double user_max_limit = options.getBonusAmount();
            double bonus_cost = info.getBonusBalance();
            if (should_use_bonus) {
                getInstance().setActiveOrderBonusUsed(full_pay_sum == user_max_limit || full_pay_sum == bonus_cost);
            }
        }
    }

    public void startActiveOrder() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            SessionHolder sh = SessionHolder.getInstance();
            String user_id = sh.getUserId();
            PaymentPrefs.startOrder(String.valueOf(active_order.getId()), user_id);
        }
    }

    public void startOrder(long order_id, String value) {
        // The second argument fills the same slot that startActiveOrder fills with the session
        // user id.
        PaymentPrefs.startOrder(String.valueOf(order_id), value);
    }

    public void confirmActiveOrder() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            SessionHolder sh = SessionHolder.getInstance();
            String user_id = sh.getUserId();
            PaymentPrefs.confirmOrder(String.valueOf(active_order.getId()), user_id);
        }
    }

    public void confirmOrder(long order_id, String value) {
        // Nothing is stored for a non-positive order id or a null or empty key.
        if (value != null && !value.isEmpty() && order_id > 0) {
            PaymentPrefs.confirmOrder(String.valueOf(order_id), value);
        }
    }

    public boolean clientHasCards(ClientInfo selected_client) {
        if (selected_client != null) {
            // Corporate clients are checked against their group's cached cards and all others
            // against the personal cache; no request is made.
            if (selected_client.isCorporate()) {
                List<PaymentCard> cardList = getGroupCards(selected_client.getGroupId());
                return cardList != null && !cardList.isEmpty();
            } else {
                List<PaymentCard> cardList = getCards();
                return cardList != null && !cardList.isEmpty();
            }
        } else {
            return false;
        }
    }

    public void clearClientPaymentType(int client_id) {
        if (client_id > 0) {
            PaymentPrefs.clearClientPaymentType(client_id);
        }
    }

    private boolean containsCard(String card_id, List<PaymentCard> card_list) {
        // Null or empty input gives false rather than an error; the match ignores case.
        if (card_list == null || card_list.isEmpty() || card_id == null || card_id.isEmpty()) {
            return false;
        }
        for (PaymentCard card : card_list) {
            if (card != null) {
                if (card.getId().equalsIgnoreCase(card_id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearClientCardId(int client_id) {
        if (client_id > 0) {
            PaymentPrefs.clearClientCardId(String.valueOf(client_id));
        }
    }

    /**
     * Called from card loads to keep the selection valid. It does nothing without a current
     * client, for a client with fixed payment, with the payment system disabled, or when the list
     * is empty or starts with null. If the client's stored card id matches no card (ignoring
     * case), the first card is selected. Example: stored "X", list [A, B] → A; stored null →
     * equalsIgnoreCase never matches, so A.
     */
    private void updateSelectedCard(List<PaymentCard> cards) {
        ClientInfo selected_client = ClientInfoHolder.getInstance().getCurrentClient();
        if (selected_client == null || selected_client.hasFixedPayment() || isPaymentSystemDisabled()) {
            return;
        }

        if (cards.isEmpty() || cards.get(0) == null) {
            return;
        }

        String old_card = getClientCardId(selected_client.getId());
        boolean is_old_card_removed = true;


        for (PaymentCard card : cards) {
            if (card.getId().equalsIgnoreCase(old_card)) {
                is_old_card_removed = false;
                break;
            }
        }

        if (is_old_card_removed) {
            paymentOptions.selectCard(cards.get(0).getId());
        }
    }

    public double getAvailableLimit() {
        if (paymentOptions != null) {
            double user_max_limit = paymentOptions.getUserLimit();
            double full_pay_sum = paymentOptions.getTotalAmount();
            // Example: a user limit of 500 and a total of 320 give 320; a limit of 200 gives 200.
            return Math.min(user_max_limit, full_pay_sum);
        } else {
            return 0;
        }
    }

    public void clearOrderCardNumber(long order_id) {
        if (order_id > 0) {
            PaymentPrefs.clearOrderCardNumber(order_id);
        }
    }


    public String getOrderCardNumber(long order_id) {
        if (order_id > 0) {
            return PaymentPrefs.getOrderCardNumber(order_id);
        }
        // A non-positive order id reads nothing and gives an empty string, not null.
        return "";
    }


    public void clearOrderHold(long order_id) {
        if (order_id > 0) {
            PaymentPrefs.clearOrderHold(order_id);
        }
    }

    public void clearCurrentClientPayment() {
        ClientInfo info = ClientInfoHolder.getInstance().getCurrentClient();
        if (info != null) {
            clearClientCardId(info.getId());
            clearClientPaymentType(info.getId());
        }
    }

    public void clearAllCards() {
        CardCache.clear();
        CardCache.clearGroups();
    }

    public void clearCards() {
        CardCache.clear();
        hasCards = false;  // so the next list loads them again
    }

    public void saveGpayToken(String gid) {
        PaymentPrefs.saveGpayToken(gid);
    }

    public void updateOptions() {
        paymentOptions.update();
    }

    /**
     * Cold: the hold request runs at subscription. A non-null hold amount string is parsed and
     * stored in the options; a string that cannot be parsed is logged and skipped, and the same
     * order is emitted in every successful case.
     */
    public Single<ActiveOrder> holdAmount(ActiveOrder order, String uid, String cardId, double amount) {
        return Single.fromCallable(() -> TransactionApi.hold(uid, cardId, amount))
                .map(transactionResult -> {
                    if (transactionResult.getHoldAmount() != null) {
                        PaymentOptions options;
                        PaymentManager pm = PaymentManager.getInstance();
                        options = pm.getPaymentOptions();
                        if (options != null) {
                            try {
                                double validDouble = Double.parseDouble(transactionResult.getHoldAmount());
                                options.setHoldAmount(validDouble);
                            } catch (NullPointerException | NumberFormatException e) {
                                CrashLogger.getInstance().log(e);
                            }
                        }
                    }
                    return order;
                });
    }

    public String getClientCardId(int client_id) {
        // Ids of zero or below have no stored card and give null without reading prefs.
        if (client_id > 0) {
            return PaymentPrefs.getClientCardId(String.valueOf(client_id));
        } else {
            return null;
        }
    }

    public String getClientPaymentMethod(int client_id) {
        return PaymentPrefs.getClientPaymentMethod(client_id);
    }

    /**
     * The string-keyed order data is cleared first. The three numeric clears follow in order; a
     * non-numeric id makes the first parse throw, which is logged, so only the string-keyed data
     * is removed.
     */
    public void clearOrder(String s_order_id) {
        PaymentPrefs.clearOrder(s_order_id);
        try {
            clearOrderGpay(Long.parseLong(s_order_id));
            clearOrderTips(Long.parseLong(s_order_id));
            clearOrderCashless(Long.parseLong(s_order_id));
        } catch (Throwable t) {
            CrashLogger.getInstance().log(t);
        }
    }

    public void unmarkOrderCardRequested(String s_order_id) {
        PaymentPrefs.unmarkOrderCardRequested(s_order_id);
    }

    public void markOrderCardRequested(String s_order_id) {
        PaymentPrefs.markOrderCardRequested(s_order_id);
    }

    public Single<Boolean> sendCardRequest() {
        // The request is built when this method is called, not at subscription; on success the
        // active order, if any, is marked as having had a card requested.
        CardRequest request = getCardRequest();
        return Single.fromCallable(() -> sendCardRequest(request))
                .map(result -> {
                    if (result) {
                        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
                        if (active_order != null) {
                            markOrderCardRequested(String.valueOf(active_order.getId()));
                        }
                    }
                    return result;
                });
    }

    public boolean isActiveOrderTipsSent() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            return PaymentPrefs.isOrderTipsSent(active_order.getId());
        }
        return false;
    }

    public Single<GpayTransaction> requestGpayTransaction() {
        PaymentOptionsBase options;

        // Chosen at call time: without an active order the plain Google Pay request is used, with
        // one the order-bound request is used.
        if (OrderManager.getInstance().getActiveOrder() == null)
            options = getGpayRequest();
        else
            options = getGpayRequestAlt();
        return Single.fromCallable(() -> ConfigApi.requestGpayTransaction(options))
                .map(transaction -> {
                    PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
                    // The transaction is kept in the options and in prefs only while a Google Pay
                    // payment is chosen; it is emitted either way.
                    if (paymentOptions.isGPayPayment() && transaction != null) {
                        paymentOptions.setGpayTransaction(transaction);
                        // Gson skips transient and static fields by default; naming the modifiers
                        // here replaces that default, so final fields are skipped as well.
                        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                        saveGpayTransaction(gson.toJson(transaction));
                    }
                    return transaction;
                });
    }

    private void saveGpayTransaction(String json) {
        PaymentPrefs.saveGpayTransaction(json);
    }

    public double getBonusAmount() {
        if (paymentOptions != null) {
            return paymentOptions.getBonusAmount();
        } else {
            return 0;
        }
    }

    public double getMinAmount() {
        return PaymentFeatures.getMinAmount();
    }

    public double getAmountWithCommission(double full_amount) {
        // Non-positive amounts, and any amount while no options exist, are returned unchanged
        // without commission.
        if (paymentOptions == null || full_amount <= 0)
            return full_amount;
        return paymentOptions.getAmountWithCommission(full_amount);
    }

    public void setActiveOrderCashless(boolean cashless) {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            SessionHolder sh = SessionHolder.getInstance();
            String user_id = sh.getUserId();
            PaymentPrefs.setOrderCashless(cashless, String.valueOf(active_order.getId()), user_id);
        }
    }

    public Single<PaymentConfig> loadPaymentConfig(String cid) {
        // Only when the provider setting is that provider is the config fetched and stored in the
        // options; otherwise a default config is emitted and the options are left alone.
        if (isBisysProvider()) {
            return Single.fromCallable(() -> TransactionApi.getPaymentConfig(cid))
                    .map(config -> {
                        setPaymentConfig(config);
                        return config;
                    });
        } else {
            return Single.just(PaymentConfig.createDefault());
        }
    }

    public void setPaymentConfig(PaymentConfig config) {
        if (paymentOptions != null) {
            paymentOptions.setConfig(config);
        }
    }


    public boolean isGooglePayUnverified() {
       return getPaymentOptions().isGooglePay() && !isGooglePayVerified();
    }

    public boolean isThreeDsEnabled() {
        return AppSettings.isThreeDsEnabled();
    }

    public void setCashlessAllowed(boolean allowed) {
        if (paymentOptions != null) {
            paymentOptions.setCashlessAllowed(allowed);
        }
    }

    public boolean isCardHoldPending() {
        // Complements isCardHoldRequired: with a card chosen, the hold-required setting decides
        // which of the two is true, and this one also needs the hold to be unconfirmed.
        return paymentOptions.isCardSelected()
                && !AppSettings.isHoldRequired()
                && !paymentOptions.isHoldConfirmed();
    }

    public boolean isApplicationMode() {
        return AppSettings.getPaymentMode().equals("application");
    }

    public boolean isWebFormMode() {
        return AppSettings.getPaymentMode().equals("webform");
    }

    public void setGpayPaid(boolean paid) {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            // The paid flag is not keyed by order; the active-order check only decides whether
            // anything is written.
            PaymentPrefs.setGpayPaid(paid);
        }
    }

    public void setBonusAmount(double amount) {
        if (paymentOptions != null) {
            paymentOptions.setBonusAmount(amount);
        }
    }

    public boolean isCardHoldRequired() {
        return paymentOptions.isCardSelected()
                && AppSettings.isHoldRequired();
    }

    public void clearOrderTransaction(long order_id) {
        PaymentPrefs.clearOrderTransaction(order_id);
    }

    // gpay cashless
    public Single<CashlessTransaction> payWithGooglePay(PaymentOptions.GpayCardInfo card_info, String token, double amount) {
        // The payment options are built at call time from the card info, token and amount; the
        // payment itself is sent at subscription.
        GpayPaymentOptions payOpt = ConfigApi.createPaymentOptions(card_info, token, amount);
        return Single.fromCallable(() -> ConfigApi.payWithGooglePay(payOpt));
    }


    public boolean isFastPaymentSelected() {
        if (paymentOptions == null) {
            return false;
        }
        return isFastPaymentAllowed()
                && paymentOptions.isFastPaymentSelected();
    }

    public Single<CashlessTransaction> payOrderWithGooglePay(PaymentOptions.GpayCardInfo card_info, String token, double amount) {
        // Without an active order the request carries a null uid and id 0.
        GpayPaymentOptions payOpt = ConfigApi.createOrderPaymentOptions(card_info, token, amount,
                OrderManager.getInstance().getActiveOrder() != null ? OrderManager.getInstance().getActiveOrder().getUid() : null,
                OrderManager.getInstance().getActiveOrder() != null ? OrderManager.getInstance().getActiveOrder().getId() : 0L);
        return Single.fromCallable(() -> ConfigApi.payOrderWithGooglePay(payOpt));
    }

    // calc
    public Completable checkAmounts(double bonus, double cash, double netCost, double cost, boolean canPayCashless) {
        // The Calculator check runs at subscription; the amounts are stored in the options only
        // when it completes, so an error leaves the previous split. netCost goes to the non-cash
        // amount and cost to the card amount.
        return Completable
                .fromAction(() -> Calculator.checkAmounts(bonus, cash, netCost, cost, canPayCashless, true))
                .doOnComplete(() -> {
                    setOrderAmounts(cash, netCost, cost, bonus);
                });
    }


    /**
     * Checks the current split without storing it. A split payment checks the stored parts as they
     * are. A single or full-amount payment puts the total minus bonus on the chosen kind. Example:
     * card type with a card chosen, total 500, bonus 100 → card 400, cash 0, non-cash 0. The
     * amounts are read at call time.
     */
    public Completable checkCurrentAmounts(boolean canPayCashless, boolean useBonus) {
        double bonus, cash, nonCash, card;
        if (!paymentOptions.isSinglePayment()
                && !paymentOptions.isFullAmountPayment()) {
            bonus = paymentOptions.getBonusAmount();
            cash = paymentOptions.getCashAmount();
            nonCash = paymentOptions.getNonCashAmount();
            card = paymentOptions.getCardAmount();
        } else {
            bonus = paymentOptions.getBonusAmount();
            if (paymentOptions.isCardPaymentType() && paymentOptions.isCardSelected()) {
                card = paymentOptions.getTotalAmount() - bonus;
                cash = 0.0;
                nonCash = 0.0;
            } else if (paymentOptions.isNonCashPaymentType()) {
                card = 0.0;
                cash = 0.0;
                nonCash = paymentOptions.getTotalAmount() - bonus;
            } else if (paymentOptions.isCashPaymentType()) {
                card = 0;
                cash = paymentOptions.getTotalAmount() - bonus;
                nonCash = 0;
            } else {
                // A single payment of no known kind falls back to the stored parts, as a split
                // payment does.
                cash = paymentOptions.getCashAmount();
                nonCash = paymentOptions.getNonCashAmount();
                card = paymentOptions.getCardAmount();
            }

        }
        return Completable
                .fromAction(() -> Calculator.checkAmounts(bonus, cash, nonCash, card, canPayCashless, useBonus));
    }

    private void setOrderAmounts(double cash, double netCost, double cost, double bonus) {
        paymentOptions.setCashAmount(cash);
        paymentOptions.setNonCashAmount(netCost);
        paymentOptions.setCardAmount(cost);
        paymentOptions.setBonusAmount(bonus);
    }


    public Flowable<CashlessTransaction> observeCashless(String order) {
        // Defer gives every subscriber its own timer; the stream emits every 3 seconds, starting
        // at once, until unsubscribed.
        return Flowable.defer(() -> pollCashless(order));
    }

    private static Publisher<CashlessTransaction> pollCashless(String orderUID) {
        // interval ticks on RxJava's computation scheduler, so the blocking request runs there
        // unless the caller changes threads; an exception from a request ends the stream.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(l -> TransactionApi.getCashlessTransaction(orderUID));
    }

    public boolean canPayAfterCalculation() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        // Post-payment needs the feature flag, an active order and that order's state being
        // "calc_completed".
        return FeatureFlags.isPostPaymentEnabled()
                && activeOrder != null
                && "calc_completed".equals(activeOrder.getState());
    }

    public Single<TransactionResult> getOrderTransaction(String uid, String orderId) {
        return Single.fromCallable(() -> TransactionApi.getOrderTransaction(uid, orderId))
                .flatMap(TransactionApi::checkResult);
    }

    public Flowable<TipsTransaction> observeTips(String oid) {
        return Flowable.defer(() -> pollTips(oid));
    }

    private static Publisher<TipsTransaction> pollTips(String orderUID) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(l -> TransactionApi.getTipsTransaction(orderUID));
    }

    public Single<TipsTransaction> payTips(String orderUID, double amount) {
        return Single.fromCallable(() -> TransactionApi.payTips(orderUID, amount));
    }

    public Flowable<TransactionResult> changeHold(String oid, double amount) {
        // Defer delays the blocking changeHold call until subscription; Flowable.just would
        // otherwise run it while the stream is built.
        return Flowable.defer(() -> createHoldChange(oid, amount));
    }

    private static Publisher<TransactionResult> createHoldChange(String orderUID, double amount) throws Exception {
        return Flowable.just(TransactionApi.changeHold(orderUID, amount));
    }

    public Single<CashlessTransaction> payCashless(String orderUID, double amount) {
        return Single.fromCallable(() -> TransactionApi.payCashless(orderUID, amount));
    }

    public Flowable<TransactionResult> changeOrderHold(String orderUid, String orderTransactionId, double amount) {
        return Flowable.defer(() -> createOrderHoldChange(orderUid, orderTransactionId, amount));
    }

    private static Publisher<TransactionResult> createOrderHoldChange(String orderUid, String orderTransactionId,
                                                                      double amount) throws Exception {
        return Flowable.just(TransactionApi.changeOrderHold(orderUid, orderTransactionId, amount));
    }

    public Observable<TransactionResult> getHoldTransaction(String order_uid) {
        // The request is made at subscription and its result is emitted 3 seconds later; the delay
        // does not come before the request.
        return Observable.defer(() -> Observable.just(TransactionApi.getHoldTransaction(order_uid))).delay(3000L, TimeUnit.MILLISECONDS);
    }

    public Single<TransactionResult> getTransaction(ActiveOrder active_order, boolean ending) {
        // Unlike requestTransaction, the result is checked by TransactionApi.checkResult. Without
        // an active order the callable returns null, which fromCallable turns into a
        // NullPointerException error.
        return Single.fromCallable(() -> buildTransaction(active_order, ending)).flatMap(TransactionApi::checkResult);
    }

    public Single<TransactionResult> requestTransaction(ActiveOrder active_order, boolean ending) {
        return Single.fromCallable(() -> buildTransaction(active_order, ending));
    }

    /**
     * Picks the payment call for the order: a positive client id whose client is found and is
     * corporate goes to payCorporate with the group id; every other case uses pay. A null order
     * gives null.
     */
    private TransactionResult buildTransaction(ActiveOrder active_order, boolean ending) throws
            IOException, IllegalArgumentException {
        TransactionResult transaction_result;
        if (active_order != null) {
            int client_id;
            if ((client_id = active_order.getClientId()) > 0) {
                ClientInfo selected_client = ClientInfoHolder.getInstance().findClient(client_id);
                if (selected_client != null) {
                    if (selected_client.isCorporate())
                        transaction_result = TransactionApi.payCorporate(selected_client.getGroupId(), active_order,
                                ending);
                    else
                        transaction_result = TransactionApi.pay(active_order, ending);
                } else {
                    transaction_result = TransactionApi.pay(active_order, ending);
                }
            } else {
                transaction_result = TransactionApi.pay(active_order, ending);
            }
        } else {
            transaction_result = null;
        }
        return transaction_result;
    }

    public Flowable<TransactionResult> observeTransaction(ActiveOrder active_order, boolean ending) {
        return Flowable.defer(() -> pollTransaction(active_order, ending));
    }

    private Publisher<TransactionResult> pollTransaction(ActiveOrder active_order, boolean ending) {
        // Each tick issues a new payment request; RxJava forbids nulls, so a null order makes the
        // first tick fail and ends the stream.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(l -> buildTransaction(active_order, ending));
    }

    public Flowable<TransactionResult> observeTransactionResult(ActiveOrder active_order, boolean ending) {
        return Flowable.defer(() -> buildTransactionResultPoll(active_order, ending));
    }

    /**
     * Polls like pollTransaction but also records the outcome. Pending results pass through
     * unchanged. A finished result that is not completed has its status saved for the order; a
     * completed one clears the stored transaction and payment. The polling does not stop by
     * itself, so the caller must unsubscribe once a final result arrives.
     */
    private Publisher<TransactionResult> buildTransactionResultPoll(ActiveOrder active_order, boolean ending) {
        return Flowable.interval(0L, 3000L, TimeUnit
                .MILLISECONDS).map(l -> buildTransaction(active_order, ending))
                .map(transaction_result -> {
                    if (!transaction_result.isPending()) {
                        if (!transaction_result.isCompleted()) {
                            PaymentPrefs.saveTransactionStatus(active_order.getId(), transaction_result.getStatus());
                        } else {
                            PaymentPrefs.clearOrderTransaction(active_order.getId());
                            PaymentPrefs.clearOrderPayment(active_order.getId());
                        }
                    }
                    return transaction_result;
                });
    }

    public void clearOrderPayment(ActiveOrder active_order) {
        if (active_order != null) {
            PaymentPrefs.clearOrderPayment(active_order.getId());
        }
    }

    public boolean isActiveOrderHoldCompleted() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            return PaymentPrefs.isOrderHoldCompleted(active_order.getId());
        }
        return false;
    }

    public void setActiveOrderAutopay(boolean value) {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            SessionHolder sh = SessionHolder.getInstance();
            String user_id = sh.getUserId();
            PaymentPrefs.setOrderAutopay(String.valueOf(active_order.getId()), user_id, value);
        }
    }

    public void markActiveOrderPaymentShown() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            PaymentPrefs.markOrderPaymentShown(active_order.getId());
        }
    }

    public Single<Boolean> setCardActive(String cardId, boolean enable) {
        // An empty id fails at once without a request.
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        } else {
            return Single.fromCallable(() -> PaymentApi.setCardActive(cardId, enable))
                    .map(result -> {
                        // On success the matching entries returned by getCards get the new state;
                        // CardCache.save is not called here.
                        if (result) {
                            for (PaymentCard pc : getCards()) {
                                if (pc.getId().equals(cardId)) {
                                    pc.setActive(enable);
                                }
                            }
                        }
                        return result;
                    });
        }
    }

    public boolean isClientPaymentLocked() {
        ClientInfo selected_client = ClientInfoHolder.getInstance().getCurrentClient();
        // Locked only when a client is selected, the options are locked and that client has a
        // fixed payment.
        return selected_client != null
                && paymentOptions.isLocked()
                && selected_client.hasFixedPayment();
    }

    public void setPayAmount(double pay_sum) {
        if (PaymentManager.getInstance().getPaymentOptions() != null) {
            // Capped at the total. Example: a total of 500 and a pay sum of 700 → 500.
            PaymentManager.getInstance().getPaymentOptions().setPayAmount(Math.min(pay_sum, getTotalAmount()));
        }
    }

    public void payWithBonus() {
        if (getPaymentOptions() != null) {
            // Example: a total of 500 with 120 in bonus → 120; with 800 in bonus → 500.
            getPaymentOptions().setPayAmount(Math.min(getTotalAmount(), getBonusAmount()));
        }
    }

    public Single<Boolean> validateCard(CardCheck card) {
        return Single.fromCallable(() -> CardCheckValidator.validate(card));
    }

    public void setSelectedCardId(String card_id) {
        selectedCardId = card_id;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public Single<String> getPublicKey() {
        return Single.fromCallable(PaymentKeyApi::getPublicKey);
    }

    public String getTransactionId(String userId, String orderUID) {
        return PaymentPrefs.getTransactionId(userId, orderUID);
    }

    /**
     * A null card from the gateway becomes an IOException, so only real cards are added to the
     * cache.
     */
    public Single<PaymentCard> addCard(CardForGate cardData, String publicKey) {
        return Single.fromCallable(() -> PaymentApi.addCard(cardData, publicKey))
                .map(card -> {
                    if (card == null) {
                        throw new IOException();
                    }
                    CardCache.add(card);
                    return card;
                });
    }

    public void markOrderRated(ActiveOrder selected_order) {
        if (selected_order != null) {
            PaymentPrefs.markOrderRated(selected_order.getId());
        }
    }

    /**
     * Fire-and-forget deletion on the io scheduler. When the server answers, processing is cleared
     * before the result is checked. A false answer reaches processSubject as an error. On success
     * the card leaves the cache, its id is stored, the payment types of all clients are cleared,
     * and the subject receives true.
     */
    public void deleteCard(PaymentCard cardData) {
        processing = true;
        processSubject = BehaviorSubject.create();
        Observable.fromCallable(() -> PaymentApi.deleteCard(cardData.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(result -> {
                    processing = false;
                    if (!result) {
                        throw new IOException();
                    }
                    CardCache.remove(cardData);
                    saveCardId(cardData.getId());
                    clearClientsPayment();
                    return true;
                }).subscribe(processSubject::onNext, processSubject::onError);
    }

    private void saveCardId(String cardId) {
        PaymentPrefs.saveCardId(cardId);
    }

    public BehaviorSubject<Boolean> getProcessSubject() {
        return processSubject;
    }

    public BehaviorSubject<Boolean> getResultSubject() {
        return resultSubject;
    }

    public PaymentConfig getPaymentConfig() {
        if (paymentOptions != null) {
            return paymentOptions.getConfig();
        } else {
            return null;
        }
    }

    public void applySnapshot(PaymentOptionsSnapshot params) {
        // With null params or no options, nothing is applied.
        if (params != null)
            if (paymentOptions != null) {
                paymentOptions.applySnapshot(params);
            }
    }

    public boolean isSameSnapshot(PaymentOptionsSnapshot params) {
        if (params != null)
            if (paymentOptions != null) {
                // Null params or missing options count as different.
                return paymentOptions.isSameAs(params);
            }
        return false;
    }

    public boolean isActiveOrderPaid() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            return PaymentPrefs.isOrderPaid(order.getId());
        }
        return false;
    }

    public void clearOrderGpay(long order_id) {
        PaymentPrefs.clearOrderGpay(order_id);
    }

    public void clearOrderTips(long order_id) {
        PaymentPrefs.clearOrderTips(order_id);
    }

    public void clearOrderCashless(long order_id) {
        PaymentPrefs.clearOrderCashless(order_id);
    }

    public void saveClientCardId(String card_id, int client_id) {
        if (card_id != null && !card_id.isEmpty()) {
            PaymentPrefs.saveClientCardId(card_id, client_id);
        }
    }

    public void saveClientPaymentType(String s, int client_id) {
        PaymentPrefs.saveClientPaymentType(s, client_id);
    }

    public Single<CardToken> getCardToken(CardForGate gate) {
        return Single.fromCallable(() -> PaymentApi.getCardToken(gate)).map(token -> {
            // The subject is told about failure too, before the IOException ends the Single.
            resultSubject.onNext(token != null);
            if (token == null) throw new IOException();
            else return token;
        });
    }

    public boolean isCardBindingFlagEnabled() {
        return FeatureFlags.isCardBindingEnabled();
    }

    public boolean isGooglePayFlagEnabled() {
        return FeatureFlags.isGooglePayEnabled();
    }

    public boolean isOnlineWithoutHold() {
        // True for an online payment while no hold is required by settings.
        return getPaymentOptions().isOnlinePayment()
                && !AppSettings.isHoldRequired();
    }

    public boolean isCardPaymentEnabled() {
        return AppSettings.isCardPaymentEnabled();
    }

    public boolean isTipsFeatureEnabled() {
        return PaymentFeatures.isTipsEnabled();
    }

    public void resetTransaction() {
        if (paymentOptions != null) {
            paymentOptions.resetTransaction();
        }
    }

    public Single<Boolean> checkCardRequest() {
        // Built at call time, like the request in sendCardRequest, but with
        // ConfigApi.createCheckRequest.
        CardRequest request = getCardRequestAlt();
        return Single.fromCallable(() -> checkCardRequest(request));
    }

    public boolean isBisysProvider() {
        return AppSettings.getPaymentProvider().equals("bisys");
    }

    public void setOrderCvcRequired(long order_id, boolean cvc_required) {
        // Non-positive order ids are ignored here and read as false by isOrderCvcRequired.
        if (order_id > 0) {
            PaymentPrefs.setOrderCvcRequired(order_id, cvc_required);
        }
    }

    public boolean isOrderCvcRequired(long order_id) {
        if (order_id > 0) {
            return PaymentPrefs.isOrderCvcRequired(order_id);
        }
        return false;
    }

    public String getOrderHoldId(long order_id) {
        return PaymentPrefs.getOrderHoldId(order_id);
    }

    public boolean isPaid() {
        if (paymentOptions != null) {
            return paymentOptions.isPaid();
        }
        return false;
    }

    public boolean isActiveOrderCardRequested() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            return PaymentPrefs.isOrderCardRequested(String.valueOf(active_order.getId()));
        }
        return false;
    }

    public boolean isCardRejectedError(Throwable e) {
        // Matches the whole error message against one fixed code, ignoring case; a null message
        // never matches.
        return e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("158");
    }

    public boolean canUseGooglePay() {
        boolean payment_enabled = ConfigHolder.getInstance().isPaymentEnabled();
        ClientInfo selected_client = ClientInfoHolder.getInstance().getCurrentClient();
        PaymentManager pm = PaymentManager.getInstance();
        // All four must hold: payment enabled, Google Pay allowed in settings, the static
        // test-mode flag set, and either no selected client or an individual client.
        return payment_enabled
                && pm.isGooglePayAllowed()
                && pm.isTestMode()
                && (selected_client == null || selected_client.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    /**
     * The order matters: clearCashState reads the saved payment type before anything is cleared,
     * resetCardState switches a wallet choice to cash, clearPaymentState then clears the options,
     * and applyDefaultPayment finally chooses cash if cash is allowed.
     */
    public void resetPaymentState() {
        clearCashState();
        this.resetCardState();
        clearPaymentState();
        applyDefaultPayment();
    }

    public void clearPaymentOptions() {
        clearPaymentState();
    }

    // remove clients, which was approuved, but now they don't have payment card
    private void cleanupClients() {
        // For every client with a saved card id and card payment allowed, the id is looked up in
        // its group's cached cards when it has a group, or in the personal cache otherwise. If it
        // is missing, the client's saved card and type are both cleared.
        List<ClientInfo> clients = ClientInfoHolder.getInstance().getClients();
        List<PaymentCard> card_list = getCards();
        if (clients != null) {
            for (ClientInfo ci : clients) {
                if (ci == null) {
                    continue;
                }
                String card_id = getClientCardId(ci.getId());
                if (card_id != null
                        && !card_id.isEmpty()
                        && ci.isCardAllowed()) {
                    boolean hasCards;
                    if (ci.getGroupId() != null && !ci.getGroupId().isEmpty()) {
                        hasCards = containsCard(card_id, getGroupCards(ci.getGroupId()));
                    } else {
                        hasCards = containsCard(card_id, card_list);
                    }
                    if (!hasCards) {
                        clearClientCardId(ci.getId());
                        clearClientPaymentType(ci.getId());
                    }
                }
            }
        }
    }

    public boolean isPaymentConfigured(ClientInfo clientInfo) {
        // A null client counts as configured.
        if(clientInfo == null)
            return true;
        boolean card_payment_enabled = isCardPaymentEnabled();
        boolean fixed_payment = clientInfo.hasFixedPayment();
        boolean no_payment_system = isPaymentSystemDisabled();
        // Example: card payment off, no fixed payment, payment system on → true at once. Otherwise
        // the client needs cards, a fixed payment, or a disabled payment system.
        if (!card_payment_enabled && !fixed_payment && !no_payment_system) {
            return true;
        }
        return clientHasCards(clientInfo) || clientInfo.hasFixedPayment() || isPaymentSystemDisabled();
    }

    private void clearCashState() {
        ClientInfo selected_client = ClientInfoHolder.getInstance().getCurrentClient();
        String payment_type = PaymentPrefs.getCurrentPaymentType();
        // Only a saved type of "cash" (any case) is cleared, and only while the payment system is
        // enabled.
        if (selected_client != null
                && payment_type.equalsIgnoreCase("cash")
                && !isPaymentSystemDisabled()) {
            PaymentPrefs.clearClientPaymentType(selected_client.getId());
        }
    }

    private void clearPaymentState() {
        paymentOptions.clear();
    }

    private void applyDefaultPayment() {
        if (isCashAllowed()) {
            paymentOptions.selectCash();
        }
    }

    private void resetCardState() {
        // Only a wallet choice is switched to cash; every other choice is left to the clear that
        // follows in resetPaymentState.
        if (paymentOptions.isWalletSelected()) {
            paymentOptions.selectCash();
        }
    }

    public void clearCache() {
        PaymentCacheHolder.clear();
    }

    public void saveOrderCardNumber(long order_id, String client_card_number) {
        if (order_id > 0
                && client_card_number != null
                && !client_card_number.isEmpty()) {
            PaymentPrefs.saveOrderCardNumber(order_id, client_card_number);
        }
    }

    public void setOrderId(String id) {
        orderId = id;
    }

    /**
     * Plain values set by setOrderId/saveTransactionId and setOrderTag, and cleared by reset().
     */
    private String orderId;
    private String orderTag;

    /**
     * Puts the manager back to a fresh state without building a new instance. The options, order
     * id and tag, selected card, both flags and all three subjects are renewed, and hasCards is
     * cleared. The static test mode, the payment flow flag, the payment timer, the last payment id
     * and the other flags below keep their values.
     */
    public void reset() {
        resetOptions();
        orderId = null;
        orderTag = null;
        selectedCardId = null;
        loading = false;
        loadingSubject = null;
        resultSubject = BehaviorSubject.create();
        processing = false;
        processSubject = null;
        // Built again from the settings, so Google Pay works after a reset.
        walletBuilder = new WalletBuilder();
        walletBuilder.setParams(createWalletParams());
        paymentsClient = walletBuilder.getPaymentsClient();
        hasCards = false;
    }

    public boolean canUseStoredCards() {
        // With preauthorisation the stored-cards feature decides; without it the cards feature
        // does. The cards feature must be on in both cases. Example: preauth on, stored cards on,
        // cards off → false.
        boolean canRequestStoredCustomerData = (AppSettings.isPreauthEnabled()
                ? isStoredCardsEnabled()
                : isCardsEnabled());
        return canRequestStoredCustomerData
                && PaymentFeatures.isCardsEnabled();
    }

    public void clearClientsPayment() {
        // Single-client setups keep their choices. In multi-client mode every client's saved
        // payment type and its entry in the options are cleared, while saved card ids stay.
        if (!ClientInfoHolder.getInstance().isMultiClient())
            return;
        List<ClientInfo> clients = ClientInfoHolder.getInstance().getClients();

        if (clients == null || clients.isEmpty())
            return;
        for (ClientInfo client : clients) {
            int id = client.getId();
            PaymentPrefs.clearClientPaymentType(id);
            paymentOptions.clearClient(id);
        }
    }

    public void setTestMode(boolean test) {
        testMode = test;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public String getOrderTag() {
        return orderTag;
    }

    public void setOrderTag(String tag) {
        orderTag = tag;
    }

    private CardRequest getCardRequest() {
        return ConfigApi.createCardRequest();
    }

    private CardRequest getCardRequestAlt() {
        return ConfigApi.createCheckRequest();
    }

    private static PaymentOptionsBase getGpayRequest() {
        return ConfigApi.createGpayRequest();
    }

    private static PaymentOptionsBase getGpayRequestAlt() {
        return ConfigApi.createOrderGpayRequest();
    }

    public boolean isOrderRated(ActiveOrder active_order) {
        if (active_order != null) {
            return PaymentPrefs.isOrderRated(active_order.getId());
        }
        return false;
    }

    public void markActiveOrderTipsShown() {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            PaymentPrefs.markOrderTipsShown(active_order.getId());
        }
    }

    /**
     * Runs on the subscriber's thread when called from sendCardRequest's callable.
     */
    private static Boolean sendCardRequest(CardRequest request) throws Exception {
        return ConfigApi.sendCardRequest(request);
    }

    private static Boolean checkCardRequest(CardRequest request) throws Exception {
        return ConfigApi.checkCardRequest(request);
    }

    public void setActiveOrderBonusUsed(boolean val) {
        ActiveOrder active_order = OrderManager.getInstance().getActiveOrder();
        if (active_order != null) {
            PaymentPrefs.setOrderBonusUsed(active_order.getId(), val);
        }
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public WalletBuilder getWalletBuilder() {
        return walletBuilder;
    }

    /**
     * Not cleared by reset(); only setPaymentFlow changes it.
     */
    private boolean paymentFlow;

    /** True while a screen creates or pays an order; outside it bonus use is switched off. */
    public boolean isPaymentFlow() {
        return paymentFlow;
    }

    public void setPaymentFlow(boolean paymentFlow) {
        this.paymentFlow = paymentFlow;
    }

    public boolean isQrEnabled() {
        return PaymentFeatures.isSbpEnabled();
    }

    public boolean isTestEnvironment() {
        return AppSettings.isTestEnvironment();
    }

    public List<PaymentCard> getCardsByClient(String id) {
        return getGroupCards(id);
    }

    public void refreshOptions() {
        updateOptions();
    }

    public void refresh() {
        updateOptions();
    }

    public boolean isCardError(Throwable e) {
        return isCardRejectedError(e);
    }

    public boolean hasCardsFlag() {
        return hasCards();
    }

    public void clearTipsFor(long orderId) {
        clearOrderTips(orderId);
    }

    public Single<GpayTransaction> getGpayTransaction() {
        return requestGpayTransaction();
    }

    /** Opens the pending Google Pay transaction again, now bound to the active order. */
    public Single<GpayTransaction> checkGpay() {
        return requestGpayTransaction();
    }

    public void saveTransactionId(String id) {
        setOrderId(id);
    }

    /** Null clears the chosen method. */
    public void setPaymentMethod(String method) {
        PaymentPrefs.setPaymentMethod(method);
    }

    public String getCurrency(Context context) {
        return getCurrency();
    }

    /** The card chosen to pay the order, or an empty card when the choice is not a card. */
    public Single<PaymentCard> getCardDetails(String currency) {
        // The selected card is read at subscription. With no card chosen an empty PaymentCard is
        // emitted instead of null, which RxJava would reject; the currency argument is not read.
        return Single.fromCallable(() -> {
            PaymentCard card = paymentOptions.getSelectedCard();
            return card != null ? card : new PaymentCard();
        });
    }

    /** Sends the edited order (its route and payment) with its update, for the server to recalculate it; no flag is needed for that. */
    public Completable calculateOrder(boolean canPayCashless, boolean useBonus) {
        // Completes or fails with OrderManager's confirmOrderUpdate; its value is dropped, and
        // neither flag is read.
        return OrderManager.getInstance().confirmOrderUpdate().ignoreElement();
    }

    /** Moves the active order's card hold from card fromCardId to cardId. */
    public Single<PaymentTransaction> moveActiveOrderHold(String fromCardId, String cardId) {
        // The active order is read at call time; with none, the callable throws a
        // NullPointerException at subscription. After the move succeeds, the new card id is saved
        // as the order's card number.
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return Single.fromCallable(() -> TransactionApi.moveHold(order.getUid(), fromCardId, cardId))
                .map(transaction -> {
                    saveOrderCardNumber(order.getId(), cardId);
                    return transaction;
                });
    }

    /** Its isEnabled(): payment through the app is switched on. */
    public ConfigHolder getSettings() {
        return ConfigHolder.getInstance();
    }

    /** Whether the order's card must be authorised (the server asks it for the order, ending or not). */
    public Single<PaymentAuthInfo> loadPaymentInfo(ActiveOrder order, boolean ending) {
        // Only the order's uid is sent; the ending flag is not part of the request.
        return Single.fromCallable(() -> TransactionApi.getAuthInfo(order.getUid()));
    }

    // Members the payment views call

    /** The bonus chosen for a created order; read back by getMaxPayable. */
    public void setMaxPayable(double bonus) {
        // Stored in the options, so resetOptions and reset() drop it.
        paymentOptions.setMaxPayableSum(bonus);
    }

    /** -1 until setMaxPayable. */
    public double getMaxPayable() {
        return paymentOptions.getMaxPayableSum();
    }

    public void setAutoPay(boolean autoPay) {
        setActiveOrderAutopay(autoPay);
    }

    private boolean gpayAllowed;
    private boolean cashOnly;

    /** Allows the wallet payment for the active order (the bonus maximum is used). */
    public void setGpayFlag(boolean allowed) {
        gpayAllowed = allowed;
    }

    /** Marks the rest, after the bonus maximum, as paid in cash. */
    public void setCashOnly(boolean cashOnly) {
        this.cashOnly = cashOnly;
    }

    /** The server pays the order by card. */
    public boolean isCardSelectedOnServer() {
        // Decided by exclusion: any choice other than no payment system, QR or Google Pay counts
        // as a card payment.
        return !paymentOptions.hasNoPaySystem() && !paymentOptions.isQr() && !paymentOptions.isGooglePay();
    }

    public boolean isPromoActiveFlag() {
        return AppSettings.isPromoCodeEnabled();
    }

    public boolean isSelectedCardPaid() {
        // True only when a card is chosen and the options are marked paid.
        return paymentOptions.isCardSelected() && isPaid();
    }

    /** Whether the list offers the QR row: while its feature is on, whatever is chosen. */
    public boolean isQrAvailable() {
        return isQrEnabled();
    }

    public boolean isGooglePayEnabled() {
        return isGooglePayFlagEnabled();
    }

    /** The most cards the current client may bind; 0: no limit. */
    public int getCardLimit() {
        ClientInfo client = ClientInfoHolder.getInstance().getCurrentClient();
        // Without a current client the limit is 0.
        return client != null ? client.getCardLimit() : 0;
    }

    public boolean isCardAgreementRequired() {
        ClientInfo client = ClientInfoHolder.getInstance().getCurrentClient();
        return client != null && client.isCardAgreementRequired();
    }

    /** The current client's bonus balance. */
    public double getBonusBalance() {
        ClientInfo client = ClientInfoHolder.getInstance().getCurrentClient();
        return client != null ? client.getBonusBalance() : 0;
    }

    /** The cashless balance as text; null without a cashless account. */
    public String getBalanceText() {
        return BalanceManager.getInstance().getBalanceString();
    }

    public double getBalance() {
        return BalanceManager.getInstance().getBalance();
    }

    /** The current client's minimum balance. */
    public double getMinLimit() {
        ClientInfo client = ClientInfoHolder.getInstance().getCurrentClient();
        return client != null ? client.getMinLimit() : 0;
    }

    // Members the finish screen calls

    /** How long the client has to choose how to pay once the timer runs. */
    private static final long PAYMENT_WAIT_MS = 60000;
    /** The server's message for an order whose payment is closed. */
    private static final String ORDER_CLOSED = "order closed";
    /** When the payment timer runs out; 0: it does not run. */
    private long paymentDeadline;
    /** The card payment pay or payForAccount last started. */
    private String lastPaymentId;
    /**
     * Written only by setTrackingEnabled; reset() does not touch it.
     */
    private boolean trackingEnabled = true;

    /** Splits the total again by the stored choice. */
    public void resetSelection() {
        updateOptions();
    }

    public void resetState() {
        resetTransaction();
    }

    public boolean isPaymentTimerRunning() {
        // Example: restartPaymentTimer at time t sets t + 60000; the timer runs until then.
        return paymentDeadline > System.currentTimeMillis();
    }

    public void restartPaymentTimer() {
        paymentDeadline = System.currentTimeMillis() + PAYMENT_WAIT_MS;
    }

    public void stopPaymentTimer() {
        paymentDeadline = 0;
    }

    /** The payment timer ran out. */
    public boolean isTimedOut() {
        // Example: after a restart at t, at t + 60001 this is true; after stopPaymentTimer the
        // deadline is 0 and this stays false.
        return paymentDeadline != 0 && !isPaymentTimerRunning();
    }

    public boolean isWaitingForSelection() {
        return !isPaymentReady();
    }

    /** The server's automatic payment of the order waits for its outcome. */
    public boolean isWaitingForPayment() {
        return paymentOptions.isAutoPaymentWaiting();
    }

    public boolean isAutoRetryEnabled() {
        return AppSettings.isAutoRetryEnabled();
    }

    /** A card payment of the active order has been started and not settled. */
    public boolean isPaymentInProgress() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // Pending means a payment id was stored for the order by markPaymentPending and not yet
        // removed by updatePaymentState.
        return order != null && hasPendingPayment(order);
    }

    public boolean isPaymentStarted() {
        return isPaymentInProgress();
    }

    /** The order is paid from the cashless balance. */
    public boolean isBalancePayment() {
        return paymentOptions.isCashlessPayment();
    }

    public boolean isPaymentDisabled() {
        return isPaymentSystemDisabled();
    }

    public boolean isBonusPaymentReady() {
        return paymentOptions.isBonusPayment();
    }

    public boolean isCardPaymentReady() {
        return paymentOptions.isCardSelected();
    }

    /** Cashless is chosen and the balance covers its part. */
    public boolean isCashlessPaymentReady() {
        // Example: a balance of 200 against a cashless part of 150 → true; against 250 → false.
        return paymentOptions.isCashlessPayment() && BalanceManager.getInstance().getBalance() >= paymentOptions.getCashlessSum();
    }

    public boolean isGpayBlocked() {
        return isGooglePayPending();
    }

    public boolean isOrderClosedError(Throwable e) {
        // Unlike isCardRejectedError, this is a case-sensitive substring match.
        return e != null && e.getMessage() != null && e.getMessage().contains(ORDER_CLOSED);
    }

    /** Sends the chosen method for the active order; paid also pays its parts now (its card part must be paid). */
    public Completable confirmPayment(boolean paid, boolean ending) {
        // The order uid and the stored payment method are both read at subscription, not at call
        // time.
        return Completable.fromAction(() -> TransactionApi.confirm(activeOrderUid(), PaymentPrefs.getPaymentMethod(), paid, ending));
    }

    /** Splits the active order's cost as the client chose; the card part is the Google Pay one. */
    public Completable distributePayment(double cash, double cashless, double bonuses, double gpayCash, boolean ending) {
        // cashless becomes the non-cash amount, gpayCash the card amount, and bonuses the bonus
        // amount; they are stored only after the server call completes. The ending flag is not
        // sent.
        return Completable.fromAction(() -> TransactionApi.distribute(activeOrderUid(), cash, cashless, bonuses, gpayCash))
                .doOnComplete(() -> setOrderAmounts(cash, cashless, gpayCash, bonuses));
    }

    public void setCashlessSelected(boolean selected) {
        setActiveOrderCashless(selected);
    }

    /** True chooses cash; false leaves the choice made in the list. */
    public void setCashSelected(boolean selected) {
        // Passing false leaves the current choice untouched.
        if (selected) {
            paymentOptions.selectCash();
        }
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public void clear() {
        clearPaymentOptions();
    }

    /** amount: what the bank held on the card to check it, as the client read it. */
    public Single<PaymentResult> confirmCardAuth(String paymentId, String amount) {
        // The active order's uid is read at subscription.
        return Single.fromCallable(() -> TransactionApi.confirmAuth(activeOrderUid(), paymentId, amount));
    }

    public boolean hasPendingPayment(ActiveOrder order) {
        // The order must be non-null; an empty or missing stored id counts as no pending payment.
        return !TextUtils.isEmpty(getPendingPaymentId(order.getId()));
    }

    public Flowable<PaymentResult> observePaymentResult(ActiveOrder order, boolean ending) {
        // Each polled TransactionResult is cast to PaymentResult, so the API's results must be of
        // that type or the stream fails.
        return observeTransactionResult(order, ending).map(result -> (PaymentResult) result);
    }

    public Flowable<PaymentResult> observePaymentState(ActiveOrder order, boolean ending) {
        return observePaymentResult(order, ending);
    }

    /** Prepares the order's payment (ending: also charges it from the card hold). */
    public Single<PaymentResult> createPayment(ActiveOrder order, boolean ending) {
        // Unlike getTransaction, the result is not checked by TransactionApi.checkResult.
        return requestTransaction(order, ending).map(result -> (PaymentResult) result);
    }

    public Single<PaymentResult> requestPaymentState(ActiveOrder order, boolean ending) {
        return createPayment(order, ending);
    }

    /** The order's card payment is settled either way. */
    public void updatePaymentState(ActiveOrder order) {
        if (order != null) {
            clearPaymentId(String.valueOf(order.getId()));
        }
    }

    public void markPaymentPending(ActiveOrder order) {
        // Stores the id from the most recent payForAccount on this manager, so it must follow that
        // payment's emission; before any payment the id is null.
        PaymentPrefs.savePaymentId(order.getId(), lastPaymentId);
    }

    public Flowable<PaymentResult> pay(String cardId, double amount) {
        return payForAccount(null, cardId, amount);
    }

    /** Charges the active order's prepared payment to the card, booked to the group account (null: none). */
    public Flowable<PaymentResult> payForAccount(String accountId, String cardId, double amount) {
        // The charge is sent at subscription and the gateway's payment id is kept for
        // markPaymentPending. The uid of the active order is read then too.
        return Single.fromCallable(() -> {
            PaymentResult result = TransactionApi.payByCard(activeOrderUid(), accountId, cardId, amount);
            lastPaymentId = result.getPaymentId();
            return result;
        }).toFlowable();
    }

    public Observable<PaymentResult> observePayment(String paymentId) {
        // One request per subscription; this does not poll.
        return Observable.fromCallable(() -> TransactionApi.getPayment(activeOrderUid(), paymentId));
    }

    /**
     * Makes sure a card hold stands for the order's card part, so that the order can be charged
     * from it. A new hold is read back at once, which settles it while the card is active. Without
     * a card to hold on, the order passes on unchanged (the error is logged).
     */
    public Single<ActiveOrder> applyCardPayment(ActiveOrder order, String cardId, double amount) {
        // An order that already has a hold status passes through without a request. Otherwise the
        // uid is read from the order at call time, before subscription.
        if (paymentOptions.hasHoldStatus()) {
            return Single.just(order);
        }
        return holdAmount(order, order.getUid(), cardId, amount).map(held -> {
            // The read-back result is not used. A failure here, like a failure of the hold itself,
            // reaches onErrorReturn, so this Single always emits an order.
            TransactionApi.getHoldTransaction(held.getUid());
            return held;
        }).onErrorReturn(error -> {
            CrashLogger.getInstance().log(error);
            return order;
        });
    }

    public String getSavedCardId(long orderId) {
        return getOrderCardNumber(orderId);
    }

    public String getPendingPaymentId(long orderId) {
        return PaymentPrefs.getPaymentId(String.valueOf(orderId));
    }

    /** The card saved for the order; the user id is not part of the key. */
    public String getCardToken(String orderId, String userId) {
        // The id must be a decimal number; anything else throws NumberFormatException at once.
        return getOrderCardNumber(Long.parseLong(orderId));
    }

    public void saveCardToken(long orderId, String cardId) {
        saveOrderCardNumber(orderId, cardId);
    }

    public void setBonusUsed(long orderId, boolean used) {
        PaymentPrefs.setOrderBonusUsed(orderId, used);
    }

    /** A blank card asks the gateway only for a binding token. */
    public Single<PaymentCardItem> registerCard(CardForGate card) {
        // Each token from getCardToken is cast to PaymentCardItem; a null token has already become
        // an IOException there.
        return getCardToken(card).map(token -> (PaymentCardItem) token);
    }

    public Observable<List<PaymentCard>> loadCards() {
        return loadCardsWithState();
    }

    /** Null without a Google Pay client. */
    public GpayRequestBuilder getGpayRequestBuilder() {
        // A new builder is made on every call while the client exists.
        return paymentsClient != null ? new GpayRequestBuilder() : null;
    }

    public Single<CashlessTransaction> payTipsByGpay(PaymentOptions.GpayCardInfo cardInfo, String token, double amount) {
        return payOrderWithGooglePay(cardInfo, token, amount);
    }

    public Single<TipsTransaction> payTipsByCard(String cardId, double amount) {
        // The tips charge is sent at subscription for the active order's uid.
        return Single.fromCallable(() -> TransactionApi.payTips(activeOrderUid(), cardId, amount));
    }

    /** The server keeps one tips payment per order; it is polled by the active order. */
    public Flowable<TipsTransaction> observeTipsTransaction(String paymentId) {
        return observeTips(activeOrderUid());
    }

    public boolean isConfigRequired() {
        return isBisysProvider();
    }

    /** The id the device's payment configuration is kept under. */
    public String getDeviceInfo(Context context) {
        // The context argument is not read; the id comes from the session.
        return SessionHolder.getInstance().getUserId();
    }

    public boolean isTipsPaymentEnabled() {
        return isTipsAllowed();
    }

    public void clearPaymentId(String orderId) {
        PaymentPrefs.clearPaymentId(orderId);
    }

    public void clearGpayPaymentId(String orderId) {
        // The id is parsed here, so a non-numeric id throws before anything is cleared.
        clearOrderGpay(Long.parseLong(orderId));
    }

    public void clearOrderData(String orderId) {
        clearOrder(orderId);
    }

    public void clearOrderPayments(long orderId) {
        PaymentPrefs.clearOrderPayment(orderId);
    }

    public void clearOrderCards(long orderId) {
        clearOrderCardNumber(orderId);
    }

    public void removeOrder(long orderId) {
        clearOrder(String.valueOf(orderId));
    }

    /** Forgets the order's stored transaction status. */
    public void resetPaymentState(long orderId) {
        // Overloads the no-argument resetPaymentState but does something different: only the
        // order's stored transaction record is removed, and the options are left as they are.
        clearOrderTransaction(orderId);
    }

    public void clearSelection() {
        clearCurrentClientPayment();
    }

    /**
     * Requires an active order; with none, getUid is called on null and throws a
     * NullPointerException inside whatever callable or action used it.
     */
    private static String activeOrderUid() {
        return OrderManager.getInstance().getActiveOrder().getUid();
    }
}
