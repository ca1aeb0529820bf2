package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.Nullable;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gh.GpayRequestBuilder;
import network.NetworkStatus;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Base of the screens that take a payment: network and "payment required" hooks, and the Google Pay
 * sheet for the order (its result comes back to onActivityResult with request code 42).
 */
public abstract class BasePaymentActivity extends BaseActivity {
    protected static final int GPAY_ORDER_REQUEST = 42;

    /** A pending action of the screen; dropped before the default back handling. */
    protected Runnable pendingCallback;

    private ConnectivityManager.NetworkCallback networkCallback;
    private Snackbar offlineSnackbar;

    @Override
    protected void onResume() {
        super.onResume();
        // Each server answer about the active order may change whether payment is required.
        OrderManager.getInstance().setOrderCallback(() -> runOnUiThread(this::onPaymentRequiredChanged));
    }

    @Override
    protected void onPause() {
        OrderManager.getInstance().setOrderCallback(null);
        super.onPause();
    }

    /** Connectivity came back (also from checkNetworkState while online). */
    protected void onOnline() {
    }

    /** Connectivity was lost (also from checkNetworkState while offline). */
    protected void onOffline() {
    }

    /** The active order was updated, so OrderManager's "payment required" flag may have changed. */
    protected void onPaymentRequiredChanged() {
    }

    protected void registerNetworkCallback() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(BasePaymentActivity.this::onOnline);
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(BasePaymentActivity.this::onOffline);
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        connectivity().registerNetworkCallback(request, networkCallback);
    }

    protected void unregisterNetworkCallback() {
        if (networkCallback != null) {
            connectivity().unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    protected void checkNetworkState() {
        if (isOnline()) {
            onOnline();
        } else {
            onOffline();
        }
    }

    protected boolean isOnline() {
        return NetworkStatus.getInstance().isInternetAvailable();
    }

    protected void showOfflineState() {
        if (offlineSnackbar == null) {
            offlineSnackbar = showSnackbar(findViewById(android.R.id.content), R.string.finish_dialogs_no_connection, true);
        }
    }

    protected boolean isOfflineMessageShown() {
        return offlineSnackbar != null;
    }

    protected void hideOfflineState() {
        if (offlineSnackbar != null) {
            offlineSnackbar.dismiss();
            offlineSnackbar = null;
        }
    }

    /** The gateway token of the Google Pay result; null without a result. */
    protected String getGpayToken(@Nullable PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        return methodData(paymentData).getAsJsonObject("tokenizationData").get("token").getAsString();
    }

    /** The card of the Google Pay result (network and last digits); null without a result. */
    protected PaymentOptions.GpayCardInfo getGpayCardInfo(@Nullable PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        return new Gson().fromJson(methodData(paymentData).get("info"), PaymentOptions.GpayCardInfo.class);
    }

    /**
     * Opens the Google Pay sheet for the order's amount: the card part, else the cashless part, else
     * the total less the bonus. Without a client the result is RESULT_CANCELED.
     */
    protected void requestGpayPayment() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        double sum = options.getCardAmount() > 0 ? options.getCardAmount()
                : options.getCashlessSum() > 0 ? options.getCashlessSum()
                : options.getTotalSum() - options.getBonusAmount();
        String request = new GpayRequestBuilder().buildRequest(sum).toString();
        PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();
        PaymentData data = client == null ? null : client.loadPaymentData(PaymentDataRequest.fromJson(request));
        AutoResolveHelper.resolveTask(data, this, GPAY_ORDER_REQUEST);
    }

    private static JsonObject methodData(PaymentData paymentData) {
        return JsonParser.parseString(paymentData.toJson()).getAsJsonObject().getAsJsonObject("paymentMethodData");
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
