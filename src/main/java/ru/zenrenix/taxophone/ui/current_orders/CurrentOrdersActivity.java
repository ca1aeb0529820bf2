package ru.zenrenix.taxophone.ui.current_orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import models.ActiveOrder;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** The client's current orders, polled as the screen opens: each with its id and state; a tapped one opens. */
public class CurrentOrdersActivity extends BaseActivity {

    private static final String EXTRA_ORDER_IDS = "orderIds";

    private Disposable ordersLoad;

    /** All current orders; the source (the screen it is opened from) does not change the list. */
    public static void start(Context context, String source) {
        start(context, (long[]) null);
    }

    /** Only the orders with these ids; null for all. */
    public static void start(Context context, long[] orderIds) {
        context.startActivity(new Intent(context, CurrentOrdersActivity.class).putExtra(EXTRA_ORDER_IDS, orderIds));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_orders);
        Toolbar toolbar = findViewById(R.id.current_orders_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        ordersLoad = OrderManager.getInstance().loadOrderState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrders, e -> showOrders());
    }

    @Override
    protected void onDestroy() {
        ordersLoad.dispose();
        super.onDestroy();
    }

    /** Lists the orders as just polled (as last polled when the poll failed). */
    private void showOrders() {
        long[] ids = getIntent().getLongArrayExtra(EXTRA_ORDER_IDS);
        LinearLayout list = findViewById(R.id.current_orders_list);
        for (ActiveOrder order : OrderManager.getInstance().getOrders()) {
            if (ids == null || contains(ids, order.getId())) {
                TextView view = (TextView) getLayoutInflater().inflate(R.layout.item_info_row, list, false);
                view.setText(getString(R.string.current_orders_item, order.getId(), order.getState()));
                view.setOnClickListener(v -> open(order));
                list.addView(view);
            }
        }
        if (list.getChildCount() == 0) {
            TextView view = (TextView) getLayoutInflater().inflate(R.layout.item_info_row, list, false);
            view.setText(R.string.current_orders_empty);
            list.addView(view);
        }
    }

    /** The order tapped is followed on the order screen, as the active order (its route the one edited). */
    private void open(ActiveOrder order) {
        OrderManager.clearRoute();
        OrderManager.clearOrderState();  // the flags and cost of the order shown before
        OrderManager.getInstance().resetPreliminaryInfo();
        OrderManager.getInstance().setActiveOrder(order);
        SelectCrewActivity.start(this, null);
        finish();
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }
}
