/*
 * Starts the news, sharing, order history and media viewer screens through their static start
 * methods from a plain host Activity, and checks what they show or send for data placed on the
 * TaxiServer. open() takes the intent the starter sent and builds the screen from it with
 * Robolectric. await() repeatedly runs the main Looper, because the screens load in the background
 * and post results to the main thread. placeOrder sends an order through OrderManager, and the
 * shared called flag records that a screen ran the callback it was started with.
 */
package ru.zenrenix.taxophone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Single;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import crewtypes.CrewTypeHolder;
import models.OrderConfig;
import orderdata.RouteInfo;
import orders.OrderManager;
import payment.ServerTestBase;
import qh.NewsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import yg.OrderHistoryRepository;

/** The news, sharing, order history and media screens, each started as its caller starts it, against the server stand-in. */
public class InfoScreensTest extends ServerTestBase {

    /**
     * An array so the lambdas passed to the starters can set it; JUnit creates a new instance, and
     * so a fresh flag, for each test.
     */
    private final boolean[] called = {false};

    @After
    public void stopOrder() {
        // Runs before ServerTestBase's @After stops the server, so no order stays active into the
        // next test.
        OrderManager.getInstance().resetAll();
    }

    @Test
    public void unreadNewsAreListedAndMarkedRead() throws Exception {
        server.info.addNews("Winter tariffs", "Prices change on Monday");
        server.info.addNews("New cars", "Comfort class grows");
        ViewGroup list = open(NewsActivity.class, this::startNews).get().findViewById(R.id.news_list);
        // Both unread items are listed; each row shows title and body on two lines.
        await(() -> list.getChildCount() == 2);
        assertEquals("Winter tariffs\nPrices change on Monday", text(list, 0));
        server.info.addNews("Night rides", "Cheaper after midnight");
        // The news is fetched again, so the manager knows of the third item before the screen
        // opens.
        Single.wrap(NewsManager.getInstance().loadNews()).blockingGet();
        assertTrue(NewsManager.getInstance().hasUnreadNews());
        ViewGroup again = open(NewsActivity.class, this::startNews).get().findViewById(R.id.news_list);
        await(() -> again.getChildCount() == 1);  // the two shown before are read on the server
        assertEquals("Night rides\nCheaper after midnight", text(again, 0));
        // Showing the list leaves nothing unread.
        assertFalse(NewsManager.getInstance().hasUnreadNews());
    }

    @Test
    public void sharingSendsTheTripTextAndRunsTheCallbackOnClose() throws Exception {
        placeOrder();
        ActivityController<SharingActivity> screen = open(SharingActivity.class,
                host -> SharingActivity.start(host, SharingActivity.Mode.ORDER_FINISH, () -> called[0] = true));
        screen.get().findViewById(R.id.sharing_share).performClick();
        // The share button starts a chooser; the ACTION_SEND intent is the one inside it.
        Intent send = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text carries the trip's driver, car, time and the minimum price 150.00 from
        // placeOrder.
        assertEquals("My taxi trip: Driver 1, Kia Rio A101AA: 1 min, 150.00", send.getStringExtra(Intent.EXTRA_TEXT));
        screen.get().findViewById(R.id.sharing_close).performClick();
        screen.pause().stop().destroy();
        // Checked only after the whole close and destroy sequence.
        assertTrue(called[0]);
    }

    @Test
    public void historyListsFinishedOrdersAndHandsTheSelectedOnesFilesOn() throws Exception {
        long finished = placeOrder();
        // Advancing the dispatch clock lets the first order finish, while the one placed next
        // stays under way.
        server.dispatch.advance(3600);
        server.info.addMedia(finished, "image/jpeg", new byte[] {1, 2, 3});
        placeOrder();  // under way: not in the history
        // as FinishOrderActivity.onOrderDetailsClick: the finished order is found in the history and selected
        OrderHistoryRepository.getInstance().setFilter(null);
        // The first history entry, the finished order, is selected before the screen starts, as
        // the caller does.
        OrderHistoryRepository.getInstance().setSelectedItem(Single.wrap(OrderHistoryRepository.getInstance().loadHistory()).blockingGet().get(0));
        ActivityController<OrdersHistoryActivity> screen = open(OrdersHistoryActivity.class,
                host -> OrdersHistoryActivity.start(host, true, () -> called[0] = true));
        // The callback marks that the screen has taken the selected order.
        await(() -> called[0]);
        assertEquals("Order " + finished + ": 150.00, media files: 1", text(screen.get().findViewById(R.id.orders_history_details)));
        ViewGroup list = screen.get().findViewById(R.id.orders_history_list);
        // Only the finished order is listed; the one under way is left out.
        await(() -> list.getChildCount() == 1);
        assertEquals("Order " + finished + ": 150.00", text(list, 0));
    }

    @Test
    public void mediaViewerShowsTheFileTheServerServesAndRunsTheCallbackOnClose() throws Exception {
        byte[] photo = {1, 2, 3};
        String fileId = server.info.addMedia(placeOrder(), "image/jpeg", photo);
        ActivityController<MediaViewerActivity> screen = open(MediaViewerActivity.class,
                host -> MediaViewerActivity.start(host, () -> called[0] = true, fileId));
        String url = shadowOf((WebView) screen.get().findViewById(R.id.media_viewer_web)).getLastLoadedUrl();
        // The URL handed to the WebView is fetched directly and must serve the stored bytes.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        screen.get().finish();
        screen.pause().stop().destroy();
        assertTrue(called[0]);
    }

    // ---- helpers

    private void startNews(Activity host) {
        NewsActivity.start(host, true, -1, -1, false);
    }

    /** Calls the screen's starter from a host activity and builds the screen from the intent it sent. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Consumer<Activity> start) {
        // A set-up host Activity whose startActivity calls Robolectric records, so the next
        // started intent can be read.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Fails if the starter opened some other screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Places an Economy order for a short trip (the minimum price, 150) through the dispatch stand-in; its id. */
    private static long placeOrder() {
        // Clearing the crew type and giving a two-point route gives the Economy minimum price of
        // 150.
        CrewTypeHolder.getInstance().setCrewType(null);
        OrderConfig config = new OrderConfig(null);
        config.setRouteInfo(new Gson().fromJson("{points: [{latitude: 55.75, longitude: 37.61}, {latitude: 55.76, longitude: 37.61}]}", RouteInfo.class));
        OrderManager.getInstance().setOrderConfig(config);
        // Blocks until the server has taken the order, so getOrderId returns its id.
        Single.wrap(OrderManager.getInstance().sendOrder()).blockingGet();
        return OrderManager.getInstance().getOrderId();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 tries, 20 ms apart (about five seconds), running the main Looper each time so
        // posted results reach the views.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleMain();
        }
        // Fails with the condition's final value if time ran out.
        assertTrue(done.getAsBoolean());
    }

    private static String text(ViewGroup list, int row) {
        return text(list.getChildAt(row));
    }

    private static String text(android.view.View view) {
        // Rows and detail views are expected to be TextViews; any other view throws
        // ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
