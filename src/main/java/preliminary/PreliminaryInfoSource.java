/*
 * Stores a preliminary cost info in the shared OrderManager as a deferred reactive step and emits
 * the same object, so later steps of a chain can keep using it.
 */
package preliminary;

import orders.OrderManager;
import io.reactivex.rxjava3.core.Single;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * Where a preliminary cost is kept: it is OrderManager's getPreliminaryInfo().
 */
public class PreliminaryInfoSource {

    private static final PreliminaryInfoSource INSTANCE = new PreliminaryInfoSource();

    public static PreliminaryInfoSource getInstance() {
        return INSTANCE;
    }

    public Single<OrderPreliminaryInfo> save(OrderPreliminaryInfo info) {
        // Runs only on subscription, and again for each subscriber.
        return Single.fromCallable(() -> {
            OrderManager.getInstance().setPreliminaryInfo(info);
            return info;
        });
    }
}
