package ru.zenrenix.taxophone.view.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import models.OrderConfig;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.PaymentViewsTestBase;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import taxiserver.TaxiServer;

/** A trip the dispatch stand-in has driven (Economy, 1.45 km: 150), and the finish screen opened on it as its callers open it. */
public abstract class FinishOrderTestBase extends PaymentViewsTestBase {

    private ActivityController<FinishOrderActivity> screen;

    /** The screen stops following the order (its polls would reach the next test's server), and the order is forgotten. */
    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        OrderManager.getInstance().resetAll();
    }

    /** Places the order and drives the dispatch clock until its cost is calculated; its id. */
    protected long finishedOrder() {
        return order(325);  // finished at 310 s, calc_completed at 320, pay_type_defined at 330
    }

    /** Places the order and drives the dispatch clock this far; its id. */
    protected long order(long seconds) {
        OrderConfig config = new OrderConfig(null);
        double lat = 55.75, lon = 37.61;
        config.setRouteInfo(route(lat, lon, lat + 0.01, lon));
        OrderManager.getInstance().setOrderConfig(config);
        Single.wrap(OrderManager.getInstance().sendOrder()).blockingGet();
        server.dispatch.advance(seconds);
        Completable.wrap(OrderManager.getInstance().loadOrderState()).blockingAwait();
        return OrderManager.getInstance().getOrderId();
    }

    /** The stand-in's record of the active order's payment. */
    protected TaxiServer.Order serverOrder() {
        return user().order(OrderManager.getInstance().getActiveOrder().getUid());
    }

    /** A business client whose company account holds this much (its row needs the QR feature on). */
    protected void businessAccount(double balance) {
        set("payment_features", "sbp", true);
        client().clientType = "BUSINESS";
        client().name = "Acme";
        user().cashless = balance;
    }

    /** Opens the finish screen as the order screen does (startReady), or as the main screen does (start). */
    protected FinishOrderActivity open(boolean ready) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (ready) {
            FinishOrderActivity.startReady(host);
        } else {
            FinishOrderActivity.start(host);
        }
        Intent intent = shadowOf(host).getNextStartedActivity();
        shadowOf(host).getNextStartedActivityForResult();  // the same start, as the for-result list records it
        screen = Robolectric.buildActivity(FinishOrderActivity.class, intent).setup();
        return screen.get();
    }

    /** What the screen's content shows: the payment options, the completion, or null. */
    protected static View content(Activity a) {
        ViewGroup container = a.findViewById(R.id.finish_order_content_container);
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    protected static boolean showsOptions(Activity a) {
        return content(a) instanceof FinishOrderPaymentOptionsView;
    }

    protected static boolean showsCompletion(Activity a) {
        return content(a) instanceof FinishOrderCompletionView;
    }

    /** Whether the screen (snackbars included) shows this text. */
    protected static boolean screenShows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    protected static void pay(Activity a) {
        a.findViewById(R.id.finish_payment_pay).performClick();
    }

    /** Waits for a shown dialog with this text. */
    protected static AlertDialog dialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleMain();
    }
}
