package yg;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import io.reactivex.rxjava3.core.Single;
import paymentapi.ApiClient;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The user's past orders from the server, newest first, and the one chosen for its details.
 */
public class OrderHistoryRepository {

    private static final OrderHistoryRepository INSTANCE = new OrderHistoryRepository();

    /** The state the listed orders are in; null: any. */
    private volatile String filter;
    private volatile OrdersHistoryItem selectedItem;

    public static OrderHistoryRepository getInstance() {
        return INSTANCE;
    }

    public void setFilter(String state) {
        filter = state;
    }

    public Single<List<OrdersHistoryItem>> loadHistory() {
        String state = filter;
        return Single.fromCallable(() -> ApiClient.get("/history" + (state != null ? "?state=" + ApiClient.encode(state) : ""),
                new TypeToken<List<OrdersHistoryItem>>() {
                }.getType()));
    }

    /** Null until an order is chosen. */
    public OrdersHistoryItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(OrdersHistoryItem item) {
        selectedItem = item;
    }
}
