package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import settings.AppSettings;

/**
 * The bank's authorisation page, at the address the caller left in PaymentManager (setOrderTag).
 * When the page leads back to the taxi server's return address the screen returns RESULT_OK to
 * the caller's request: 525 for an order payment, 351 for tips.
 */
public class PaymentAuthActivity extends BaseActivity {

    private static final String RETURN_PATH = "/bank/return";

    public static void start(Activity activity) {
        startForPayment(activity);
    }

    public static void startForPayment(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 525);
    }

    public static void startForTips(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 351);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);
        WebView page = findViewById(R.id.payment_auth_page);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(AppSettings.getServerUrl() + RETURN_PATH)) {
                    return false;
                }
                setResult(RESULT_OK);
                finish();
                return true;
            }
        });
        page.loadUrl(PaymentManager.getInstance().getOrderTag());
    }
}
