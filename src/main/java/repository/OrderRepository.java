package repository;

import orders.OrderManager;
import io.reactivex.rxjava3.core.Completable;

/**
 * The order control panel's side of the data layer.
 */
public class OrderRepository {

    private static final OrderRepository INSTANCE = new OrderRepository();

    public static OrderRepository getInstance() {
        return INSTANCE;
    }

    /** Brings the order up to date after a control action. */
    public Completable observeAction() {
        return OrderManager.getInstance().loadOrderState();
    }
}
