package kg;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import p8.Single;
import paymentapi.ApiClient;

/**
 * The ids of the media files of the order last chosen, as the server lists them.
 */
public class MediaStorage {

    private static final MediaStorage INSTANCE = new MediaStorage();

    private volatile ArrayList<String> fileIds;

    public static MediaStorage getInstance() {
        return INSTANCE;
    }

    /** Loads the order's file ids from the server and keeps them. */
    public Single<ArrayList<String>> loadFileIds(long orderId) {
        return Single.fromCallable(() -> fileIds = ApiClient.get("/history/" + orderId + "/media",
                new TypeToken<ArrayList<String>>() {
                }.getType()));
    }

    /** Null until an order's files are loaded. */
    public ArrayList<String> getFileIds() {
        return fileIds;
    }
}
