/*
 * Builds each order-screen view inside a bare AppCompatActivity run by Robolectric, drives it with
 * clicks, touches and the calls the activity would make, and checks visibility, texts and the
 * listener calls it produced. Every listener is a dynamic proxy that appends each void call's name
 * to calls and its arguments to args in step, so args.get(n) holds the arguments of the n-th
 * recorded call; query methods answer from answers. Order and crew data live in the OrderManager
 * and CrewsManager singletons, fed by the dispatch on the test server, so openHost clears the crew
 * type and stopOrder resets the order around each test. Asynchronous work is settled by running
 * the main looper by hand through frame, idleMain and await.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import crews.CrewsManager;
import crewtypes.CrewTypeHolder;
import dialogs.PenaltyDialog;
import dialogs.PreorderDialog;
import maps.MapFactory;
import models.GeoPoint;
import models.MapPoint;
import models.OrderConfig;
import orderdata.RouteInfo;
import orders.OrderManager;
import payment.ServerTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.utils.animation_utils.DragController;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.MapOrderPanel;
import ru.zenrenix.taxophone.view.view.SlidingPanel;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.InvoiceView;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import states.OrderDisplayState;
import states.PinPointType;
import states.SheetState;
import taxi.TaxiOrder;
import viewstate.OrderView;

/** The rules SelectCrewActivity's views carry, driven through the calls the activity makes, against the dispatch stand-in. */
public class SelectCrewViewsTest extends ServerTestBase {

    /**
     * Pickup point of every route built here; destinations sit 0.01 or 0.02 degrees of latitude
     * north, and the map test expects exactly these values back.
     */
    private static final double LAT = 55.75, LON = 37.61;

    /** The void calls the listeners got, by name, with their arguments; queries answer from {@link #answers}. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Parallel to calls: entry i is the argument array of call i, and is null for a method without
     * parameters, as Proxy passes it.
     */
    private final List<Object[]> args = new ArrayList<>();
    /**
     * Keyed by method name only, so an entry answers every overload and stays until cleared.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private AppCompatActivity activity;

    @Before
    public void openHost() {
        // Clears the crew type singleton so views built in this test start with no crew type left
        // over from an earlier one.
        CrewTypeHolder.getInstance().setCrewType(null);
        // setup() takes the host through create, start and resume, so views can attach to it and
        // dialogs can be shown on it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stopOrder() {
        // Without this reset an order placed by one test would still be the active order in the
        // next.
        OrderManager.getInstance().resetAll();
    }

    @Test
    public void controlBarOffersCancelFasterAndCallOrShareByTheOrderState() {
        OrderControlView bar = controlBar();
        bar.showDefaultState(true);  // looking for a crew
        // While a crew is searched for, cancel, faster and the action button all show, the action
        // is in text mode and acceleration is not offered.
        assertEquals(asList(true, true, true), shown(bar, R.id.order_control_cancel, R.id.order_control_faster, R.id.order_control_action));
        assertTrue(bar.isTextMode());
        assertFalse(bar.canAccelerate());
        // Once a crew is assigned, cancel and faster hide and acceleration becomes possible; the
        // action turns into calling the driver.
        bar.showAssignedState(false);
        assertEquals(asList(false, false), shown(bar, R.id.order_control_cancel, R.id.order_control_faster));
        assertTrue(bar.canAccelerate());
        assertEquals("Call the driver", text(bar.findViewById(R.id.order_control_action)));
        bar.showStartedState();
        assertEquals("Share", text(bar.findViewById(R.id.order_control_action)));
        assertTrue(bar.isShareMode());
        // A completed order leaves neither the action nor cancel; restoring shows only the refresh
        // control among those checked.
        bar.showCompletedState();
        assertEquals(asList(false, false), shown(bar, R.id.order_control_action, R.id.order_control_cancel));
        bar.showRestoringState();
        assertEquals(asList(true), shown(bar, R.id.order_control_refresh));
    }

    @Test
    public void theDriverIsCalledOnceUntilTheControlsAreUpdated() {
        OrderControlView bar = controlBar();
        bar.showWaitingState(true);
        bar.findViewById(R.id.order_control_action).performClick();
        assertEquals(asList("handleOrderState"), calls);
        bar.clearAcceleration();  // as handleOrderState after the call
        assertFalse(bar.canAccelerate());
        assertEquals("Share", text(bar.findViewById(R.id.order_control_action)));
        bar.updateControls();  // the retry delay is over
        assertTrue(bar.canAccelerate());
    }

    @Test
    public void cancelAndCrewChangeLockTheBarUntilTheActivityAnswers() {
        OrderControlView bar = controlBar();
        bar.showDefaultState(true);
        bar.setCrewChangeAvailable(true);
        View cancel = bar.findViewById(R.id.order_control_cancel);
        cancel.performClick();
        assertFalse(cancel.isEnabled());
        ((OrderControlView.SuccessCallback) args.get(0)[0]).onSuccess();  // as onOrderFinished
        assertTrue(cancel.isEnabled());
        bar.findViewById(R.id.order_control_change).performClick();
        assertFalse(cancel.isEnabled());
        ((OrderControlView.ErrorCallback) args.get(1)[1]).onError(new IOException("offline"));  // as onControlError
        assertTrue(cancel.isEnabled());
        assertEquals(asList("onOrderAction", "onOrderControlAction"), calls);
    }

    @Test
    public void crewListReportsThePickShowsItFoldedAndReportsItsLoss() {
        compose(route(LAT, LON, LAT + 0.01, LON));
        List<TaxiOrder> offers = Single.wrap(CrewsManager.getInstance().loadCrews()).blockingGet();
        CrewListView list = new CrewListView(activity);
        list.setListener(listener(CrewListView.Listener.class));
        list.refresh();
        ViewGroup items = list.findViewById(R.id.crew_list_items);
        assertEquals(offers.size(), items.getChildCount());
        items.getChildAt(1).performClick();
        TaxiOrder picked = (TaxiOrder) args.get(0)[0];
        assertEquals(offers.get(1).getId(), picked.getId());
        OrderManager.getInstance().setTaxiOrder(picked);  // as the activity's onOrderChanged
        list.refresh();
        list.setExpanded(false);
        assertEquals(1, items.getChildCount());
        assertEquals(picked.getDisplayText(), text(items.getChildAt(0)));
        // The picked crew is looked up in the dispatch list at index id minus 1, so this relies on
        // crew ids counting from 1 in list order; taking it off duty makes the reloaded list lose
        // the pick, which the list reports as onSelectionCleared.
        server.dispatch.crews(LAT, LON).get(picked.getId() - 1).onDuty = false;
        Single.wrap(CrewsManager.getInstance().loadCrews()).blockingGet();
        list.refresh();
        assertEquals(asList("onOrderChanged", "onSelectionCleared"), calls);
        assertEquals(asList(false), shown(list, R.id.crew_list_clear));
    }

    @Test
    public void sheetShowsTheLineAndTheAutoSearchOfferOfItsMode() {
        OrderContentView sheet = contentSheet();
        View autoSearch = sheet.findViewById(R.id.order_content_auto_search);
        sheet.setOrderState(OrderDisplayState.SELECTING_AVAILABLE_CREW);
        assertEquals("Choose a car", text(sheet.findViewById(R.id.order_content_status)));
        autoSearch.performClick();
        assertEquals(asList("onResetSearchRequested"), calls);
        sheet.setOrderState(OrderDisplayState.ORDER_AUTO_SEARCH);
        assertEquals("Looking for a car automatically", text(sheet.findViewById(R.id.order_content_status)));
        assertEquals(View.GONE, autoSearch.getVisibility());
    }

    @Test
    public void headerTapExpandsACollapsedSheetAndCollapsesAnExpandedOne() {
        OrderContentView sheet = contentSheet();
        activity.setContentView(sheet);
        View header = sheet.findViewById(R.id.order_content_header);
        header.performClick();
        idleMain();
        sheet.setAnimatingContainerState(SheetState.EXPANDED);
        header.performClick();
        assertEquals(asList("onExpandRequested", "onExpandFinished", "onCollapseRequested"), calls);
    }

    @Test
    public void sheetDraggedUpAndReleasedExpandsDraggedDownCollapsesBack() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        InterceptableFrameLayout sheet = new InterceptableFrameLayout(activity, null);
        root.addView(sheet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200));
        // Lets the root lay out so the sheet has its 200-pixel height before the helper attaches
        // to it.
        frame();
        AnimatorHelper helper = new AnimatorHelper();
        helper.attach(sheet);  // as the activity's onExpandRequested
        OrderContentView.Listener host = listener(OrderContentView.Listener.class);
        drag(helper, host, sheet, 400, 300);
        assertEquals(asList("onExpandRequested", "onExpandFinished"), calls);
        assertEquals(300, sheet.getHeight());
        calls.clear();
        drag(helper, host, sheet, 400, 450);
        assertEquals(asList("onCollapseRequested"), calls);
        frame();
        assertEquals(300, sheet.getHeight());
    }

    @Test
    public void invoiceReleasedPastAQuarterOfTheWayClosesElseSnapsBack() {
        InterceptableFrameLayout container = new InterceptableFrameLayout(activity, null);
        View background = new View(activity);
        InvoiceView invoice = new InvoiceView(activity);
        FrameLayout handle = new FrameLayout(activity);
        DragController drag = new DragController();
        DragController.Listener listener = listener(DragController.Listener.class);
        for (float to : new float[] {800, 700}) {  // 300 and 200 of the 1000 from open (100) to closed (1100)
            container.setTranslationY(100);
            for (MotionEvent touch : asList(touch(MotionEvent.ACTION_DOWN, 500), touch(MotionEvent.ACTION_MOVE, to), touch(MotionEvent.ACTION_UP, to))) {
                drag.onTouch(new DragController.Params(background, container, invoice, handle, 100, 1100, touch, null), listener);
            }
            // Lets the settle animation end before the next round resets the translation and
            // before the final assertion reads it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(asList("onDragClose", "onDragOpen"), calls);
        assertEquals(100, container.getTranslationY(), 0);
    }

    @Test
    public void routeEditIsLockedUntilAllowedThenPicksAPointAndReportsTheChange() {
        compose(route(LAT, LON, LAT + 0.01, LON));
        OrderContentView sheet = contentSheet();
        sheet.refresh();
        View destination = sheet.findViewById(R.id.order_content_edit_to);
        destination.performClick();  // not editable
        sheet.setEditable(true);
        answers.put("isOrderAwaitingDriver", true);
        destination.performClick();
        assertEquals(asList("showErrorRes", "showErrorRes"), calls);
        answers.clear();
        // Only calls is cleared, so args keeps its two earlier entries and the calls after this
        // line start at args index 2: onOrderEditStarted at 2, setBottomButtonState at 3 and 5,
        // onOrderEdited at 4.
        calls.clear();
        destination.performClick();
        // The destination tap starts an edit of the arrival pin and puts the sheet in done mode;
        // the third argument is run once the map can take the pin.
        assertEquals(PinPointType.ARRIVAL, args.get(2)[0]);
        assertTrue(sheet.isDoneMode());
        ((Runnable) args.get(2)[2]).run();  // the map is ready for the pin
        Runnable done = (Runnable) args.get(3)[1];
        // The route is changed before done runs, so the sheet sees a different destination and
        // reports onOrderEdited, then resets the bottom button with false, null, false, false and
        // leaves done mode.
        OrderManager.getInstance().updateRoute(route(LAT, LON, LAT + 0.02, LON));  // the pin picked another destination
        sheet.setDoneButtonClicked(true);  // as onDoneClick
        done.run();
        assertEquals(asList("onOrderEditStarted", "setBottomButtonState", "onOrderEdited", "setBottomButtonState"), calls);
        assertEquals(asList(false, null, false, false), asList(args.get(5)));  // the host confirms it (onOrderChanged)
        assertFalse(sheet.isDoneMode());
    }

    @Test
    public void chatSendsToTheDriverAndCountsHisMessagesThatCameWhileHidden() throws Exception {
        placeOrder();
        ChatView chat = new ChatView(activity);
        chat.setListener(listener(ChatView.Listener.class));
        chat.setDisplayState(SlidingPanel.DisplayState.VISIBLE);
        TextView status = chat.findViewById(R.id.chat_view_offline);
        ViewGroup messages = chat.findViewById(R.id.chat_view_messages);
        send(chat, "At gate 3");  // no crew yet: the server refuses
        await(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("The message was not sent", text(status));
        advance(10);  // a crew is assigned
        send(chat, "At gate 3");
        // Two children: the sent message and the driver's echoing reply, after which the offline
        // line is hidden again.
        await(() -> messages.getChildCount() == 2);
        assertEquals("Driver: Driver 1: got it (At gate 3)", text(messages.getChildAt(1)));
        assertEquals(View.GONE, status.getVisibility());
        chat.setDisplayState(SlidingPanel.DisplayState.HIDDEN);
        // The driver's message arrives while the chat is hidden, so setMessages counts it as
        // unread; showing the chat again clears the count.
        advance(70);  // the driver says he is here
        chat.setMessages(OrderManager.getInstance().getChatMessages());
        assertEquals(1, chat.getUnreadCount());
        chat.setDisplayState(SlidingPanel.DisplayState.VISIBLE);
        assertEquals(0, chat.getUnreadCount());
    }

    @Test
    public void accelerationSendsTheRaisedPriceAndRetriesItAfterAnError() {
        MapOrderPanel panel = new MapOrderPanel(activity);
        panel.setAccelerationCompletedListener(listener(MapOrderPanel.Listener.class));
        for (int id : new int[] {R.id.map_order_panel_title, R.id.map_order_panel_minus, R.id.map_order_panel_plus,
                R.id.map_order_panel_plus, R.id.map_order_panel_accelerate}) {
            panel.findViewById(id).performClick();
        }
        assertEquals(150, panel.getLastAccelerationValue(), 0);  // never below one step of 50
        assertTrue(panel.isAccelerating());
        assertFalse(panel.findViewById(R.id.map_order_panel_accelerate).isEnabled());
        panel.showError(new IOException("timeout"));
        assertFalse(panel.isAccelerating());
        panel.findViewById(R.id.map_order_panel_retry).performClick();
        assertEquals(asList("onRetryClicked", "onRetryClicked"), calls);
        assertEquals(150, panel.getLastAccelerationValue(), 0);
        panel.finishAcceleration();
        assertTrue(panel.findViewById(R.id.map_order_panel_accelerate).isEnabled());
    }

    @Test
    public void mapGeocodesOnlyTheCameraMovesItsModeAllowsAndCentresAboveTheSheet() {
        MapWrapper map = new MapFactory().create(activity, listener(MapWrapper.Listener.class));
        map.layout(0, 0, 1000, 2000);
        GeoPoint point = geo(LAT, LON);
        map.moveCamera(point, true);
        mapDrag(map);
        map.setCanGeocodeFromCurrentPosition(true);  // as showMapMode
        map.moveCamera(point, true);
        map.setCanGeocodeFromMapPosition(true);
        mapDrag(map);
        map.pauseMap();
        mapDrag(map);
        assertEquals(asList("disableFooterButton", "onGeocodeFinished", "disableFooterButton", "onGeocodeFinished"), calls);
        map.moveCamera(point, false);
        // With the map 1000 by 2000 and 400 pixels of padding at the bottom, the visible area is
        // 1600 tall, so its centre is at x 500, y 800, which must map back to the camera point.
        map.setBottomPadding(400);
        map.setShouldUseCoordinatesCorrection(true);
        MapPoint centre = map.screenToMapPoint(500, 800);
        assertEquals(asList(LAT, LON), asList(centre.getLatitude(), centre.getLongitude()));
    }

    @Test
    public void currentOrdersListsTheClientsOrdersOrOnlyThoseAskedAndOpensTheOneTapped() throws InterruptedException {
        long first = placeOrder();
        long second = placeOrder();  // the list polls them as it opens
        ViewGroup all = openCurrentOrders(host -> CurrentOrdersActivity.start(host, "menu"));
        assertEquals(asList("Order " + first + ": waiting_confirm", "Order " + second + ": waiting_confirm"),
                asList(text(all.getChildAt(0)), text(all.getChildAt(1))));
        ViewGroup asked = openCurrentOrders(host -> CurrentOrdersActivity.start(host, new long[] {second}));
        assertEquals(1, asked.getChildCount());
        assertEquals("Order " + second + ": waiting_confirm", text(asked.getChildAt(0)));
        // Tapping a row makes that order the active one, able to be requested, and starts
        // SelectCrewActivity from the list's own activity.
        all.getChildAt(0).performClick();  // the tapped order opens on the order screen, as the active order
        assertEquals(first, OrderManager.getInstance().getOrderId());
        assertTrue(OrderManager.getInstance().canRequestOrder());  // its cost, not the one of the order created before
        assertEquals(SelectCrewActivity.class.getName(), shadowOf((Activity) all.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void penaltyAndPreorderDialogsHandTheChoiceToTheirListeners() {
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            PenaltyDialog penalty = new PenaltyDialog();
            penalty.setListener(listener(PenaltyDialog.Listener.class));
            penalty.setPenalty(100);
            press(penalty, button);
        }
        PreorderDialog preorder = new PreorderDialog();
        preorder.setListener(listener(PreorderDialog.Listener.class));
        preorder.setSuggestedTime(System.currentTimeMillis() + 30 * 60000);
        press(preorder, DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("onConfirm", "onDismiss", "onPeriodSelected"), calls);
        assertEquals(30, args.get(2)[0]);
    }

    // ---- helpers

    /** A listener that records its void calls and answers its queries from {@link #answers} (else false or null). */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        // Each call is answered by the lambda; the proxy implements only the given interface.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, a) -> {
            // Object's methods are answered here and not recorded, so equals is identity, hashCode
            // is the identity hash and toString is the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == a[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            // Only void methods are recorded; queries leave calls and args untouched.
            if (method.getReturnType() == void.class) {
                calls.add(method.getName());
                args.add(a);
            }
            // An unanswered boolean query gets false because a null returned for a primitive
            // return type would throw on unboxing; other types get null.
            return answers.getOrDefault(method.getName(), method.getReturnType() == boolean.class ? false : null);
        });
    }

    private OrderControlView controlBar() {
        OrderControlView bar = new OrderControlView(activity);
        bar.setListener(listener(OrderControlView.Listener.class));
        return bar;
    }

    private OrderContentView contentSheet() {
        OrderContentView sheet = new OrderContentView(activity);
        sheet.setListener(listener(OrderContentView.Listener.class));
        return sheet;
    }

    /** A drag on the sheet from y to y, each touch handed to the helper as onDraggableTouch does, a frame between. */
    private static void drag(AnimatorHelper helper, OrderContentView.Listener host, InterceptableFrameLayout sheet, float from, float to) {
        // Down at from, then a move and an up at to, all at x 500.
        for (MotionEvent touch : asList(touch(MotionEvent.ACTION_DOWN, from), touch(MotionEvent.ACTION_MOVE, to), touch(MotionEvent.ACTION_UP, to))) {
            // On the up the helper is released first and still receives the up through onDrag
            // afterwards.
            if (touch.getAction() == MotionEvent.ACTION_UP) {
                helper.release(sheet);
            }
            // Each touch reaches the helper wrapped in a fresh OrderView that names the sheet as
            // the intercepting view.
            OrderView state = new OrderView();
            state.interceptView = sheet;
            state.motionEvent = touch;
            helper.onDrag(state, host);
            // A frame after each touch runs the layout and posted animation steps the touch
            // triggered.
            frame();
        }
    }

    /** A hand drag of the map by 200 pixels down. */
    private static void mapDrag(MapWrapper map) {
        // Down at y 1000, then move and up at 1200, all at x 500.
        for (MotionEvent touch : asList(touch(MotionEvent.ACTION_DOWN, 1000), touch(MotionEvent.ACTION_MOVE, 1200), touch(MotionEvent.ACTION_UP, 1200))) {
            map.dispatchTouchEvent(touch);
        }
    }

    private static MotionEvent touch(int action, float y) {
        // Down time and event time are both now, so the events carry no elapsed time; metaState is
        // 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 500, y, 0);
    }

    /** Runs a frame: layout passes and what is posted. */
    private static void frame() {
        // Idles the main looper for 20 ms, running whatever comes due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both read as false.
     */
    private static List<Boolean> shown(View parent, int... ids) {
        List<Boolean> shown = new ArrayList<>();
        for (int id : ids) {
            shown.add(parent.findViewById(id).getVisibility() == View.VISIBLE);
        }
        return shown;
    }

    private static void send(ChatView chat, String text) {
        ((TextView) chat.findViewById(R.id.chat_view_input)).setText(text);
        chat.findViewById(R.id.chat_view_send).performClick();
    }

    private void press(DialogFragment dialog, int button) {
        // Idling commits the fragment transaction so getDialog returns the built dialog; idling
        // after the click lets it dismiss before another dialog is shown under the same tag.
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        idleMain();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idleMain();
    }

    private ViewGroup openCurrentOrders(Consumer<Activity> start) throws InterruptedException {
        start.accept(activity);
        // The start call only records the intent on the host; the screen is then built from that
        // intent, and the list fills asynchronously, hence the await.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurrentOrdersActivity.class.getName(), intent.getComponent().getClassName());
        ViewGroup list = Robolectric.buildActivity(CurrentOrdersActivity.class, intent).setup().get().findViewById(R.id.current_orders_list);
        await(() -> list.getChildCount() > 0);
        return list;
    }

    private void advance(long seconds) {
        // Moves the dispatch clock, then reloads the order state and blocks so OrderManager
        // reflects the change before the test reads it.
        server.dispatch.advance(seconds);
        Completable.wrap(OrderManager.getInstance().loadOrderState()).blockingAwait();
    }

    /** Places an order for a short trip through the dispatch stand-in; its id. */
    private static long placeOrder() {
        // A trip 0.01 degrees of latitude north; the order is sent and awaited, and its id is read
        // back from OrderManager.
        compose(route(LAT, LON, LAT + 0.01, LON));
        Single.wrap(OrderManager.getInstance().sendOrder()).blockingGet();
        return OrderManager.getInstance().getOrderId();
    }

    private static void compose(RouteInfo route) {
        // The new config replaces the one OrderManager holds, with only the route set.
        OrderConfig config = new OrderConfig(null);
        config.setRouteInfo(route);
        OrderManager.getInstance().setOrderConfig(config);
    }

    private static GeoPoint geo(double lat, double lon) {
        GeoPoint point = new GeoPoint();
        point.setLatitude(lat);
        point.setLongitude(lon);
        return point;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms sleep, about five seconds, idling the main looper each round;
        // the assertion fails the test if the condition never holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleMain();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
