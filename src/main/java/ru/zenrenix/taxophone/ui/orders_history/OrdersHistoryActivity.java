/*
 * Launching goes through start, which stores the callback in a static field and then starts the
 * screen with the openSelected flag. onCreate loads the history on the io scheduler and adds one
 * clickable row per order on the main thread. When the flag is set, it also chooses the
 * repository's selected item at once, without waiting for the list. Choosing records the item as
 * selected, loads its file ids in the background, then fills the details line and runs the stored
 * callback. Every subscription goes into one CompositeDisposable, which is disposed when the
 * screen is destroyed.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

import kg.MediaStorage;
import logging.CrashLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import yg.OrderHistoryRepository;

/**
 * The user's order history from the history repository. Choosing an order (or, when asked, the
 * one already selected in the repository) loads its media files into MediaStorage, shows how many
 * there are and hands them on to the caller's callback.
 */
public class OrdersHistoryActivity extends BaseActivity {

    /** Runs when a screen is done with the media: the chosen order's files are in MediaStorage, or the media was viewed. */
    public interface Callback {
        void onDone();
    }

    /**
     * Boolean extra that defaults to false when absent; only when it is true does onCreate choose
     * the selected item.
     */
    private static final String EXTRA_OPEN_SELECTED = "openSelected";

    /**
     * Static and shared by every instance, so each start call replaces it and the latest caller's
     * callback is the one that runs.
     */
    private static Callback callback;

    /**
     * Holds the history load and every file-id load, so onDestroy can dispose them and no result
     * reaches a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView details;

    public static void start(Context context, boolean openSelected, Callback callback) {
        OrdersHistoryActivity.callback = callback;
        context.startActivity(new Intent(context, OrdersHistoryActivity.class).putExtra(EXTRA_OPEN_SELECTED, openSelected));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_history);
        Toolbar toolbar = findViewById(R.id.orders_history_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        details = findViewById(R.id.orders_history_details);
        disposables.add(OrderHistoryRepository.getInstance()
                .loadHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, CrashLogger.getInstance()::logError));
        // This choose runs alongside the history load, so the details line may fill before the
        // list appears.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_SELECTED, false)) {
            choose(OrderHistoryRepository.getInstance().getSelectedItem());
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void show(List<OrdersHistoryItem> items) {
        LinearLayout list = findViewById(R.id.orders_history_list);
        for (OrdersHistoryItem item : items) {
            // Inflating with the list as parent but false for attach uses the list's layout
            // params; addView then attaches the row.
            TextView view = (TextView) getLayoutInflater().inflate(R.layout.item_info_row, list, false);
            view.setText(getString(R.string.orders_history_item, item.getOrderId(), item.getCost()));
            view.setOnClickListener(v -> choose(item));
            list.addView(view);
        }
    }

    private void choose(OrdersHistoryItem item) {
        // The selection is stored before the files load, so it stays recorded even if the load
        // fails.
        OrderHistoryRepository.getInstance().setSelectedItem(item);
        disposables.add(MediaStorage.getInstance()
                .loadFileIds(item.getOrderId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(files -> onFilesLoaded(item, files), CrashLogger.getInstance()::logError));
    }

    private void onFilesLoaded(OrdersHistoryItem item, ArrayList<String> files) {
        // The last argument is the number of file ids, so an order with three ids shows a count of
        // 3.
        details.setText(getString(R.string.orders_history_details, item.getOrderId(), item.getCost(), files.size()));
        if (callback != null) {
            callback.onDone();
        }
    }
}
