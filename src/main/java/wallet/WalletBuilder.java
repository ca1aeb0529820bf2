package wallet;

import com.google.android.gms.wallet.PaymentsClient;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * Builds the Google Pay client for the application context.
 */
public class WalletBuilder {
    private WalletParams params;

    public void setParams(WalletParams params) {
        this.params = params;
    }

    public PaymentsClient getPaymentsClient() {
        return new PaymentsClient(TaxophoneApp.getInstance());
    }
}
