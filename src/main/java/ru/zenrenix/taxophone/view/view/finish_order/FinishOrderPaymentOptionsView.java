package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import states.ViewState;

/**
 * The finish screen's payment: the amount to pay and its parts, the payment methods (the list in
 * its finish-screen state), and the pay button. The list's bonus row opens the bonus panel in its
 * place; its Apply hands the split of the amount to the host. Business clients may request an
 * invoice. In QR mode the client pays by the driver's QR code, so there is no pay button.
 */
public class FinishOrderPaymentOptionsView extends FrameLayout
        implements PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.BonusChangeListener {

    public interface Listener {
        void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType);

        void onPayClick();

        void onFundsFillingClick();

        void onAddCardClick();

        void onBonusPanelOpened();

        void onBonusPanelClosed();

        /** The parts of the amount: cash, account, bonuses and Google Pay. */
        void onDistributionConfirmed(double cash, double cashless, double bonuses, double gpayCash);

        void onInvoiceRequested();

        /** Asked by the invoice form (InvoiceView) through its context, which is the host. */
        void onInvoiceCloseRequested();

        /** The bonus panel has a typed amount: the window resizes while it is open. */
        void useAdjustResize();

        void useAdjustPan();
    }

    private final TextView totalView;
    private final TextView partsView;
    private final View loadingView;
    private final TextView qrHintView;
    private final PaymentOptionsListView optionsList;
    private final MenuBonusView bonusView;
    private final Button invoiceButton;
    private final Button applyBonusButton;
    private final Button payButton;
    private Listener listener;
    private boolean qrMode;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_finish_order_payment_options, this, true);
        totalView = findViewById(R.id.finish_payment_total);
        partsView = findViewById(R.id.finish_payment_parts);
        loadingView = findViewById(R.id.finish_payment_loading);
        qrHintView = findViewById(R.id.finish_payment_qr_hint);
        optionsList = findViewById(R.id.finish_payment_options_list);
        bonusView = findViewById(R.id.finish_payment_bonus);
        invoiceButton = findViewById(R.id.finish_payment_invoice);
        applyBonusButton = findViewById(R.id.finish_payment_bonus_apply);
        payButton = findViewById(R.id.finish_payment_pay);
        optionsList.setViewState(ViewState.FINISH_ORDER_SCREEN);
        optionsList.setListener(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        bonusView.setListener(this);
        invoiceButton.setOnClickListener(v -> listener.onInvoiceRequested());
        applyBonusButton.setOnClickListener(v -> applyBonus());
        payButton.setOnClickListener(v -> listener.onPayClick());
        // This screen pays the order: bonus use chosen in the panel stands (PaymentOptions.isUseBonus).
        PaymentManager.getInstance().setPaymentFlow(true);
    }

    /** The non-zero parts of the amount, as "Bonuses: 50, Card: 150". */
    public static String formatParts(Context context, PaymentOptions options) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        double[] sums = {options.getBonusSumOrTotal(), options.getCardSum(), options.getCashSum(), options.getCashlessSum()};
        int[] names = {R.string.finish_payment_bonus_part, R.string.finish_payment_card_part,
                R.string.finish_payment_cash_part, R.string.finish_payment_cashless_part};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < sums.length; i++) {
            if (sums[i] > 0) {
                parts.add(context.getString(names[i], paymentManager.formatPrice(sums[i])));
            }
        }
        return TextUtils.join(", ", parts);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isBonusPanelShown() {
        return bonusView.getVisibility() == VISIBLE;
    }

    /** Closes the bonus panel without applying it; the host hides its own bar. */
    public void hideBonusPanel() {
        bonusView.scheduleHideKeyboard();
        bonusView.setVisibility(GONE);
        applyBonusButton.setVisibility(GONE);
        optionsList.setVisibility(VISIBLE);
        refreshSummary();
        listener.useAdjustPan();
    }

    public void refreshOptions() {
        optionsList.refresh();
        invoiceButton.setVisibility(optionsList.isBusinessClient() ? VISIBLE : GONE);
    }

    public void refreshSummary() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        totalView.setText(getContext().getString(R.string.finish_payment_total,
                PaymentManager.getInstance().formatPrice(options.getTotalSum())));
        String parts = formatParts(getContext(), options);
        partsView.setText(parts);
        partsView.setVisibility(parts.isEmpty() ? GONE : VISIBLE);
        qrHintView.setVisibility(qrMode ? VISIBLE : GONE);
        payButton.setVisibility(qrMode || isBonusPanelShown() ? GONE : VISIBLE);
    }

    /** While client info reloads: a spinner, and the list's amounts wait. */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        optionsList.resetPaymentAmounts();
    }

    public void onClientsLoaded() {
        loadingView.setVisibility(GONE);
        refreshOptions();
        optionsList.onPaymentStateRefreshed();
        refreshSummary();
    }

    public void onClientsLoadError() {
        loadingView.setVisibility(GONE);
        optionsList.onPaymentStateRefreshed();
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }

    public void setQrMode(boolean qrMode) {
        this.qrMode = qrMode;
        refreshSummary();
    }

    /** Reloads the cards; the list selects the new card once they arrive. */
    public void onCardAdded() {
        optionsList.onCardsRefreshRequested();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshOptions();
        refreshSummary();
    }

    private void showBonusPanel() {
        optionsList.setVisibility(GONE);
        bonusView.setVisibility(VISIBLE);
        applyBonusButton.setVisibility(VISIBLE);
        bonusView.refresh();
        refreshSummary();
        listener.useAdjustResize();
        listener.onBonusPanelOpened();
    }

    /**
     * Bonuses as the panel holds them (at most the total); the rest goes to the chosen method:
     * cash, Google Pay, or else the account (also for a card).
     */
    private void applyBonus() {
        bonusView.applyBonusOnFocusLost();
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        double total = options.getTotalSum();
        double bonuses = Math.min(total, Math.max(0, bonusView.getCurrentBonusValue()));
        double rest = total - bonuses;
        boolean cash = options.isCashPayment();
        boolean gpay = !cash && options.isGPayPayment();
        hideBonusPanel();
        listener.onBonusPanelClosed();
        listener.onDistributionConfirmed(cash ? rest : 0, cash || gpay ? 0 : rest, bonuses, gpay ? rest : 0);
    }

    @Override
    public void onBonusOpened() {
        showBonusPanel();
    }

    @Override
    public void onFundsRequested() {
        listener.onFundsFillingClick();
    }

    @Override
    public void onFundsShown() {
        listener.onFundsFillingClick();
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        listener.onPaymentTypeSelected(type);
    }

    @Override
    public void onFinishOrderSelectionChanged() {
        refreshSummary();
    }

    /** Promo codes are not offered on the finish screen. */
    @Override
    public void onCodesOpened() {
    }

    /** The list's add-card row: with no agreement to accept (else it was declined), the host adds the card. */
    @Override
    public void onCancelled() {
        if (!PaymentManager.getInstance().isCardAgreementRequired()) {
            listener.onAddCardClick();
        }
    }

    @Override
    public void onScrollStateChanged(boolean canDown, boolean canUp) {
    }

    @Override
    public void onPaymentStateApplied() {
    }

    @Override
    public void onBonusChanged() {
        refreshSummary();
    }

    /** Back while typing a bonus amount closes the panel. */
    @Override
    public void onDismissRequest() {
        hideBonusPanel();
        listener.onBonusPanelClosed();
    }
}
