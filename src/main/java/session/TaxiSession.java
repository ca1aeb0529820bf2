package session;

import android.location.Location;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;
import models.GeoPoint;
import network.NetworkStatus;
import orderdata.RouteInfo;
import orders.OrderManager;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import paymentapi.ApiClient;
import taxi.TaxiOrder;

/**
 * The crews on offer (free crews near a point, nearest first, each priced for the route) as the
 * dispatch server answers, polled while observed, and whether the client picked one.
 */
public class TaxiSession {

    private static final TaxiSession INSTANCE = new TaxiSession();
    private static final long POLL_SECONDS = 5;
    private static final Type OFFERS = new TypeToken<List<TaxiOrder>>() { }.getType();

    private final List<TaxiOrder> taxiOrders = new ArrayList<>();
    private boolean crewSelected;

    public static TaxiSession getInstance() {
        return INSTANCE;
    }

    /** The edited route has a departure point to search crews near. */
    public boolean isCrewSearchActive() {
        RouteInfo route = OrderManager.getInstance().getRoute();
        return route != null && route.getPointsCount() > 0;
    }

    public boolean isOffline() {
        return !NetworkStatus.getInstance().isInternetAvailable();
    }

    /** Offers near the edited route's departure for the current crew type. */
    public Single<List<TaxiOrder>> loadCrews() {
        return Single.fromCallable(() -> keep(ApiClient.post("/dispatch/crews", body(OrderManager.getInstance().getRoute()), OFFERS)));
    }

    public Flowable<List<TaxiOrder>> observeCrews() {
        return poll(this::loadCrews);
    }

    /** Offers for the active order (an accelerated one is offered crews from further away). */
    public Flowable<List<TaxiOrder>> observeActiveOrderCrews() {
        return poll(() -> Single.fromCallable(() -> keep(ApiClient.get("/dispatch/orders/" + OrderManager.getInstance().getOrderId() + "/crews", OFFERS))));
    }

    /** Offers near the device's last position; none while it is unknown. */
    public Flowable<List<TaxiOrder>> observeDefaultCrews() {
        return poll(() -> Single.fromCallable(() -> {
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location == null) {
                return keep(new ArrayList<>());
            }
            GeoPoint point = new GeoPoint();
            point.setLatitude(location.getLatitude());
            point.setLongitude(location.getLongitude());
            Map<String, Object> body = body(null);
            body.put("route", Collections.singletonMap("points", Collections.singletonList(point)));
            return keep(ApiClient.post("/dispatch/crews", body, OFFERS));
        }));
    }

    /** The last offers; the list may be changed. */
    public List<TaxiOrder> getTaxiOrders() {
        return taxiOrders;
    }

    public boolean isCrewSelected() {
        return crewSelected;
    }

    public void setCrewSelected(boolean selected) {
        crewSelected = selected;
    }

    /** Forgets the offers and the pick. */
    public synchronized void reset() {
        taxiOrders.clear();
        crewSelected = false;
    }

    private static Map<String, Object> body(RouteInfo route) {
        Map<String, Object> body = new HashMap<>();
        body.put("route", route);
        body.put("crewTypeId", OrderManager.getInstance().getCurrentCrewType().getId());
        return body;
    }

    private synchronized List<TaxiOrder> keep(List<TaxiOrder> offers) {
        taxiOrders.clear();
        taxiOrders.addAll(offers);
        return new ArrayList<>(offers);
    }

    private static Flowable<List<TaxiOrder>> poll(Callable<Single<List<TaxiOrder>>> load) {
        return Flowable.interval(0, POLL_SECONDS, TimeUnit.SECONDS).flatMapSingle(tick -> load.call().subscribeOn(Schedulers.io()));
    }
}
