package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import clients.ClientInfoHolder;
import logging.CrashLogger;
import mh.BalanceManager;
import models.ActiveOrder;
import models.GeoPoint;
import models.OrderConfig;
import orderdata.RouteInfo;
import orders.OrderManager;
import payment.PaymentManager;
import qh.NewsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.codes.CodesActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import states.ViewState;

/**
 * The launcher and main screen, where a new order begins (so bonus use may be switched on). Its
 * menu lists the payment methods; it loads the user's clients and balances, the list its cards.
 */
public class MainActivity extends BaseActivity implements PaymentOptionsListView.PaymentOptionsListener {

    private PaymentOptionsListView paymentOptions;
    private Disposable userDataLoad;
    private boolean userDataLoaded;
    /** The user went on to order: the first load no longer opens a live or unpaid order. */
    private boolean orderStarted;
    private final CompositeDisposable bonusQuote = new CompositeDisposable();
    /** The order screen calls it back when it is done; held here, as that screen keeps it weakly. */
    private final BaseActivity.Callback orderScreenDone = this::reloadUserData;

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startMain(Context context) {
        start(context);
    }

    public static void openMainScreen(Context context) {
        start(context);
    }

    public static void open(Context context) {
        start(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentManager.getInstance().setPaymentFlow(true);
        setContentView(R.layout.activity_main);
        paymentOptions = findViewById(R.id.main_payment_options);
        paymentOptions.setViewState(ViewState.MAIN_SCREEN);
        paymentOptions.setListener(this);
        paymentOptions.setContentListener(this::onListRebuilt);
        findViewById(R.id.main_order).setOnClickListener(v -> orderRoute());
        reloadUserData();
    }

    /** Loads the user's clients, balances, news and current orders in the background, then refreshes the list. */
    private void reloadUserData() {
        userDataLoad = Completable.fromAction(this::loadUserData)
                .andThen(NewsManager.getInstance().loadNews().ignoreElement())
                .andThen(OrderManager.getInstance().loadOrderState())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUserDataLoaded, CrashLogger.getInstance()::logError);
    }

    /** A card added on the card form (request 421): the list reloads the cards and confirms it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 421 && resultCode == RESULT_OK) {
            paymentOptions.onCardsRefreshRequested();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paymentOptions.refresh();
    }

    @Override
    protected void onDestroy() {
        userDataLoad.dispose();
        bonusQuote.dispose();
        super.onDestroy();
    }

    private void loadUserData() throws Exception {
        ClientInfoHolder.getInstance().loadClients();
        BalanceManager.getInstance().loadBalances();
    }

    private void onUserDataLoaded() {
        if (!userDataLoaded && !orderStarted) {
            openUnpaidOrder();
            openLiveOrder();
        }
        userDataLoaded = true;
        paymentOptions.refresh();
    }

    /** At launch, a current order whose trip is over and that is not paid yet is finished first. */
    private void openUnpaidOrder() {
        for (ActiveOrder order : OrderManager.getInstance().getOrders()) {
            if (order.isAwaitingPayment()) {
                OrderManager.getInstance().setActiveOrder(order);
                FinishOrderActivity.start(this);
                return;
            }
        }
    }

    /** At launch, the client's order under way (when no unpaid one opened) is followed on the order screen. */
    private void openLiveOrder() {
        for (ActiveOrder order : OrderManager.getInstance().getOrders()) {
            if (!order.isFinished() && OrderManager.getInstance().getActiveOrder() == null) {
                OrderManager.getInstance().setActiveOrder(order);
                SelectCrewActivity.start(this, orderScreenDone);
                return;
            }
        }
    }

    /**
     * A new order for the route typed in ("latitude, longitude" from and to): the order screen offers
     * its crews (CREATING_NEW_ORDER), or searches for one when crews may not be picked (auto search).
     */
    private void orderRoute() {
        RouteInfo route = typedRoute();
        if (route == null) {
            return;
        }
        orderStarted = true;
        OrderConfig config = new OrderConfig(null);
        config.setRouteInfo(route);
        OrderManager.clearRoute();
        OrderManager.getInstance().setSelectedTaxiOrder(null);  // a crew picked for an earlier order is not this one's
        OrderManager.getInstance().setOrderConfig(config);
        OrderManager.getInstance().setAutoSearchRequested(true);
        SelectCrewActivity.start(this, orderScreenDone);
    }

    /** The route typed in ("latitude, longitude" from and to), or null when none is. */
    private RouteInfo typedRoute() {
        List<GeoPoint> points = new ArrayList<>();
        for (int field : new int[] {R.id.main_from, R.id.main_to}) {
            String text = ((EditText) findViewById(field)).getText().toString();
            if (text.matches("\\s*-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?\\s*")) {
                GeoPoint point = new GeoPoint();
                point.setLatitude(Double.parseDouble(text.split(",")[0].trim()));
                point.setLongitude(Double.parseDouble(text.split(",")[1].trim()));
                points.add(point);
            }
        }
        if (points.isEmpty()) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(Collections.singletonMap("points", points)), RouteInfo.class);
    }

    /** A rebuilt list gets the user's balances again. */
    private void onListRebuilt(View list) {
        if (userDataLoaded) {
            paymentOptions.onPaymentStateRefreshed();
        }
    }

    /** The bonus page caps bonuses at the trip's cost: the typed route is quoted first, as the order screen does. */
    @Override
    public void onBonusOpened() {
        RouteInfo route = typedRoute();
        if (route == null) {
            PaymentOptionsActivity.start(this);
            return;
        }
        bonusQuote.add(OrderManager.getInstance().requestPreliminaryInfo(route)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> PaymentOptionsActivity.start(this), e -> PaymentOptionsActivity.start(this)));
    }

    @Override
    public void onCodesOpened() {
        CodesActivity.start(this);
    }

    @Override
    public void onFundsRequested() {
        FundsFillingActivity.start(this, this::reloadUserData);
    }

    @Override
    public void onFundsShown() {
    }

    /** The list's add-card row: with no agreement to accept (else it was declined), the card form opens. */
    @Override
    public void onCancelled() {
        if (!PaymentManager.getInstance().isCardAgreementRequired()) {
            AddCardActivity.start(this);
        }
    }

    @Override
    public void onScrollStateChanged(boolean canDown, boolean canUp) {
    }

    @Override
    public void onFinishOrderSelectionChanged() {
    }

    @Override
    public void onPaymentStateApplied() {
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
    }
}
