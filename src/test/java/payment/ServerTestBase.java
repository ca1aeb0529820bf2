package payment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import clients.ClientInfoHolder;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mh.BalanceManager;
import models.GeoPoint;
import orderdata.RouteInfo;
import orders.OrderManager;
import qh.NewsManager;
import prefs.CardCache;
import settings.AppSettings;
import taxiserver.TaxiServer;

/** Starts the server stand-in on loopback for each test and points the app at it, with fresh singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = TaxiServer.start();
        AppSettings.setServerUrl(server.getUrl());
        restartPayments();
        PaymentManager.getInstance().setTestMode(false);
        CardCache.clear();
        CardCache.clearGroups();
        OrderManager.getInstance().resetAll();  // also what a poll of the test before stored after its reset
        ClientInfoHolder.getInstance().loadClients();
        BalanceManager.getInstance().loadBalances();
        Single.wrap(NewsManager.getInstance().loadNews()).blockingGet();  // not the news an earlier test's server held
    }

    /** A new PaymentManager, as at the app's start: what the preferences keep stays. */
    protected static void restartPayments() throws ReflectiveOperationException {
        Field instance = PaymentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        Schedulers.shutdown();  // the polls of screens a test left open end here, not in the next test
        Schedulers.start();
    }

    /** A route through the points given as latitude, longitude pairs. */
    protected static RouteInfo route(double... latLon) {
        List<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < latLon.length; i += 2) {
            GeoPoint point = new GeoPoint();
            point.setLatitude(latLon[i]);
            point.setLongitude(latLon[i + 1]);
            points.add(point);
        }
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(Collections.singletonMap("points", points)), RouteInfo.class);
    }

    /** Runs what the main Looper has queued (results observed on the main thread). */
    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
