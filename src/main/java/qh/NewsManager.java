package qh;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Single;
import paymentapi.ApiClient;

/**
 * The news the server holds, as last loaded or marked read, with the user's read flags.
 */
public class NewsManager {

    private static final NewsManager INSTANCE = new NewsManager();
    private static final Type LIST = new TypeToken<List<NewsItem>>() {
    }.getType();

    private volatile List<NewsItem> news = Collections.emptyList();

    public static NewsManager getInstance() {
        return INSTANCE;
    }

    /** Whether the news last loaded hold one the user has not read. */
    public boolean hasUnreadNews() {
        for (NewsItem item : news) {
            if (!item.isRead()) {
                return true;
            }
        }
        return false;
    }

    /** Loads the news from the server and keeps them. */
    public Single<List<NewsItem>> loadNews() {
        return Single.fromCallable(() -> news = ApiClient.get("/news", LIST));
    }

    /** Marks the items read on the server and keeps the news it answers with. */
    public Single<List<NewsItem>> markRead(List<NewsItem> items) {
        return Single.fromCallable(() -> {
            List<Integer> ids = new ArrayList<>();
            for (NewsItem item : items) {
                ids.add(item.getId());
            }
            return news = ApiClient.post("/news/read", Collections.singletonMap("ids", ids), LIST);
        });
    }
}
