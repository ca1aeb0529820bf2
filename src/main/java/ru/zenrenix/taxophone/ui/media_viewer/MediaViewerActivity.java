/*
 * Opens a WebView on the server's media address for the file id passed to start, and runs a static
 * callback once the screen really closes. start stores the callback and puts the id in the Intent,
 * and onCreate builds the address from AppSettings' server URL. onDestroy calls back only when
 * isFinishing, so a destroy that is not a close keeps the callback.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import settings.AppSettings;

/**
 * Shows one media file of an order (a photo or a video, as the server serves it by its id); runs
 * the caller's callback, when given, as it closes.
 */
public class MediaViewerActivity extends BaseActivity {

    private static final String EXTRA_FILE_ID = "fileId";

    private static OrdersHistoryActivity.Callback onClosed;

    public static void start(Context context, OrdersHistoryActivity.Callback callback, String fileId) {
        onClosed = callback;
        context.startActivity(new Intent(context, MediaViewerActivity.class).putExtra(EXTRA_FILE_ID, fileId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_viewer);
        Toolbar toolbar = findViewById(R.id.media_viewer_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        WebView view = findViewById(R.id.media_viewer_web);
        // The id is appended as given: id "42" loads the server URL followed by "/media/42".
        view.loadUrl(AppSettings.getServerUrl() + "/media/" + getIntent().getStringExtra(EXTRA_FILE_ID));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && onClosed != null) {
            // Cleared before the call, so it runs once, and a viewer started from onDone keeps its
            // own callback.
            OrdersHistoryActivity.Callback callback = onClosed;
            onClosed = null;
            callback.onDone();
        }
    }
}
