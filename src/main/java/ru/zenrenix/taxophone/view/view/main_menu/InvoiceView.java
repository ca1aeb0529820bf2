/*
 * Reads a typed amount, checks it with parseAmount and requests an invoice for it through
 * BalanceManager on an io thread; the outcome comes back on the main thread as a status line under
 * the form. The request field holds the running request between requestInvoice and onRequestDone,
 * and reset (which refresh also calls) disposes it. Close is shown only in the payment-screen
 * display mode, and it acts only when the context implements the finish screen's listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.CrashLogger;
import mh.BalanceManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;

/**
 * The invoice request form: an invoice for the typed amount is requested for the client's
 * account. On the payment screen its Close asks the host (the context) to close the panel.
 */
public class InvoiceView extends BaseView {

    public enum DisplayMode {
        PAYMENT_SCREEN
    }

    private final EditText amountView;
    private final TextView statusView;
    private final ProgressBar progressView;
    private final Button requestButton;
    private final Button closeButton;
    /**
     * The running invoice request, or null when none runs; onRequestDone clears it and reset
     * disposes it.
     */
    private Disposable request;

    public InvoiceView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_invoice_view, this, true);
        amountView = findViewById(R.id.invoice_amount);
        statusView = findViewById(R.id.invoice_status);
        progressView = findViewById(R.id.invoice_progress);
        requestButton = findViewById(R.id.invoice_request);
        closeButton = findViewById(R.id.invoice_close);
        requestButton.setOnClickListener(v -> requestInvoice());
        closeButton.setOnClickListener(v -> requestClose());
    }

    /** A typed amount: digits with '.' or ',' before the decimals; 0 for anything else. */
    public static double parseAmount(CharSequence text) {
        // Trimmed and with the comma made a point, " 12,50 " becomes "12.50" and parses to 12.5;
        // "-5", "1e3", "12." and empty text fail the pattern and give 0.
        String value = text.toString().trim().replace(',', '.');
        return value.matches("\\d+(\\.\\d+)?") ? Double.parseDouble(value) : 0;
    }

    /** Close is offered only on the payment screen, whose host closes the panel. */
    public void setDisplayMode(DisplayMode mode) {
        closeButton.setVisibility(mode == DisplayMode.PAYMENT_SCREEN ? VISIBLE : GONE);
    }

    /** Back to an empty form: no amount, status or running request, and no keyboard. */
    public void reset() {
        // Once disposed, neither callback runs, so a late result cannot show its status on a form
        // that was already cleared.
        if (request != null) {
            request.dispose();
            request = null;
        }
        amountView.setText(null);
        statusView.setVisibility(GONE);
        progressView.setVisibility(GONE);
        requestButton.setEnabled(true);
        hideKeyboard(amountView);
    }

    @Override
    public void refresh() {
        reset();
    }

    private void requestInvoice() {
        double amount = parseAmount(amountView.getText());
        // Zero also stands for unparseable text, so both "0" and "abc" show the amount error and
        // send nothing.
        if (amount <= 0) {
            showStatus(R.string.invoice_amount_error);
            return;
        }
        hideKeyboard(amountView);
        statusView.setVisibility(GONE);
        progressView.setVisibility(VISIBLE);
        // Stays disabled until onRequestDone, so a second tap cannot start a second request while
        // one runs.
        requestButton.setEnabled(false);
        // The blocking call runs on an io thread; success and failure both return on the main
        // thread, since they change views.
        request = Completable.fromAction(() -> BalanceManager.getInstance().requestInvoice(amount))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onRequestDone(R.string.invoice_requested), e -> {
                    // A failure is logged, then handled like success apart from its message:
                    // spinner hidden, button enabled again.
                    CrashLogger.getInstance().logException(e);
                    onRequestDone(R.string.invoice_error);
                });
    }

    private void onRequestDone(int messageRes) {
        request = null;
        progressView.setVisibility(GONE);
        requestButton.setEnabled(true);
        showStatus(messageRes);
    }

    private void showStatus(int messageRes) {
        statusView.setText(messageRes);
        statusView.setVisibility(VISIBLE);
    }

    private void requestClose() {
        // With any other context the tap on Close does nothing.
        if (getContext() instanceof FinishOrderPaymentOptionsView.Listener) {
            ((FinishOrderPaymentOptionsView.Listener) getContext()).onInvoiceCloseRequested();
        }
    }
}
