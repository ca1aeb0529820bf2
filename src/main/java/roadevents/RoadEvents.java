package roadevents;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import models.GeoPoint;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import paymentapi.ApiClient;
import roadeventmodels.RoadEvent;
import settings.SettingsHolder;

/**
 * Road events (accidents, police) reported to the dispatch server, shown on the map.
 */
public class RoadEvents {

    private static final RoadEvents INSTANCE = new RoadEvents();
    private static final long POLL_SECONDS = 30;

    private List<RoadEvent> events = new ArrayList<>();

    public static RoadEvents getInstance() {
        return INSTANCE;
    }

    /** The road-events switch is on. */
    public boolean isAvailable() {
        return SettingsHolder.getInstance().isLongPressable();
    }

    public Single<List<RoadEvent>> loadEvents() {
        return Single.fromCallable(() -> events = ApiClient.get("/dispatch/road-events", new TypeToken<List<RoadEvent>>() { }.getType()));
    }

    /** The events held (those just loaded), then those loaded every 30 s. */
    public Flowable<List<RoadEvent>> observeEvents() {
        return Flowable.interval(0, POLL_SECONDS, TimeUnit.SECONDS).flatMapSingle(tick -> tick == 0 ? Single.just(events) : loadEvents().subscribeOn(Schedulers.io()));
    }

    /** Reports a road event of the type at the point. */
    public Single<RoadEvent> report(String type, GeoPoint point) {
        Map<String, Object> body = new HashMap<>();
        body.put("type", type);
        body.put("latitude", point.getLatitude());
        body.put("longitude", point.getLongitude());
        return Single.fromCallable(() -> ApiClient.post("/dispatch/road-events", body, RoadEvent.class));
    }

    /** The events last loaded. */
    public List<RoadEvent> getEvents() {
        return events;
    }
}
