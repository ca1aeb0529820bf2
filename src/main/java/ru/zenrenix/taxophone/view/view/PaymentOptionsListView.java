/*
 * Builds and keeps up to date a scrollable list of payment choices: referral and bonus links,
 * cashless and individual balance rows, cash, QR, GP, saved cards and an add-card button. It
 * writes the user's pick either into the shared PaymentManager options or, while an order is
 * edited, into a separate PaymentOptionsSnapshot. refresh() empties the container and re-adds the
 * rows in a fixed order, then restyles them from the current selection. Row clicks go through
 * selectPaymentType to a snapshot or global selector, and each selector ends in
 * applyPaymentSelection, which restyles rows and notifies the listener. The client the rows
 * describe depends on viewState. Attaching subscribes to PaymentManager events and may start a
 * delayed card load; detaching disposes every subscription.
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import clients.ClientInfoHolder;

import dialogs.CardAgreementDialog;
import dialogs.CardDeleteDialog;

import payment.PaymentManager;

import paymentviews.CashlessItemView;
import paymentviews.PaymentOptionView;

import states.ViewState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCardItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.base.BaseLayoutView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkItemView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import orders.OrderManager;

import auth.AuthManager;

import mh.BalanceManager;
import logging.CrashLogger;
import analytics.AnalyticsManager;
import models.ActiveOrder;

/**
 * Implements CardDeleteDialog.Listener so that the delete dialog opened from a card row's remove
 * icon reports back through onCardDeleteConfirmed on this same view.
 */
public class PaymentOptionsListView extends BaseLayoutView implements CardDeleteDialog.Listener {

    // region Public Enums

    public enum PaymentType {
        /**
         * Values passed to selectPaymentType and isPaymentTypeAvailable. In order-edit mode with a
         * snapshot, neither switch has a GP branch, so GP is never reported as selected there and
         * clicking it changes nothing.
         */
        CASH,
        CASHLESS,
        CARD,
        QR,
        GP
    }

    // endregion

    // region Public Interfaces

    public interface PaymentOptionsListener {
        /**
         * Host callbacks. Every call site checks for a null listener first, so leaving the
         * listener unset silently drops all of these events.
         */
        void onBonusOpened();
        void onCodesOpened();
        void onCancelled();
        void onFundsRequested();
        void onFundsShown();
        /**
         * Reports whether the list can still scroll each way. When the content fits and neither
         * direction scrolls, canDown arrives as true; see updateScrollButtons for the mapping.
         */
        void onScrollStateChanged(boolean canDown, boolean canUp);
        void onFinishOrderSelectionChanged();
        void onPaymentStateApplied();
        /**
         * Carries the chosen type. The global selectors fire it only on the finish-order screen,
         * while the snapshot selectors fire it on every selection made in order-edit mode.
         */
        void onPaymentTypeSelected(PaymentType type);
    }

    // endregion

    // region Private Fields
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Set false on each attach and by the host through setUserDataLoadComplete. It becomes true
     * once updateCashlessAmountProgress runs with an individual row. While it is false,
     * updateLoadingIndicators shows spinners on the visible balance rows.
     */
    private boolean userDataLoaded;

    private NestedScrollView scroller;
    private LinearLayout container;

    /**
     * Row references are replaced on each refresh. Cash, QR, GP and bonus are set to null in some
     * of their skip branches, and the update methods null-check these rows before styling them.
     */
    private PaymentOptionView cashItem;
    private PaymentOptionView qrItem;
    private PaymentOptionView googlePayItem;
    private LinkItemView referralItem;
    private CashlessItemView cashlessItem;
    private CashlessItemView individualItem;
    /**
     * Placeholder row shown while a card add or delete is running. clearCardViews removes it
     * together with the card rows, so only one placeholder exists at a time.
     */
    private PaymentOptionView updatingCardsItem;
    private PaymentOptionView addCardItem;

    private TextView titleView;

    /**
     * Card rows in the same order as cards. updateCardItems pairs the two lists by index, so
     * rebuildCardItems refills both lists together.
     */
    private final List<PaymentOptionView> cardItems = new ArrayList<>();
    /**
     * Cards the current rows were built from. The field is replaced only in rebuildCardItems, so
     * between rebuilds it can lag behind PaymentManager.
     */
    private List<PaymentCard> cards = new ArrayList<>();
    private LinkItemView bonusItem;
    /**
     * Re-entry guard for rebuildCardItems. It is true only while a rebuild runs.
     */
    private boolean cardsLoading;
    /**
     * The card chosen through a row's remove icon. It is held until the delete dialog confirms and
     * onCardDeleteConfirmed passes it to PaymentManager.
     */
    private PaymentCard cardToDelete;
    /**
     * Gates onScrollStateChanged. The host sets it, and detach resets it to false.
     */
    private boolean active;
    /**
     * Payment type id read once in initView. hasPaymentOptionsChanged compares the live id against
     * it.
     */
    private String initialPaymentOptionId;
    /**
     * Created once in initView. Any dismissal runs onProgressDismissed, which disposes the pending
     * card load.
     */
    private ProgressDialog progressDialog;

    /**
     * The delayed card load started by loadPaymentOptions. It is also added to subscriptions, so
     * detach disposes it along with the rest.
     */
    @Nullable
    private Disposable loadingSubscription;

    /**
     * Listens to PaymentManager's result subject to re-enable the add-card row. It is kept out of
     * subscriptions, so unsubscribeUpdates disposes it on its own.
     */
    @Nullable
    private Disposable paymentOptionsSubscription;

    /**
     * Choices for the order being edited. When it is set and viewState is ORDER_EDIT, selection
     * and availability use it instead of the global PaymentManager options.
     */
    @Nullable
    private PaymentOptionsSnapshot orderPaymentOptions;

    /**
     * Receives navigation, scroll and selection events. It may stay null.
     */
    @Nullable
    private PaymentOptionsListener listener;

    /**
     * Decides which client is resolved, which rows are built and which options object is read.
     * Changing it affects the rows only on the next refresh.
     */
    private ViewState viewState = ViewState.MAIN_SCREEN;
    // endregion

    // region Constructor
    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout and finds scroller and container before anything else touches them.
        // addScrollListener and configureOverScroll use the scroller without a null check.
        initView();
    }
    // endregion

    // region Public Methods
    public boolean hasPaymentOptionsChanged() {
        // Compares the live payment type with the one captured at construction. A null live type
        // always counts as unchanged. Example: captured null and live non-null gives true;
        // captured and live equal gives false.
        String currentPaymentOptionId = PaymentManager.getInstance().getOptions().getPaymentType();
        if (currentPaymentOptionId != null) {
            return !currentPaymentOptionId.equals(initialPaymentOptionId);
        }

        return false;
    }

    public void onCardsRefreshRequested() {
        // Starts a background card load and swaps the card rows for the placeholder. It then
        // subscribes to the loading subject, so onCardAdded rebuilds the list when the load
        // reports. The list scrolls to the bottom 500 ms later.
        PaymentManager.getInstance().loadCardsInBackground();
        updateCardsLoadingItem();
        getAddingCardUpdates();
        scheduleScrollToBottom();
    }

    public void onPaymentStateRefreshed() {
        // Ends the bonus loading state and sets its value, then stops the balance spinners and
        // fills in the balance amounts. This undoes what resetPaymentAmounts started.
        updateBonusItem();
        updateCashlessAmountProgress();
    }

    public PaymentOptionsSnapshot getPaymentOptions() {
        // Returns the snapshot given to setPaymentOptions, or null if none was given.
        // updateBonusValue reads it as a PaymentOptions.
        return orderPaymentOptions;
    }

    public ViewState getViewState() {
        return viewState;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reset on every attach, so balance spinners show again until onPaymentStateRefreshed
        // marks the data loaded. Subscribing comes before the load, so result events from the load
        // are not missed.
        userDataLoaded = false;
        subscribeToUpdates();
        loadPaymentOptions();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing disposes the card load, the add and delete updates and the token request, so
        // none of their callbacks touch this view after detach.
        subscriptions.clear();
        dismissProgressDialog();

        // Read from the selected client for logging, so the count reflects that client and not the
        // last rebuild; the rows keep the cards they were built for.
        List<PaymentCard> cards = getCards();
        AnalyticsManager.getInstance().logCardCount(cards.size());

        // The result subscription is not in subscriptions, so it is disposed here separately.
        unsubscribeUpdates();
        setActive(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void onCardDeleteConfirmed() {
        // Starts the delete and swaps the card rows for the placeholder. It then subscribes to the
        // process subject, whose result rebuilds the rows through onCardDeleteResult or
        // onCardDeleteError.
        PaymentManager.getInstance().deleteCard(cardToDelete);
        updateCardsLoadingItem();
        getDeletingCardUpdates();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(@Nullable PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(@NonNull PaymentOptionsSnapshot paymentOptions) {
        orderPaymentOptions = paymentOptions;
    }

    public void setUserDataLoadComplete(boolean userDataLoaded) {
        this.userDataLoaded = userDataLoaded;
    }

    public void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    @Override
    public void refresh() {
        // Rebuilds from scratch: every row is removed, and each add method below decides on its
        // own whether its row is shown. Call order is on-screen order, top to bottom.
        updateTitleVisibility();
        container.removeAllViews();

        // add referral code item
        addReferralItem();

        // add bonus item
        addBonusItem();

        //add cashless item
        addCashlessItem();

        // add individual item
        addIndividualItem();

        // add cash item
        addCashItem();

        // add qr item
        addQrItem();

        // add Google Pay item
        addGooglePayItem();

        // add cards
        refreshCards();

        // add button "Add Card"
        addAddCardItem();

        // Styling runs only after all rows exist. updateLoadingIndicators must come after
        // refreshPaymentStates because it reads the row visibility that updateCashlessItems sets.
        refreshPaymentStates();
        updateLoadingIndicators();

        // Asks a MainMenuContainer two parents up to re-layout, then reports the content change
        // through the base class.
        notifyParentLayoutChanged();
        notifyContentChanged(this);
    }

    public void resetPaymentAmounts() {
        // Puts bonus and balance rows back into a loading state before new amounts arrive.
        // onPaymentStateRefreshed later ends that state.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();

        // The bonus row is reset only when no bonus is in use and its sum or total is exactly 0.
        // An applied bonus keeps what it shows.
        if (bonusItem != null && paymentOptions != null && !paymentOptions.isUseBonus()
                && paymentOptions.getBonusSumOrTotal() == 0) {
            bonusItem.setValue(null);
            bonusItem.setLoading(true);
        }

        ClientInfo currentClient = getSelectedClientInfo();

        // The amount is cleared whenever funds are visible, but the spinner starts only on a row
        // that updateCashlessItems left visible.
        if (cashlessItem != null && currentClient != null && currentClient.isFundsVisible()) {
            cashlessItem.setAmount(null);

            if (cashlessItem.getVisibility() == VISIBLE) {
                cashlessItem.setProgress(true);
            }
        }

        // The individual row's amount is not cleared here. It only gets a spinner when it is
        // visible.
        if (individualItem != null && currentClient != null && currentClient.isFundsVisible()
                && individualItem.getVisibility() == VISIBLE) {
            individualItem.setProgress(true);
        }
    }
    // endregion

    // region Private Methods
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);
        titleView = findViewById(R.id.payments_view_title);
        container = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);
        // Read once per view instance, not on attach. hasPaymentOptionsChanged therefore measures
        // change since construction.
        initialPaymentOptionId = PaymentManager.getInstance().getOptions().getPaymentType();
        AnalyticsManager.getInstance().init();
        // The dialog is built up front, so showProgressDialog and dismissProgressDialog only
        // toggle it.
        ensureProgressDialog();
        addScrollListener();
        configureOverScroll();
    }

    private void subscribeToUpdates() {
        // Each emission re-enables the add-card row on the main thread, whatever Boolean it
        // carries. Errors go to the crash logger.
        paymentOptionsSubscription = PaymentManager.getInstance().getResultSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addCardAvailable -> onAddCardAvailable(addCardAvailable),
                        throwable -> reportError(throwable));
    }

    private void unsubscribeUpdates() {
        if (paymentOptionsSubscription != null) {
            paymentOptionsSubscription.dispose();
            paymentOptionsSubscription = null;
        }
    }

    private void updateTitleVisibility() {
        // The title shows only in ORDER_EDIT. In every other state its text is cleared and it
        // takes no space.
        if (viewState == ViewState.ORDER_EDIT) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(R.string.nav_item_payments_methods);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    private void updateReferralTitle() {
        if (referralItem == null) {
            return;
        }

        BalanceManager balanceManager = BalanceManager.getInstance();
        String title;

        // Takes the first match: promo-only, then active referral, then an active unused promo.
        // Each of these uses text from BalanceManager, upper-cased below. With no match, a fixed
        // string resource is set as is and the method returns early.
        if (balanceManager.isPromoOnly()) {
            title = balanceManager.getPromoTitle();
        } else if (balanceManager.isReferralActive()) {
            title = balanceManager.getReferralSubtitle();
        } else if (balanceManager.isPromoActive() && !balanceManager.isPromoUsed()) {
            title = balanceManager.getPromoTitle();
        } else {
            referralItem.setTitle(R.string.link_to_payment_option_promo_title);
            return;
        }

        referralItem.setTitle(title.toUpperCase());
    }

    private void updateReferralSubtitle() {
        if (referralItem == null) {
            return;
        }

        BalanceManager balanceManager = BalanceManager.getInstance();
        String promoCode = balanceManager.getPromoCode();

        // A bold "used" subtitle shows when a promo is active, unused and has a non-empty code, or
        // whenever referral is active. Otherwise the normal, non-bold subtitle shows.
        if ((balanceManager.isPromoActive() && !balanceManager.isPromoUsed() && !TextUtils.isEmpty(promoCode))
                || balanceManager.isReferralActive()) {
            referralItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
            referralItem.setSubtitleTypeFaceBold(true);
        } else {
            referralItem.setSubtitle(R.string.menu_payment_item_subtitle);
            referralItem.setSubtitleTypeFaceBold(false);
        }
    }

    private void updateBonusItem() {
        // Only MAIN_SCREEN and ORDER_EDIT end the bonus loading state and update its value. On the
        // finish-order screen the row keeps what addBonusItem set.
        if (bonusItem != null && (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT)) {
            bonusItem.setLoading(false);

            updateBonusValue();
        }
    }

    private void updateBonusValue() {
        ClientInfo selectedClient = getSelectedClientInfo();

        // Outcome by case: no resolved client leaves everything untouched, and no bonus row
        // returns. Hidden funds, no client selected in the holder, or an already applied bonus
        // clear the value. Otherwise a positive balance is shown, and a zero or negative one shows
        // the no-bonus subtitle.
        if (selectedClient != null) {
            if (bonusItem == null || !selectedClient.isFundsVisible()) {
                if (bonusItem == null) {
                    return;
                }
            } else {
                boolean clientSelected = ClientInfoHolder.getInstance().isClientSelected();

                if (clientSelected) {
                    PaymentOptions liveOptions = PaymentManager.getInstance().getOptions();
                    PaymentOptions paymentOptions = getPaymentOptions();

                    // && binds tighter than ||, so applied means the live options use the bonus,
                    // or the order snapshot uses it or has a positive bonus sum. Example: live
                    // options not using bonus, snapshot sum 150 → applied, so the value is
                    // cleared.
                    boolean applied = liveOptions != null && liveOptions.isUseBonus()
                            || paymentOptions != null && (paymentOptions.isUseBonus()
                            || paymentOptions.getBonusSumOrTotal() > 0);

                    if (!applied) {
                        double bonusBalance = PaymentManager.getInstance().getBonusBalance();

                        if (bonusBalance > 0) {
                            // getCurrencyFormat supplies a format string that takes the double
                            // balance.
                            String bonusValue = String.format(PaymentManager.getInstance().getCurrencyFormat(), bonusBalance);
                            bonusItem.setValue(bonusValue);
                            return;
                        }

                        bonusItem.setValue(null);
                        bonusItem.setSubtitle(R.string.no_bonus_str);
                        return;
                    }
                }

                bonusItem.setValue(null);
                return;
            }

            bonusItem.setValue(null);
        }
    }

    /**
     * Fallback chain, in priority order: cash when isCashAllowed, cashless when the client allows
     * it, QR in the test environment, then the first card. With no cards it asks for a card
     * refresh. Family clients use the family's cards.
     */
    private void applySelectedPaymentOption() {
        ClientInfo client = getSelectedClientInfo();

        if (client == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        List<PaymentCard> cards = client.isFamily() ? paymentManager.getCardsByClient(client.getFamilyId()) : paymentManager.getCards();

        if (paymentManager.isCashAllowed()) {
            paymentManager.getOptions().selectCash();
        } else if (client.isCashlessAllowed()) {
            paymentManager.getOptions().selectCashless();
        } else if (paymentManager.isTestEnvironment()) {
            paymentManager.getOptions().selectQr();
        } else if (cards != null && !cards.isEmpty()) {
            // Only the first card is tried. A null first entry selects nothing and does not start
            // a reload either.
            PaymentCard card = cards.get(0);

            if (card != null) {
                paymentManager.getOptions().selectCard(card.getCardId());
            }
        } else {
            paymentManager.loadCardsInBackground();
        }
    }

    /**
     * Resolves by case: family client with a family id gets that family's cards, family without
     * one gets a new empty list, any other client gets the global list, and no client gets a new
     * empty list.
     */
    private List<PaymentCard> getCards() {
        ClientInfo client = getSelectedClientInfo();

        if (client != null) {
            return client.isFamily()
                    ? client.hasFamilyId()
                    ? PaymentManager.getInstance().getCardsByClient(client.getFamilyId())
                    : new ArrayList<>() : PaymentManager.getInstance().getCards();
        }

        return new ArrayList<>();
    }

    /**
     * Cards must be enabled and the payment system not disabled. A resolved client must also be
     * personal, a corporate member or business. Example: flags on, but the client is none of those
     * three → false, and no add-card row is built.
     */
    private boolean isCardsSectionVisible() {
        ClientInfo client = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (client == null) {
            return paymentManager.isCardPaymentEnabled() && !paymentManager.isPaymentSystemDisabled();
        }

        return paymentManager.isCardPaymentEnabled() && !paymentManager.isPaymentSystemDisabled()
                && (client.isPersonal() || client.isCorporateMember() || client.isBusiness());
    }

    /**
     * Restyles from the current selection. A selected row gets the active icon, the filled radio
     * and full opacity. An unselected one gets a tinted icon, an empty radio and 0.35 alpha. The
     * cash, GP, balance and card rows follow the same pattern.
     */
    private void updateQrItem() {
        if (PaymentManager.getInstance().isQrAvailable() && qrItem != null) {
            boolean available = isPaymentTypeAvailable(PaymentType.QR, null);

            qrItem.setIcon(available
                    ? BitmapUtils.getActiveDrawable(R.drawable.ic_qr)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_qr, R.color.icon_disabled_color),
                    false, false);

            qrItem.setActiveTitle(available);
            qrItem.setCheckIcon(available
                    ? BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            qrItem.setAlpha(available ? 1.0f : 0.35f);
        }
    }

    private void updateCashItem() {
        // addCashItem does not null out cashItem when cash is unavailable, so the old reference
        // can survive a refresh. Checking isCashAvailable again keeps that leftover row from being
        // restyled.
        if (isCashAvailable() && cashItem != null) {
            boolean available = isPaymentTypeAvailable(PaymentType.CASH, null);

            cashItem.setIcon(available
                    ? BitmapUtils.getActiveDrawable(R.drawable.ic_cash)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.icon_disabled_color),
                    false, false);

            cashItem.setActiveTitle(available);
            cashItem.setCheckIcon(available
                    ? BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            cashItem.setAlpha(available ? 1.0f : 0.35f);
        }
    }

    private void updateGooglePayState() {
        // Gated on the GP enabled flag alone, not on isGooglePayAvailable. The icon call passes
        // true as its second setIcon argument, unlike the other rows. When unselected, the icon is
        // tinted over a white background.
        if (PaymentManager.getInstance().isGooglePayEnabled() && googlePayItem != null) {
            boolean available = isPaymentTypeAvailable(PaymentType.GP, null);

            googlePayItem.setActiveTitle(available);
            googlePayItem.setCheckIcon(available
                    ? BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            googlePayItem.setIcon(available
                            ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                            : BitmapUtils.getTintedDrawableWithBackground(R.drawable.ic_google_pay_mark_800_gray,
                                    R.color.icon_disabled_color, Color.parseColor("#FFFFFF")),
                    true, false);
            googlePayItem.setAlpha(available ? 1.0f : 0.35f);
        }
    }

    /**
     * Like isCashAvailable, it reads the holder's current client rather than the order's client. A
     * null or disabled client hides the row. Otherwise GP must be enabled and the has-cards flag,
     * which extractPaymentOptions sets, must be on.
     */
    private boolean isGooglePayAvailable() {
        ClientInfo currentClientInfo = ClientInfoHolder.getInstance().getClient();

        if (currentClientInfo == null) {
            return false;
        }

        if (currentClientInfo.isDisabled()) {
            return false;
        }

        return PaymentManager.getInstance().isGooglePayEnabled() && PaymentManager.getInstance().hasCardsFlag();
    }

    private void addBonusItem() {
        ClientInfo client = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        // In ORDER_EDIT the subtitle follows the order snapshot, which may be null. In every other
        // state it follows the global options.
        PaymentOptions paymentOptions = viewState == ViewState.ORDER_EDIT
                ? orderPaymentOptions : paymentManager.getOptions();

        // Inactive family clients get no bonus row, and neither do ORDER_EDIT clients with a zero
        // or negative balance limit. bonusItem is nulled so later updates skip the row.
        if (client != null && client.isFamily() && !client.isFamilyActive()) {
            bonusItem = null;
            return;
        }

        if (client != null && viewState == ViewState.ORDER_EDIT && client.getBalanceLimit() <= 0) {
            bonusItem = null;
            return;
        }

        if (client != null) {
            // Built in three cases: promo is active on MAIN_SCREEN or ORDER_EDIT; promo is active
            // on the finish-order screen with the selected card paid and cash allowed; or cashless
            // is enabled in any state.
            if (!((paymentManager.isPromoActiveFlag() && (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT))
                    || (paymentManager.isPromoActiveFlag() && viewState == ViewState.FINISH_ORDER_SCREEN && paymentManager.isSelectedCardPaid() && paymentManager.isCashAllowed())
                    || paymentManager.isCashlessEnabled())) {
                return;
            }

            // region Initialization
            bonusItem = new LinkItemView(getContext());
            bonusItem.setTitle(R.string.select_payment_options_bonus);
            bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusItem.setVisibility(VISIBLE);
            bonusItem.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent));
            bonusItem.setIconPadding(R.dimen.smallest_margin);
            bonusItem.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));
            // endregion

            if (paymentOptions != null && (paymentOptions.isUseBonus() || paymentOptions.getBonusSumOrTotal() > 0) && ((int) paymentOptions.getBonusSumOrTotal() > 0 || paymentOptions.isUseBonus())) {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                bonusItem.setSubtitleTypeFaceBold(true);
            } else {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusItem.setSubtitleTypeFaceBold(false);
            }

            bonusItem.setClickListener(this::onBonusClicked);

            container.addView(bonusItem);
            // Layout params exist only after addView, so the margins are set afterwards. The extra
            // top margin applies only on the main screen with bonus active, which is when
            // addReferralItem can have placed a row above.
            LinearLayout.LayoutParams bonusItemParams = (LinearLayout.LayoutParams) bonusItem.getLayoutParams();

            if (bonusItemParams != null) {
                bonusItemParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

                if (BalanceManager.getInstance().isBonusActive() && viewState == ViewState.MAIN_SCREEN) {
                    bonusItemParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                }

                bonusItem.setLayoutParams(bonusItemParams);
                requestLayout();
            }
        }
    }

    private void addCardItem(PaymentCard card) {
        PaymentOptionView paymentOptionView = new PaymentOptionView(getContext());
        paymentOptionView.setClickListener(view -> onCardClicked(card, view));

        boolean showRemoveIcon = true;

        // Family clients and ORDER_EDIT get neither a remove icon nor a remove listener. When no
        // client resolves, this counts as non-family.
        if (isFamilyClient(false) || viewState == ViewState.ORDER_EDIT) {
            showRemoveIcon = false;
        }

        if (showRemoveIcon) {
            paymentOptionView.setRemoveCardClickListener(view -> onRemoveCardClicked(card, view));
        }

        paymentOptionView.setTitle(card.getTitle());

        String commission = PaymentManager.getInstance().getCommissionText();

        // The commission line is skipped when the text is empty or exactly "0". The same text is
        // added to every card row.
        if (!TextUtils.isEmpty(commission) && !commission.equals("0")) {
            paymentOptionView.setComment(getContext().getString(R.string.select_payment_options_card_commission, commission));
        }

        paymentOptionView.setRemoveCardImageVisibility(showRemoveIcon);
        // Appending here in cards order keeps row i matched to card i, which updateCardItems
        // relies on.
        cardItems.add(paymentOptionView);
        container.addView(paymentOptionView);
    }

    private void updateCardItems() {
        // Pairs card i with row i. It does nothing when either list is empty, such as while the
        // placeholder has replaced the card rows.
        if (cards.size() != 0 && cardItems.size() != 0) {
            for (int i = 0; i < cards.size(); i++) {
                PaymentCard card = cards.get(i);
                PaymentOptionView cardView = cardItems.get(i);
                updateCardItem(card, cardView);
            }
        }
    }

    private void scrollToBottom() {
        if (scroller != null) {
            scroller.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Logs to the crash logger. It serves as the error handler of the result subscription and is
     * also called at the end of onCardAgreementError.
     */
    private static void reportError(Throwable error) throws Exception {
        CrashLogger.getInstance().logError(error);
    }

    /**
     * defaultValue is returned when no client resolves. addCardItem and addCashItem pass false, so
     * a missing client counts as non-family; addGooglePayItem passes true, so GP stays hidden.
     */
    private boolean isFamilyClient(boolean defaultValue) {
        ClientInfo client = getSelectedClientInfo();

        if (client != null) {
            return client.isFamily();
        }

        return defaultValue;
    }

    /**
     * Uses the holder's current client, not the order's client. With no client, cash is offered.
     * With cards disabled, cashless not allowed and isCashAllowed false, it is also offered.
     * Otherwise it is offered only when isCashAllowed is true and the client is not disabled.
     */
    private boolean isCashAvailable() {
        ClientInfo currentClientInfo = ClientInfoHolder.getInstance().getClient();

        if (currentClientInfo == null) {
            return true;
        }

        boolean isCardsEnabled = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean isCashlessAllowed = currentClientInfo.isCashlessAllowed();
        boolean isCashAllowed = PaymentManager.getInstance().isCashAllowed();

        if ((!isCardsEnabled && !isCashlessAllowed) && !isCashAllowed) {
            return true;
        }

        return !currentClientInfo.isDisabled() && isCashAllowed;
    }

    private void addReferralItem() {
        // Skipped while an order's payment is being edited. It also needs active bonus,
        // MAIN_SCREEN and a resolved non-family client.
        if (isOrderEditWithPaymentOptions()) {
            return;
        }

        ClientInfo clientInfo = getSelectedClientInfo();

        if (!BalanceManager.getInstance().isBonusActive() || viewState != ViewState.MAIN_SCREEN
                || clientInfo == null || clientInfo.isFamily()) {
            return;
        }

        referralItem = new LinkItemView(getContext());
        // Title and subtitle are computed from BalanceManager state as it is when refresh runs.
        updateReferralTitle();
        updateReferralSubtitle();

        referralItem.setVisibility(VISIBLE);
        referralItem.setIcon(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));
        referralItem.setIconPadding(R.dimen.smallest_margin);
        referralItem.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));
        referralItem.setClickListener(this::onReferralClicked);

        container.addView(referralItem);

        // The bottom margin is applied only when the promo flag is off. Layout params are read
        // after addView because the container assigns them there.
        if (!PaymentManager.getInstance().isPromoActiveFlag()) {
            LinearLayout.LayoutParams referralItemParams = (LinearLayout.LayoutParams) referralItem.getLayoutParams();

            if (referralItemParams != null) {
                referralItemParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                referralItem.setLayoutParams(referralItemParams);
                requestLayout();
            }
        }
    }

    private String getCashLessComment() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            // Builds up to two lines: the available balance, when a balance text exists and the
            // client has a cashless balance, and the minimum limit, when the client has one. In
            // money mode, amounts are formatted from PaymentManager values instead of the text.
            StringBuilder commentBuilder = new StringBuilder();
            PaymentManager paymentManager = PaymentManager.getInstance();
            String amountText = paymentManager.getBalanceText();

            if (!TextUtils.isEmpty(amountText) && clientInfo.hasCashlessBalance()) {
                String available = OrderManager.getInstance().isDisplayAsMoney()
                        ? getContext().getString(R.string.activity_balance_cashless_available,
                        paymentManager.formatAmount(paymentManager.getBalance()))
                        : getContext().getString(R.string.activity_balance_cashless_available,
                        amountText);

                commentBuilder.append(available);
            }

            if (clientInfo.hasMinLimit()) {
                // amountText is reused here for the client's own minimum limit in currency format.
                // The money-mode branch below takes the limit from PaymentManager instead.
                amountText = String.format(paymentManager.getCurrencyFormat(), clientInfo.getMinLimit());

                if (!TextUtils.isEmpty(amountText)) {
                    // The newline goes in whenever a min-limit line follows, including when the
                    // available line was skipped.
                    commentBuilder.append("\n");

                    String minLimitText = OrderManager.getInstance().isDisplayAsMoney()
                            ? getContext().getString(R.string.activity_balance_cashless_min_limit,
                            PaymentManager.getInstance().formatAmount(PaymentManager.getInstance().getMinLimit()))
                            : getContext().getString(R.string.activity_balance_cashless_min_limit, amountText);

                    commentBuilder.append(minLimitText);
                }
            }

            return commentBuilder.toString();
        }

        // An empty result makes both balance rows clear their comment.
        return "";
    }

    private void refreshPaymentStates() {
        // Restyles the balance, cash, QR and GP rows from the current selection. Card rows are
        // restyled separately by updateCardItems.
        updateCashlessItems();
        updateCashItem();
        updateQrItem();
        updateGooglePayState();
    }

    private void addCashlessItem() {
        // Always built and added. updateCashlessItems later decides whether it is visible. The
        // add-funds listener captures the client resolved at build time, so a later client change
        // needs a refresh.
        cashlessItem = new CashlessItemView(getContext());

        ClientInfoHolder clientInfoHolder = ClientInfoHolder.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();

        cashlessItem.setTitle(R.string.activity_balance_item_client_type_entity);

        if (clientInfoHolder.isClientSelected() && clientInfo != null) {
            cashlessItem.setSubTitle(clientInfo.getName());
        }

        cashlessItem.setAddFundsClickListener(view -> onAddFundsClicked(clientInfo, view));
        cashlessItem.setClickListener(this::onCashlessClicked);

        container.addView(cashlessItem);

        String comment = getCashLessComment();

        // The comment shows only when it is non-empty and the client's funds are visible.
        // Otherwise it is cleared.
        if (!comment.isEmpty() && clientInfo != null && clientInfo.isFundsVisible()) {
            cashlessItem.setComment(comment);
        } else {
            cashlessItem.setComment(null);
        }
    }

    private void addIndividualItem() {
        individualItem = new CashlessItemView(getContext());

        ClientInfoHolder clientInfoHolder = ClientInfoHolder.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfoHolder.isClientSelected() && clientInfo != null) {
            // Individual-only and family clients get the family title, and other clients the
            // individual title. Without a selected client, neither title nor subtitle is set.
            int title = clientInfo.isIndividualOnly() || clientInfo.isFamily()
                    ? R.string.nav_item_favorites_family_msg
                    : R.string.activity_balance_item_client_type_individual;

            individualItem.setTitle(title);
            individualItem.setSubTitle(clientInfo.getName());
        }

        individualItem.setClickListener(this::onIndividualClicked);
        individualItem.setAddFundsClickListener(view -> onIndividualAddFundsClicked(clientInfo, view));
        container.addView(individualItem);

        String comment = getCashLessComment();

        if (!comment.isEmpty() && clientInfo != null && clientInfo.isFundsVisible()) {
            individualItem.setComment(comment);
        } else {
            individualItem.setComment(null);
        }

        // On the finish-order screen the amounts are filled at once. updateLoadingIndicators does
        // not run spinners on that screen, so nothing else would fill them.
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            updateIndividualAmount();
            updateCashlessAmount();
        }
    }

    private void addCashItem() {
        // A resolved family client never gets a cash row. A missing client counts as non-family
        // here.
        if (isFamilyClient(false)) {
            cashItem = null;
            return;
        }

        if (isCashAvailable()) {
            cashItem = new PaymentOptionView(getContext());
            cashItem.setTitle(R.string.statistics_cash_text);
            cashItem.setClickListener(this::onCashClicked);
            container.addView(cashItem);
            cashItem.setRemoveCardImageVisibility(false);
        }
    }

    private void addQrItem() {
        // QR depends only on the PaymentManager flag, not on the client.
        if (!PaymentManager.getInstance().isQrAvailable()) {
            qrItem = null;
            return;
        }

        qrItem = new PaymentOptionView(getContext());
        qrItem.setTitle(R.string.select_payment_options_qr);
        qrItem.setClickListener(this::onQrClicked);
        container.addView(qrItem);
        qrItem.setRemoveCardImageVisibility(false);
    }

    private void updateCardItem(PaymentCard card, PaymentOptionView cardView) {
        boolean available = isPaymentTypeAvailable(PaymentType.CARD, card.getCardId());

        Drawable cardItemIcon;
        int cardIcon;

        // Visa and Mastercard use their own drawables, untinted when selected. Every other card
        // uses the generic card icon through getActiveDrawable. Unselected cards get the tinted
        // version of whichever icon applies.
        if (card.isVisa()) {
            cardIcon = R.drawable.ic_visa;
            cardItemIcon = available ? getResources().getDrawable(cardIcon)
                    : BitmapUtils.getTintedDrawable(cardIcon, R.color.icon_disabled_color);
        } else if (card.isMastercard()) {
            cardIcon = R.drawable.ic_mastercard;
            cardItemIcon = available ? getResources().getDrawable(cardIcon)
                    : BitmapUtils.getTintedDrawable(cardIcon, R.color.icon_disabled_color);
        } else {
            cardIcon = R.drawable.ic_bank_card;
            cardItemIcon = available ? BitmapUtils.getActiveDrawable(R.drawable.ic_bank_card)
                    : BitmapUtils.getTintedDrawable(cardIcon, R.color.icon_disabled_color);
        }

        cardView.setIcon(cardItemIcon, false, false);

        cardView.setActiveTitle(available);
        cardView.setCheckIcon(available
                ? BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

        cardView.setAlpha(available ? 1.0f : 0.35f);
    }

    private long getTimeOut() {
        // Delay before the card load starts: 2000 ms when the host is a FinishOrderActivity, 1000
        // ms otherwise.
        return getContext() instanceof FinishOrderActivity ? 2000L : 1000L;
    }

    private void updateCashlessItems() {
        // Business clients see only the cashless row, and only when QR is enabled. Entity clients
        // see only the individual row, when isCashlessIndividualClient allows it. Anyone else sees
        // neither. Both rows share the CASHLESS selection state. Both are built on every refresh,
        // so they are used here without null checks.
        if (isBusinessClient()) {
            individualItem.setVisibility(GONE);
            individualItem.setClickable(false);

            boolean qrEnabled = PaymentManager.getInstance().isQrEnabled();
            boolean available = isPaymentTypeAvailable(PaymentType.CASHLESS, null);

            cashlessItem.setVisibility(qrEnabled ? VISIBLE : GONE);

            cashlessItem.setIcon(available
                    ? BitmapUtils.getActiveDrawable(R.drawable.ic_acc_business_large)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.icon_disabled_color));

            cashlessItem.setActiveTitle(available);
            cashlessItem.setCheckIcon(available
                    ? BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            cashlessItem.setAlpha(available ? 1.0f : 0.35f);
        } else if (isEntityClient()) {
            cashlessItem.setVisibility(GONE);
            cashlessItem.setClickable(false);

            boolean individual = isCashlessIndividualClient(getSelectedClientInfo());
            boolean available = isPaymentTypeAvailable(PaymentType.CASHLESS, null);

            individualItem.setVisibility(individual ? VISIBLE : GONE);

            individualItem.setIcon(available
                    ? BitmapUtils.getActiveDrawable(R.drawable.ic_individual)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.icon_disabled_color));

            individualItem.setActiveTitle(available);
            individualItem.setCheckIcon(available
                    ? BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            individualItem.setAlpha(available ? 1.0f : 0.35f);
        } else {
            individualItem.setVisibility(GONE);
            cashlessItem.setVisibility(GONE);
        }
    }

    private void updateCashlessAmount() {
        if (cashlessItem == null) {
            return;
        }

        ClientInfo clientInfo = getSelectedClientInfo();

        // Only business clients get an amount here; others keep whatever the row had. With funds
        // hidden, the amount is cleared.
        if (clientInfo != null && clientInfo.isBusiness()) {
            if (clientInfo.isFundsVisible()) {
                String amount;

                // Money mode shows formatAmount directly. Otherwise formatPrice is wrapped in the
                // funds-title format string.
                if (OrderManager.getInstance().isDisplayAsMoney()) {
                    amount = PaymentManager.getInstance().formatAmount(clientInfo.getBalance());
                    cashlessItem.setAmount(amount);
                } else {
                    amount = PaymentManager.getInstance().formatPrice(clientInfo.getBalance());
                    String formatter = getResources().getString(R.string.funds_filling_screen_amount_title);
                    cashlessItem.setAmount(String.format(formatter, amount));
                }
            } else {
                cashlessItem.setAmount(null);
            }
        }
    }

    private void updateIndividualAmount() {
        if (individualItem == null) {
            return;
        }

        ClientInfo clientInfo = getSelectedClientInfo();

        // Mirrors updateCashlessAmount, but for entity clients and the individual row.
        if (clientInfo != null && clientInfo.isEntity()) {
            if (clientInfo.isFundsVisible()) {
                String amount;

                if (OrderManager.getInstance().isDisplayAsMoney()) {
                    amount = PaymentManager.getInstance().formatAmount(clientInfo.getBalance());
                    individualItem.setAmount(amount);
                } else {
                    amount = PaymentManager.getInstance().formatPrice(clientInfo.getBalance());
                    String formatter = getResources().getString(R.string.funds_filling_screen_amount_title);
                    individualItem.setAmount(String.format(formatter, amount));
                }
            } else {
                individualItem.setAmount(null);
            }
        }
    }

    private void updateCashlessAmountProgress() {
        // Spinner and amount change only on a visible cashless row. A hidden one keeps its state.
        if (cashlessItem != null && cashlessItem.getVisibility() == VISIBLE) {
            cashlessItem.setProgress(false);
            updateCashlessAmount();
        }

        if (individualItem != null) {
            // Marks user data as loaded whenever the individual row exists, visible or not. Later
            // refreshes then skip the spinners until the next attach.
            userDataLoaded = true;

            if (individualItem.getVisibility() == VISIBLE) {
                individualItem.setProgress(false);
                updateIndividualAmount();
            }
        }
    }

    private void updateLoadingIndicators() {
        ClientInfo clientInfo = getSelectedClientInfo();

        // Spinners appear only before user data loads, only for clients with visible funds, only
        // on MAIN_SCREEN or ORDER_EDIT, and only on rows that updateCashlessItems left visible.
        if (!userDataLoaded && clientInfo != null && clientInfo.isFundsVisible()
                && (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT)) {
            if (cashlessItem != null && cashlessItem.getVisibility() == VISIBLE) {
                cashlessItem.setProgress(true);
            }

            if (individualItem != null && individualItem.getVisibility() == VISIBLE) {
                individualItem.setProgress(true);
            }
        }
    }

    private ClientInfo getSelectedClientInfo() {
        // On the finish-order and order-edit screens, the active order's client id is matched
        // against the holder's clients. A missing order, an id of zero or less, or no match falls
        // back to the holder's current client. Example: order client id 7 with no client 7 in the
        // list → current client.
        if (viewState == ViewState.FINISH_ORDER_SCREEN || viewState == ViewState.ORDER_EDIT) {
            ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();

            if (activeOrder != null) {
                int clientId = activeOrder.getClientId();

                if (clientId > 0) {
                    List<ClientInfo> availableClients = ClientInfoHolder.getInstance().getClients();

                    if (availableClients != null && !availableClients.isEmpty()) {
                        for (ClientInfo client : availableClients) {
                            if (client != null && client.getId() == clientId) {
                                return client;
                            }
                        }
                    }
                }
            }
        }

        return ClientInfoHolder.getInstance().getClient();
    }

    private void setUseCard(@Nullable String cardId) {
        // Always writes to the global options. Only on the finish-order screen does it also switch
        // the options to card mode and notify the listener.
        PaymentManager.getInstance().getOptions().selectCard(cardId);
        applyPaymentSelection();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getOptions().setCardMode();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    private void onCardAdded(boolean added) {
        // A false emission skips the message, the analytics event and the auto-selection, but
        // refresh still rebuilds the list.
        if (added) {
            showMessage(R.string.activity_add_card_success);
            setAddCardState(true);
            AnalyticsManager.getInstance().logEvent("on_card_add", new Bundle());
            AnalyticsManager.getInstance().flushEvents();
            // Selects the first card from getCards, which after an add is taken to be the new card
            // only if PaymentManager lists it first.
            selectFirstCardAfterAdd();
        }

        refresh();
    }

    public static boolean isCashlessIndividualClient(ClientInfo clientInfo) {
        if (clientInfo != null) {
            // A family client needs both member visibility and cashless permission. Any other
            // client needs only cashless permission. Null gives false.
            return clientInfo.isFamily() ? clientInfo.isFamilyMemberVisible() && clientInfo.isCashlessAllowed()
                    : clientInfo.isCashlessAllowed();
        }
        return false;
    }

    private void ensureProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            // Cancelable, so the user can close it. The dismiss listener runs on every dismissal,
            // not just on cancel, so any dismissal disposes loadingSubscription.
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(this::onProgressDismissed);
        }
    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void selectFirstCardAfterAdd() {
        List<PaymentCard> cards = getCards();

        if (cards != null && !cards.isEmpty()) {
            PaymentCard firstCard = cards.get(0);

            // This check uses the holder's current client, not the order's client that getCards
            // resolved.
            ClientInfo currentClient = ClientInfoHolder.getInstance().getClient();

            if (firstCard != null && currentClient != null) {
                // In ORDER_EDIT the card goes into the snapshot, and nothing is selected if no
                // snapshot is set. Otherwise it goes into the global options.
                // applyPaymentSelection still runs in both cases.
                if (viewState == ViewState.ORDER_EDIT) {
                    if (orderPaymentOptions != null) {
                        orderPaymentOptions.selectCard(firstCard.getCardId());
                    }
                } else {
                    PaymentManager.getInstance().getOptions().selectCard(firstCard.getCardId());
                }

                applyPaymentSelection();
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onProgressDismissed(DialogInterface dialogInterface) {
        dismissProgressDialog();
        disposeLoading();
    }

    private void addScrollListener() {
        // Uses the view tree observer, so scroll changes anywhere in the window re-run
        // updateScrollButtons.
        scroller.getViewTreeObserver().addOnScrollChangedListener(this::updateScrollButtons);
    }

    private void updateScrollButtons() {
        // canScrollVertically(1) checks downward and canScrollVertically(-1) upward.
        boolean canDown = scroller.canScrollVertically(1);
        boolean canUp = scroller.canScrollVertically(-1);

        if (listener != null && active) {
            // canDown passes through unless neither direction scrolls, in which case it is sent as
            // true. Example: (false, false) → (true, false); (false, true) → (false, true); (true,
            // false) → (true, false).
            listener.onScrollStateChanged(canDown || canUp ? canDown : true, canUp);
        }
    }

    private void scheduleScrollToBottom() {
        if (scroller != null) {
            // Runs 500 ms later on the UI thread, after the current call has returned and the
            // added rows are in the container.
            scroller.postDelayed(this::scrollToBottom, 500L);
        }
    }

    private void notifyParentLayoutChanged() {
        // Looks two parents up. Only a MainMenuContainer there is told to refresh its layout.
        ViewParent parent = getParent().getParent();

        if (parent instanceof MainMenuContainer) {
            ((MainMenuContainer) parent).refreshLayout();
        }
    }

    private void showMessage(int resId) {
        Context context = getContext();

        // Messages go through the host activity's error display. A context that is not a
        // BaseActivity shows nothing.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showErrorMessage(resId);
        }
    }

    private void selectCashForOrderEdit() {
        // Snapshot selectors write only to orderPaymentOptions and then apply. Rows restyle from
        // the snapshot because isPaymentTypeAvailable checks it first. The listener is notified on
        // every selection, not only on the finish-order screen.
        if (isOrderEditWithPaymentOptions()) {
            orderPaymentOptions.selectCash();
            applyPaymentSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    private boolean isOrderEditWithPaymentOptions() {
        // Both conditions are needed. In ORDER_EDIT without a snapshot, selection and availability
        // fall back to the global options.
        return orderPaymentOptions != null && viewState == ViewState.ORDER_EDIT;
    }

    private void selectCash() {
        // Global selectors write to the PaymentManager options and apply. On the finish-order
        // screen they also set a mode before notifying the listener: cash mode for cash and QR,
        // card mode for cards and GP, cashless mode for cashless.
        PaymentManager.getInstance().getOptions().selectCash();
        applyPaymentSelection();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getOptions().setCashMode();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    private void setUseCardForOrderEdit(@Nullable String cardId) {
        if (isOrderEditWithPaymentOptions()) {
            orderPaymentOptions.selectCard(cardId);
            applyPaymentSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    private void selectCashlessForOrderEdit() {
        if (isOrderEditWithPaymentOptions()) {
            orderPaymentOptions.selectCashless();
            applyPaymentSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    private void selectCashlessPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();

        paymentOptions.selectCashless();

        applyPaymentSelection();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            paymentOptions.setCashlessMode();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    private void selectGooglePay() {
        // Unauthorized users only see a message, and the selection is left as it was.
        if (!AuthManager.getInstance().isAuthorized()) {
            showMessage(R.string.auth_required);
        } else {
            PaymentManager.getInstance().getOptions().selectGpay();

            AnalyticsManager.getInstance().logEvent("on_gpay_select", new Bundle());
            // The GP choice is logged and sent right away, before the selection is applied.
            AnalyticsManager.getInstance().sendEvents();

            applyPaymentSelection();

            if (viewState == ViewState.FINISH_ORDER_SCREEN) {
                PaymentManager.getInstance().getOptions().setCardMode();

                if (listener != null) {
                    listener.onPaymentTypeSelected(PaymentType.GP);
                }
            }
        }
    }

    private void selectQr() {
        PaymentManager.getInstance().getOptions().selectQr();
        applyPaymentSelection();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getOptions().setCashMode();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    private void selectQrForOrderEdit() {
        if (isOrderEditWithPaymentOptions()) {
            orderPaymentOptions.selectQr();
            applyPaymentSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    private void applyPaymentSelection() {
        // Sums are recalculated on the global options unless split payment is on or the view is in
        // ORDER_EDIT. After that come, in order: onFinishOrderSelectionChanged on the finish-order
        // screen, row restyling, onPaymentStateApplied, and the analytics event on the
        // finish-order screen.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();

        if (!paymentOptions.isSplitPayment() && viewState != ViewState.ORDER_EDIT) {
            paymentOptions.recalculateSums();
        }

        if (viewState == ViewState.FINISH_ORDER_SCREEN && listener != null) {
            listener.onFinishOrderSelectionChanged();
        }

        refreshPaymentStates();
        updateCardItems();

        if (listener != null) {
            listener.onPaymentStateApplied();
        }

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            sendPaymentOptionChangedEvent();
        }
    }

    private void sendPaymentOptionChangedEvent() {
        AnalyticsManager.getInstance().logEvent("on_payment_option_change", new Bundle());
    }

    private boolean isWithinOrderLimit() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order == null) {
            return true; // считаем, что доступно, если заказа нет
        }
        return order.isAvailableForPayment();
    }

    private void loadPaymentOptions() {
        // Only the main screen loads cards on attach.
        if (viewState != ViewState.MAIN_SCREEN) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // Loads only when cards are not yet flagged as present, card payment is enabled and the
        // user is authorized.
        if (!paymentManager.hasCardsFlag()
                && paymentManager.isCardPaymentEnabled()
                && AuthManager.getInstance().isAuthorized()) {

            // Decides only whether the progress dialog shows. The load starts either way.
            if (isWithinOrderLimit()) {
                showProgressDialog();
            }

            // Waits getTimeOut milliseconds, loads cards, sets the has-cards flag, then loads all
            // group cards. This work runs on io. Completion or error lands on the main thread,
            // where the dialog is dismissed and the list refreshed.
            loadingSubscription = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                    .andThen(paymentManager.loadCards(false))
                    .flatMapCompletable(payments -> extractPaymentOptions(paymentManager, payments))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onPaymentOptionsLoaded,
                            this::onPaymentOptionsError
                    );

            subscriptions.add(loadingSubscription);
        }
    }

    private static CompletableSource extractPaymentOptions(@NonNull PaymentManager paymentManager, @NonNull List payments) throws Exception {
        paymentManager.setHasCards(!payments.isEmpty());  // the flag the Google Pay row and this load go by
        // ignoreElements turns the group-card stream into a completion signal, so only the side
        // effects of loading matter to the chain.
        return paymentManager.loadAllGroupCards(true).ignoreElements();
    }

    private void refreshCards() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // An add in progress (isLoading) or a delete in progress (isProcessing) shows the
        // placeholder and resubscribes to the matching subject. Card rows are built only when
        // neither is running.
        if (paymentManager.isCardPaymentEnabled() && !paymentManager.isPaymentSystemDisabled()) {
            if (paymentManager.isLoading()) {
                updateCardsLoadingItem();
                getAddingCardUpdates();
            } else if (paymentManager.isProcessing()) {
                updateCardsLoadingItem();
                getDeletingCardUpdates();
            } else {
                rebuildCardItems();
            }
        }
    }

    private void rebuildCardItems() {
        // Guard against nested rebuilds while rows are being added.
        if (cardsLoading) {
            return;
        }

        cardsLoading = true;

        // cards is refreshed before the rows are cleared and re-added, so cards and cardItems stay
        // index-aligned.
        cards = getCards();

        clearCardViews();

        for (PaymentCard card : cards) {
            addCardItem(card);
        }

        updateCardItems();
        cardsLoading = false;
    }

    private void clearCardViews() {
        // Removes the placeholder and every card row, then empties cardItems. The add-card row and
        // the other rows stay.
        container.removeView(updatingCardsItem);

        for (View cardItem : cardItems) {
            container.removeView(cardItem);
        }

        cardItems.clear();
    }

    private void updateCardsLoadingItem() {
        // The placeholder is appended at the container's end. From refresh this puts it before the
        // add-card row, which is added later; called afterwards, it lands after that row.
        clearCardViews();

        updatingCardsItem = new PaymentOptionView(getContext());
        updatingCardsItem.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color),
                false, false);

        updatingCardsItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardsItem.setActiveTitle(false);
        updatingCardsItem.setCardProgress(true);

        updatingCardsItem.setRemoveCardImageVisibility(false);
        container.addView(updatingCardsItem);
    }

    private void addAddCardItem() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // The add-card row is built only when the card section is visible for the resolved client.
        // Otherwise addCardItem keeps its earlier reference.
        if (isCardsSectionVisible()) {
            addCardItem = new PaymentOptionView(getContext());
            setAddCardState(true);
            addCardItem.setClickListener(view -> onAddCardClicked(paymentManager, view));
            addCardItem.setRemoveCardImageVisibility(false);
            // Shown and enabled as soon as it is built. setAddCardState(true) above gives it its
            // title and active icons.
            addCardItem.show();
            container.addView(addCardItem);
        }
    }

    private void onAddCardClicked(PaymentManager paymentManager, View v) {
        int paymentCardLimit = paymentManager.getCardLimit();

        // A limit of 0 means no limit. The count comes from the global card list, not the family
        // list that getCards returns. Example: limit 3 with 3 global cards → limit message.
        if (paymentCardLimit != 0 && paymentManager.getCards().size() >= paymentCardLimit) {
            showMessage(R.string.activity_add_card_limit);
        } else {
            // The row stays disabled until a result event, an agreement reset or an error
            // re-enables it.
            setAddCardState(false);
            onAddCardRequested();
        }
    }

    private void onAddCardRequested() {
        if (!AuthManager.getInstance().isAuthorized()) {
            showMessage(R.string.auth_required);
            // An unauthorized click re-enables the row at once, since no binding starts.
            setAddCardState(true);
        } else {
            startCardBinding();
        }
    }

    private void startCardBinding() {
        CardForGate cardForGate = new CardForGate("", "", "", "");

        // Requests a card token on io and hands the result to the agreement step on the main
        // thread. The disposable is cleared on detach.
        Disposable disposable = PaymentManager.getInstance().getCardToken(cardForGate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardAgreementResult, this::onCardAgreementError);

        subscriptions.add(disposable);
    }

    private void onCardAgreementResult(@NonNull PaymentCardItem result) throws Exception {
        // The agreement dialog opens only when agreement is required and the result is a
        // CardForGate or a PaymentCard. A CardForGate without required agreement cancels through
        // the listener. Any other result without it, or of another type, is ignored.
        if (result instanceof CardForGate) {
            if (!PaymentManager.getInstance().isCardAgreementRequired()) {
                if (listener != null) {
                    listener.onCancelled();
                }
                return;
            }
        } else if (!(result instanceof PaymentCard) || !PaymentManager.getInstance().isCardAgreementRequired()) {
            return;
        }

        showCardAgreementDialog();
    }

    private void showCardAgreementDialog() {
        CardAgreementDialog dialog = new CardAgreementDialog();
        // Not cancelable, so it closes only through its own buttons and listener callbacks. The
        // cast requires the host context to be a FragmentActivity.
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        dialog.showSafely(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    private void onCardAgreementError(Throwable throwable) throws Exception {
        // Even on error, the dialog opens when agreement is required. Otherwise the host is told
        // the flow was cancelled. The error is logged in both cases.
        if (PaymentManager.getInstance().isCardAgreementRequired()) {
            showCardAgreementDialog();
        } else {
            if (listener != null) {
                listener.onCancelled();
            }
        }

        reportError(throwable);
    }

    private void addGooglePayItem() {
        // Passing true treats a missing client as family, so GP stays hidden until a client
        // resolves.
        if (isFamilyClient(true)) {
            googlePayItem = null;
            return;
        }

        // Order-edit mode with a snapshot never shows GP.
        if (isOrderEditWithPaymentOptions()) {
            return;
        }

        if (isGooglePayAvailable()) {
            googlePayItem = new PaymentOptionView(getContext());
            googlePayItem.setTitle("Google Pay");
            googlePayItem.setRemoveCardImageVisibility(false);
            googlePayItem.setClickListener(this::onGooglePayClicked);
            container.addView(googlePayItem);

            boolean isGooglePayPayment = PaymentManager.getInstance().getOptions().isGPayPayment();
            // Only the title reflects the selection here. refresh later calls
            // updateGooglePayState, which sets the icons, radio and alpha.
            googlePayItem.setActiveTitle(isGooglePayPayment);
        }
    }

    private void onGooglePayClicked(View view) {
        selectPaymentType(PaymentType.GP, null);
    }

    private void onBonusClicked() {
        if (listener != null) {
            listener.onBonusOpened();

            // The event is logged only when a listener received the click.
            AnalyticsManager.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    private void onReferralClicked() {
        if (listener != null) {
            listener.onCodesOpened();

            AnalyticsManager.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    /**
     * Uses the same client resolution as the rows, so the answer depends on viewState.
     */
    public boolean isBusinessClient() {
        ClientInfo client = getSelectedClientInfo();
        return client != null && client.isBusiness();
    }

    public boolean isEntityClient() {
        ClientInfo client = getSelectedClientInfo();
        return client != null && client.isEntity();
    }

    private boolean isPaymentTypeAvailable(@Nullable PaymentType paymentType, @Nullable String itemId) {
        if (paymentType != null) {
            // Returns the options' own flag for the type, and that flag drives each row's active
            // styling. The flags come from the snapshot in order-edit mode and from the global
            // options otherwise. For CARD, itemId names the card. CASHLESS also counts
            // isCashlessNCash. A null type, null global options, or GP in order-edit mode gives
            // false.
            if (isOrderEditWithPaymentOptions()) {
                switch (paymentType) {
                    case CASH:
                        return orderPaymentOptions.isCashPayment();
                    case CARD:
                        return orderPaymentOptions.isCardSelected(itemId);
                    case QR:
                        return orderPaymentOptions.isQrPayment();
                    case CASHLESS:
                        return orderPaymentOptions.isCashlessPayment() || orderPaymentOptions.isCashlessNCash();
                }
            } else {
                PaymentOptions options = PaymentManager.getInstance().getOptions();

                if (options != null) {
                    switch (paymentType) {
                        case CASH:
                            return options.isCashPayment();
                        case CARD:
                            return options.isCardSelected(itemId);
                        case QR:
                            return options.isQrPayment();
                        case GP:
                            return options.isGPayPayment();
                        case CASHLESS:
                            return options.isCashlessPayment() || options.isCashlessNCash();
                    }
                }
            }
        }

        return false;
    }

    private void selectPaymentType(@Nullable PaymentType paymentType, @Nullable String itemId) {
        if (paymentType == null) {
            return;
        }

        // Single entry point for row clicks. Order-edit mode routes to the snapshot selectors,
        // which have no GP case. Every other state routes to the global selectors.
        if (isOrderEditWithPaymentOptions()) {
            switch (paymentType) {
                case CASH:
                    selectCashForOrderEdit();
                    break;
                case CARD:
                    setUseCardForOrderEdit(itemId);
                    break;
                case CASHLESS:
                    selectCashlessForOrderEdit();
                    break;
                case QR:
                    selectQrForOrderEdit();
                    break;
            }
        } else {
            switch (paymentType) {
                case CASH:
                    selectCash();
                    break;
                case CARD:
                    setUseCard(itemId);
                    break;
                case CASHLESS:
                    selectCashlessPayment();
                    break;
                case QR:
                    selectQr();
                    break;
                case GP:
                    selectGooglePay();
                    break;
            }
        }
    }

    private void setAddCardState(boolean allowed) {
        if (addCardItem != null) {
            // The title is set on every call. Enabled means active icons and clicks accepted.
            // Disabled means tinted icons and clicks ignored, used while a card binding is
            // underway.
            addCardItem.setTitle(R.string.select_payment_options_add_card);

            if (allowed) {
                addCardItem.setIcon(BitmapUtils.getActiveDrawable(R.drawable.ic_add_card), false, false);
                addCardItem.setActiveTitle(true);
                addCardItem.setCheckIcon(BitmapUtils.getCheckIcon(R.drawable.ic_add_bank_card));
                addCardItem.setClickable(true);
            } else {
                addCardItem.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false);
                addCardItem.setActiveTitle(false);
                addCardItem.setCheckIcon(BitmapUtils.getTintedButtonDrawable(R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color));
                addCardItem.setClickable(false);
            }
        }
    }

    private CardAgreementDialog.Listener getCardAgreementDialogListener() {
        // onReset re-enables the add-card row, onErrorRes shows the message through the host
        // activity, and onCancelled is forwarded to the host listener.
        return new CardAgreementDialog.Listener() {
            @Override
            public void onErrorRes(int errorRes) {
                showMessage(errorRes);
            }

            @Override
            public void onReset() {
                setAddCardState(true);
            }

            @Override
            public void onCancelled() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        };
    }

    private void getAddingCardUpdates() {
        Observable<Boolean> loadingStream = PaymentManager.getInstance().getLoadingSubject();

        // Subscribes only while attached. Each call adds another subscription to subscriptions,
        // and every emission runs onCardAdded.
        if (isAttachedToWindow() && loadingStream != null) {
            Disposable disposable = loadingStream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(added -> onCardAdded((boolean) added), this::onAddCardError);

            subscriptions.add(disposable);
        }
    }

    private void onAddCardAvailable(Boolean addCardAvailable) throws Exception {
        setAddCardState(true);
    }

    private void onAddCardError(Throwable throwable) {
        // Rows are rebuilt first, replacing the placeholder with the current cards, before the
        // error message shows.
        rebuildCardItems();
        showMessage(R.string.activity_add_card_error);
        CrashLogger.getInstance().logError(throwable);
        setAddCardState(true);
    }

    private void disposeLoading() {
        // The reference is cleared only when it is still live. After the load has finished, it is
        // left as is.
        if (loadingSubscription != null && !loadingSubscription.isDisposed()) {
            loadingSubscription.dispose();
            loadingSubscription = null;
        }
    }

    private void onPaymentOptionsLoaded() throws Exception {
        // Dismissing fires onProgressDismissed as well. refresh then builds rows from the loaded
        // cards and the has-cards flag.
        dismissProgressDialog();
        refresh();
    }

    private void onPaymentOptionsError(Throwable throwable) throws Exception {
        dismissProgressDialog();
        CrashLogger.getInstance().logError(throwable);
        refresh();

        // After a failed load, the freshly built add-card row is hidden until a later refresh
        // builds a new one.
        if (addCardItem != null && addCardItem.getVisibility() == VISIBLE) {
            addCardItem.setVisibility(GONE);
        }
    }

    private void onCashlessClicked(View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void onIndividualClicked(View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void onIndividualAddFundsClicked(ClientInfo clientInfo, View view) {
        // This handler also requires canAddFunds, which the cashless row's handler does not check.
        if (listener != null && clientInfo != null && clientInfo.canAddFunds()) {
            listener.onFundsRequested();
        }
    }

    private void onAddFundsClicked(ClientInfo clientInfo, View view) {
        if (listener != null && clientInfo != null) {
            // If the cashless row's add-funds area is already open, onFundsShown fires instead of
            // a new funds request.
            if (cashlessItem.isAddFundsOpen()) {
                listener.onFundsShown();
                return;
            }

            listener.onFundsRequested();
        }
    }

    private void onCashClicked(View view) {
        selectPaymentType(PaymentType.CASH, null);
    }

    private void onQrClicked(View view) {
        selectPaymentType(PaymentType.QR, null);
    }

    private void onCardClicked(@NonNull PaymentCard card, View view) {
        selectPaymentType(PaymentType.CARD, card.getCardId());
    }

    private void onRemoveCardClicked(PaymentCard card, View view) {
        // The card is held until the dialog calls onCardDeleteConfirmed. The cast requires a
        // FragmentActivity host.
        cardToDelete = card;
        CardDeleteDialog cardDeleteDialog = new CardDeleteDialog();
        cardDeleteDialog.setListener(this);
        cardDeleteDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    private void getDeletingCardUpdates() {
        Disposable disposable = PaymentManager.getInstance().getProcessSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardDeleteResult, this::onCardDeleteError);

        subscriptions.add(disposable);
    }

    private void onCardDeleteResult(Boolean isSuccess) throws Exception {
        // Runs the success path for every emission, whatever its Boolean value.
        onCardDeleteSuccess();
    }

    private void onCardDeleteSuccess() {
        rebuildCardItems();
        // The fallback chain picks a new choice, such as cash or the first card, whatever was
        // selected before. applyPaymentSelection then restyles the rebuilt rows.
        applySelectedPaymentOption();
        applyPaymentSelection();
        showMessage(R.string.activity_delete_card_success);
    }

    private void onCardDeleteError(Throwable throwable) {
        // Rows are rebuilt from PaymentManager's current list, so they show whatever cards it
        // still holds.
        rebuildCardItems();
        showMessage(R.string.activity_delete_card_error);
        CrashLogger.getInstance().logError(throwable);
    }

    private void configureOverScroll() {
        // Over-scroll effects are on for SDK levels above 30 and off for 30 and below.
        if (Build.VERSION.SDK_INT > 30) {
            scroller.setOverScrollMode(OVER_SCROLL_ALWAYS);
        } else {
            scroller.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }
    // endregion
}
