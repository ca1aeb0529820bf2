package ru.zenrenix.taxophone.view.activities.base;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import clients.ClientInfoHolder;
import dialogs.InsufficientFundsDialog;
import dialogs.MessageDialog;
import dialogs.OrderActionHost;
import dialogs.OrderDialogHost;
import dialogs.PreorderDialog;
import dialogs.SheetCallbackHost;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import orders.OrderManager;
import payment.PaymentManager;
import repository.OrderRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderEditInfo;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import states.OrderSearchType;
import tracking.LocationTracker;

/**
 * Base of the order screens: the order-flow dialogs, the order requests they share, and the
 * connectivity hooks (BasePaymentActivity's network watch, while the screen is resumed).
 */
public abstract class BaseOrderActivity extends MenuActivity {
    /** How long a route change may wait for the driver's answer. */
    private static final long EDIT_WAIT_MS = 60000;

    private final CompositeDisposable requests = new CompositeDisposable();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InsufficientFundsDialog fundsDialog;

    /** The answers to the funds dialog that showDebtDialog shows. */
    protected abstract InsufficientFundsDialog.Listener createFundsDialogListener();

    /** Cancels the order with the reason (after payPenalty has paid the debt). */
    protected abstract void cancelOrder(OrderSearchType reason);

    @Override
    protected void onResume() {
        super.onResume();
        registerNetworkCallback();
    }

    @Override
    protected void onPause() {
        unregisterNetworkCallback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        requests.dispose();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onOnline() {
        onInternetRestored();
    }

    @Override
    protected void onOffline() {
        onInternetLost();
    }

    protected void onInternetLost() {
    }

    protected void onInternetRestored() {
    }

    protected void showOfflineMessage() {
        showOfflineState();
    }

    protected void hideOfflineMessage() {
        hideOfflineState();
    }

    /** The screen's state is to be brought up to date; the base holds none of its own. */
    public void onStateRefresh() {
    }

    /** Before another screen opens: the position is no longer followed and the base's requests stop. */
    public void releaseResources() {
        stopTracking();
        requests.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void stopTracking() {
        LocationTracker.getInstance().stopTracking();
    }

    public void stopOrderUpdates() {
        OrderManager.getInstance().stopOrderUpdates();
    }

    /** The order state is followed only while the payment system is on. */
    public boolean isPaymentAvailable() {
        return OrderManager.getInstance().isPaymentAllowed();
    }

    /** Stops waiting for a payment still pending. */
    public void cancelPendingPayment() {
        PaymentManager.getInstance().stopPaymentTimer();
    }

    /** Forgets the client's chosen payment method (the server refused it). */
    public void resetSelectedPayment() {
        PaymentManager.getInstance().clearCurrentClientPayment();
    }

    public void resetPaymentMethod() {
        resetSelectedPayment();
    }

    public void refreshPaymentMethods() {
        PaymentManager.getInstance().refreshOptions();
    }

    public void onPaymentMethodRejected() {
        showErrorMessage(R.string.payment_method_rejected_msg);
    }

    /** A client is known, so its payment can be chosen again. */
    public boolean hasActiveClientInfo() {
        return ClientInfoHolder.getInstance().isClientSelected();
    }

    public boolean canRetryPayment() {
        return hasActiveClientInfo();
    }

    /** What the payment dialog's button does: opens the choice of payment. */
    public Runnable createOrderCallbacks() {
        return () -> PaymentOptionsActivity.start(this);
    }

    public Runnable createPaymentErrorListener() {
        return createOrderCallbacks();
    }

    /**
     * The order needs a payment first (paymentRequired) or another payment choice; with canChoose
     * the button runs onChoose, else it only closes the dialog.
     */
    public void showClientInfoDialog(boolean paymentRequired, boolean canChoose, Runnable onChoose) {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitleRes(R.string.dialog_alert_title);
        dialog.setMessageRes(paymentRequired ? R.string.payment_required_dialog_msg : R.string.payment_choice_dialog_msg);
        dialog.setButtonRes(canChoose ? R.string.payment_choice_dialog_button : R.string.app_ok);
        if (canChoose) {
            dialog.setOnButtonClick(onChoose);
        }
        showOrDeferDialog(dialog, "CLIENT_INFO_DIALOG_TAG");
    }

    public void showPaymentErrorDialog(boolean paymentRequired, boolean canChoose, Runnable onChoose) {
        showClientInfoDialog(paymentRequired, canChoose, onChoose);
    }

    /** The order was not created (an error, or frauds reported): the server's message, retry or leave. */
    public void showOrderErrorDialog(String message, boolean frauds, boolean cancelable, OrderDialogHost.DialogCallback callback) {
        OrderDialogHost dialog = new OrderDialogHost();
        dialog.setMessage(message);
        dialog.setCallback(callback);
        dialog.setCancelable(cancelable);
        showOrDeferDialog(dialog, "ORDER_ERROR_DIALOG_TAG");
    }

    /** No crew now: the server suggests a time (ms since the epoch); scheduled: the order was a pre-order. */
    public void showPreorderDialog(long suggestedTime, boolean scheduled, boolean cancelable, PreorderDialog.Listener listener) {
        PreorderDialog dialog = new PreorderDialog();
        dialog.setSuggestedTime(suggestedTime);
        dialog.setListener(listener);
        dialog.setCancelable(cancelable);
        showOrDeferDialog(dialog, "PREORDER_DIALOG_TAG");
    }

    /** The offer to let the system find a car; the listener hears the answer. */
    public void setSheetCallback(SheetCallbackHost.Listener listener) {
        SheetCallbackHost sheet = new SheetCallbackHost();
        sheet.setListener(listener);
        showOrDeferDialog(sheet, "AUTO_SEARCH_OFFER_TAG");
    }

    /** The order's cost as the server counts it now. */
    public void showArrivalDialog(Double cost) {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitleRes(R.string.arrival_dialog_title);
        dialog.setMessage(getString(R.string.arrival_dialog_msg, PaymentManager.getInstance().formatPrice(cost)));
        dialog.setButtonRes(R.string.app_ok);
        showOrDeferDialog(dialog, "ARRIVAL_DIALOG_TAG");
    }

    /** The server refused the order. */
    public void showRejectedDialog() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitleRes(R.string.order_rejected_dialog_title);
        dialog.setMessageRes(R.string.order_rejected_dialog_msg);
        dialog.setButtonRes(R.string.app_ok);
        showOrDeferDialog(dialog, "REJECTED_DIALOG_TAG");
    }

    public void onOrderCreationRejected() {
        showRejectedDialog();
    }

    /** A debt blocks the order: the funds dialog (top up, or give up the order). */
    public void showDebtDialog() {
        fundsDialog = new InsufficientFundsDialog();
        fundsDialog.setListener(createFundsDialogListener());
        showOrDeferDialog(fundsDialog, "FUNDS_DIALOG_TAG");
    }

    public void closeFundsDialog() {
        if (fundsDialog != null) {
            fundsDialog.dismissAllowingStateLoss();
            fundsDialog = null;
        }
    }

    /** Pays the fees of earlier cancels from the balance, then cancels; short of funds, showDebtDialog. */
    public void payPenalty(OrderSearchType reason) {
        requests.add(OrderManager.getInstance().payDebt().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> cancelOrder(reason), error -> {
            if (!processError(error)) {
                showDebtDialog();
            }
        }));
    }

    /** Brings the order up to date after a control action, then runs one of the two. */
    public void runOrderAction(Action onSuccess, Consumer<Throwable> onError) {
        requests.add(OrderRepository.getInstance().observeAction().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError));
    }

    /**
     * Waits for the driver's answer to the change of the order: progress (0-100) each second with
     * showProgress, success once the change stands (at once when none is editing), failure after
     * EDIT_WAIT_MS or on an error.
     */
    public void setOrderFlag(String orderId, boolean editing, boolean showProgress, OrderActionHost.Callback callback) {
        if (editing) {
            pollOrderChange(Long.parseLong(orderId), SystemClock.elapsedRealtime(), showProgress, callback);
        } else {
            callback.onSuccess();
        }
    }

    private void pollOrderChange(long orderId, long since, boolean showProgress, OrderActionHost.Callback callback) {
        requests.add(OrderManager.getInstance().loadOrder(orderId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(order -> {
            long waited = SystemClock.elapsedRealtime() - since;
            OrderEditInfo info = OrderManager.getInstance().getActiveOrderInfo();
            if (info == null || !info.isEditing()) {
                callback.onSuccess();
            } else if (waited >= EDIT_WAIT_MS) {
                callback.onFailure();
            } else {
                if (showProgress) {
                    callback.updateProgress((int) (waited * 100 / EDIT_WAIT_MS));
                }
                handler.postDelayed(() -> pollOrderChange(orderId, since, showProgress, callback), 1000);
            }
        }, error -> callback.onFailure()));
    }
}
