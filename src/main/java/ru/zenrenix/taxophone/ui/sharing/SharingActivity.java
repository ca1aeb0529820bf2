package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import sharing.ShareHelper;

/**
 * Offers to share the trip as text through the apps that take one; runs the caller's callback
 * when it closes.
 */
public class SharingActivity extends BaseActivity {

    /** What is shared. */
    public enum Mode {
        /** The trip of the active order, just finished. */
        ORDER_FINISH
    }

    private static Runnable onClosed;

    private String text;

    public static void start(Context context, Mode mode, Runnable callback) {
        onClosed = callback;
        context.startActivity(new Intent(context, SharingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);
        text = getString(R.string.sharing_trip, OrderManager.getInstance().getActiveOrder().getTaxiOrder().getDisplayText());
        ((TextView) findViewById(R.id.sharing_text)).setText(text);
        findViewById(R.id.sharing_share).setOnClickListener(v -> ShareHelper.share(this, text));
        findViewById(R.id.sharing_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && onClosed != null) {
            Runnable callback = onClosed;
            onClosed = null;
            callback.run();
        }
    }
}
