/*
 * Lists news from NewsManager and marks it read. onCreate reads the unreadOnly extra, loads the
 * news and filters it. It then asks the manager to mark the filtered items read, yet passes those
 * same items on, so the rows show what was picked before marking. Loading and marking run on an IO
 * thread, and the rows are built on the main thread. An error is only logged to CrashLogger; show
 * is not called.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

import logging.CrashLogger;
import qh.NewsItem;
import qh.NewsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The news the news manager loads (only the unread ones when asked), marked read as they are shown.
 */
public class NewsActivity extends BaseActivity {

    private static final String EXTRA_UNREAD_ONLY = "unreadOnly";

    private final CompositeDisposable disposables = new CompositeDisposable();

    /** The callers pass (true, -1, -1, false): the unread news, no single item, not from a notification. */
    public static void start(Context context, boolean unreadOnly, int newsId, int position, boolean fromPush) {
        // Only unreadOnly goes into the Intent; newsId, position and fromPush are not used.
        context.startActivity(new Intent(context, NewsActivity.class).putExtra(EXTRA_UNREAD_ONLY, unreadOnly));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        Toolbar toolbar = findViewById(R.id.news_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        boolean unreadOnly = getIntent().getBooleanExtra(EXTRA_UNREAD_ONLY, false);
        NewsManager manager = NewsManager.getInstance();
        // markRead's own result is dropped in favour of shown, and an error from it ends the chain
        // before show.
        disposables.add(manager.loadNews()
                .map(news -> shown(news, unreadOnly))
                .flatMap(shown -> manager.markRead(shown).map(all -> shown))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, CrashLogger.getInstance()::logError));
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private static List<NewsItem> shown(List<NewsItem> news, boolean unreadOnly) {
        List<NewsItem> shown = new ArrayList<>();
        for (NewsItem item : news) {
            // With unreadOnly false every item passes; with true, only items not yet read.
            if (!unreadOnly || !item.isRead()) {
                shown.add(item);
            }
        }
        return shown;
    }

    private void show(List<NewsItem> news) {
        LinearLayout list = findViewById(R.id.news_list);
        for (NewsItem item : news) {
            TextView view = (TextView) getLayoutInflater().inflate(R.layout.item_info_row, list, false);
            // Each row is inflated from item_info_row, with its title and text formatted through
            // news_item.
            view.setText(getString(R.string.news_item, item.getTitle(), item.getText()));
            list.addView(view);
        }
        // The empty view appears only when no item passed the filter.
        findViewById(R.id.news_empty).setVisibility(news.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
