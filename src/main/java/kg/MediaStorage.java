package kg;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import models.ActiveOrder;
import orders.OrderManager;
import io.reactivex.rxjava3.core.Single;
import paymentapi.ApiClient;

/**
 * The ids of the media files of each order whose files were loaded, as the server lists them.
 */
public class MediaStorage {

    private static final MediaStorage INSTANCE = new MediaStorage();

    private final Map<Long, ArrayList<String>> fileIds = new ConcurrentHashMap<>();

    public static MediaStorage getInstance() {
        return INSTANCE;
    }

    /** Loads the order's file ids from the server and keeps them under the order. */
    public Single<ArrayList<String>> loadFileIds(long orderId) {
        return Single.fromCallable(() -> {
            ArrayList<String> ids = ApiClient.get("/history/" + orderId + "/media", new TypeToken<ArrayList<String>>() {
            }.getType());
            fileIds.put(orderId, ids);
            return ids;
        });
    }

    /** The active order's file ids; null until they are loaded. */
    public ArrayList<String> getFileIds() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return order != null ? fileIds.get(order.getId()) : null;
    }
}
