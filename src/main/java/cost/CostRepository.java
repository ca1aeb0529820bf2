package cost;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.core.Single;
import paymentapi.ApiClient;

/**
 * The cost of a placed order, as the dispatch server computes it now.
 */
public class CostRepository {

    private static final CostRepository INSTANCE = new CostRepository();

    public static CostRepository getInstance() {
        return INSTANCE;
    }

    public Single<Double> getOrderCost(long orderId) {
        return Single.fromCallable(() -> ApiClient.<JsonObject>get("/dispatch/orders/" + orderId, JsonObject.class).get("cost").getAsDouble());
    }
}
