package cost;

import orders.OrderManager;
import io.reactivex.rxjava3.core.Single;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * Calculates the preliminary cost of the order being composed.
 */
public class CostCalculator {

    public Single<OrderPreliminaryInfo> calculate() {
        return OrderManager.getInstance().loadPreliminaryInfo();
    }
}
