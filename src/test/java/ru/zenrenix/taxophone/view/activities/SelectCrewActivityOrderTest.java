/*
 * Drives SelectCrewActivity end to end under Robolectric: each test opens the screen through
 * MainActivity, a relaunch or one of the static start methods, then taps views and buttons found
 * by text. It advances the dispatch clock and waits for texts and dialogs to appear. Each test
 * then checks both the screen and the orders the server recorded, reading and writing the server's
 * private fields by reflection. Availability is changed by toggling crews' onDuty flags, posting a
 * trip for another rider or unlinking a driver from an order. Tariffs are a static map shared by
 * all tests, so the test that edits one restores it in a finally block.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import session.SessionHolder;
import states.MarkersDisplayType;
import taxiserver.Dispatch;

/**
 * SelectCrewActivity's caller jobs and its order jobs, opened as MainActivity
 * opens it and used as a person would, against the dispatch stand-in. Crew 1 (Economy) waits 0.4 km
 * north of the route's start: on the dispatch clock it is assigned at 10 s, drives from 20 s, is at
 * the door at 77 s, takes the client in at 137 s and ends the 1.45 km trip at 310 s.
 */
public class SelectCrewActivityOrderTest extends SelectCrewTestBase {

    /** How often a caller's finish and deactivate callbacks ran; the screen holds them weakly, so the test holds them. */
    private final int[] calls = new int[2];
    /**
     * JUnit builds a new instance for each test, so both counters start at zero in every test;
     * index 0 counts finish calls and index 1 counts deactivate calls.
     */
    private final BaseActivity.Callback finished = () -> calls[0]++;
    private final BaseActivity.Callback deactivated = () -> calls[1]++;

    @Test
    public void callerHearsOnceThatTheOrderItOpenedEndedAfterItsStatesShowed() {
        // The start and end points are typed as raw coordinates, with the end 0.01° north of the
        // start.
        openMain();
        ((EditText) main.findViewById(R.id.main_from)).setText(LAT + ", " + LON);
        ((EditText) main.findViewById(R.id.main_to)).setText((LAT + 0.01) + ", " + LON);
        main.findViewById(R.id.main_order).performClick();
        // This call also takes the order button's start intent off the queue, so the check after
        // the order ends reads the FinishOrderActivity start and not this one.
        shadowOf(main).getNextStartedActivity();  // the screen as MainActivity opens it; here a caller of its own opens it
        SelectCrewActivity.start(main, finished);
        placeOrder(follow(), "Driver 1");
        // Each step waits until just past a point on the timeline in the class comment: 12 is past
        // the 10 s assignment, 25 is past the 20 s departure and 80 is past the 77 s arrival at
        // the door.
        for (String[] step : new String[][] {{"12", "A car is assigned"}, {"25", "The car is on its way"},
                {"80", "The car is waiting for you"}}) {
            clockAt(Long.parseLong(step[0]));
            waitForText(step[1]);
        }
        // None of the states shown so far counts as the end of the order, so the finish callback
        // has not run yet.
        assertEquals(0, calls[0]);
        // 312 s is just past the trip's end at 310 s.
        clockAt(312);
        waitFor(() -> screen.get().isFinishing());
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Exactly one call proves that the order's end is reported once, not once per poll that
        // sees it.
        assertEquals(1, calls[0]);
    }

    @Test
    public void callerOfTwoCallbacksHearsBothOnceWhenTheRestoredOrderIsCancelledFree() {  // without a fee
        // No clock step follows, so the order is cancelled while it is still searching for a car,
        // before the 10 s assignment, and no fee applies.
        placeOrder(orderRoute(), "Driver 1");
        relaunch();  // the launch opens the live order; a caller then opens it with its two callbacks
        SelectCrewActivity.startWithCallbacks(main, finished, deactivated);
        SelectCrewActivity activity = follow();
        waitForText("Looking for a car");
        activity.findViewById(R.id.order_control_cancel).performClick();
        waitForText("Keep the order");
        activity.findViewById(R.id.chat_panel_confirm).performClick();
        waitForText("aborted");
        assertEquals("Cancelled by the client", field(serverOrders().get(0), "abortMessage"));
        // A zero debt on the session user's rider record shows that nothing was charged; the 0
        // delta makes this an exact double comparison.
        assertEquals(0, server.dispatch.rider(server.user(SessionHolder.getInstance().getUserId())).debt, 0);
        waitFor(() -> dialogText().contains("Cancelled by the client") && activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The finish and deactivate callbacks each ran exactly once.
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void fromAChatNoticeTheScreenOpensStraightIntoTheChat() {
        placeOrder(orderRoute(), "Driver 1");
        // At 12 s the crew has been assigned, so there is a driver for the chat to name.
        clockAt(12);
        waitForText("A car is assigned");
        SelectCrewActivity.startForOrder(main);
        follow();
        waitForText("Driver 1, Kia Rio, A101AA");
        assertTrue(screenText().contains("Send"));
        clockAt(25);  // a poll with a new state leaves the control bar out
        // The raw state name appears in the chat header, and the assertion below shows the control
        // bar stayed hidden.
        waitForText("moving_to_source_address");
        assertFalse(screenText().contains("Cancel the order"));
        clockAt(80);  // the driver writes; the chat reads the messages every 5 s
        waitFor(() -> {
            // Each wait step idles the main looper by one second, so the 5 s message reads come
            // due while the condition is polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screenText().contains("Driver: I am here: Kia Rio, A101AA");
        });
        clockAt(150);  // the chat follows the order
        // At 150 s, past the 137 s pickup, the chat's order line ends with the new state.
        waitFor(() -> ((TextView) screen.get().findViewById(R.id.chat_view_order)).getText().toString().endsWith(": client_inside"));
    }

    @Test
    public void modeIsLaunchDialogWithNothingToShow() {
        // No route is typed before the screen is opened.
        openMain();
        SelectCrewActivity.startForOrder(main);  // no order and no route
        follow();
        assertTrue(dialogText().contains("No order to show"));
        tap("Back");  // the screen, with no panels set up, closes
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void modeIsAutoSearchWhenCrewsMayNotBePicked() {
        // commit() writes the preference synchronously, so it is in place before orderRoute opens
        // the screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("manual_crew_selection", false).commit();
        orderRoute();
        waitForText("Looking for a car automatically");
        waitFor(() -> serverOrders().size() == 1);
        // The server's order carries autoSearch true even though no crew was picked.
        assertEquals(true, field(serverOrders().get(0), "autoSearch"));
        assertFalse(screenText().contains("Driver 1"));
    }

    @Test
    public void pickedCrewOfTheListedOnesIsTheOneOrdered() {  // new order
        SelectCrewActivity activity = orderRoute();
        waitForText("Driver 7");
        String list = screenText();
        // The expected ordering puts the 1 min offer above the 3 min one; the whole list is passed
        // as the failure message.
        assertTrue(list, list.indexOf("Driver 1, Kia Rio A101AA: 1 min, 150.00") < list.indexOf("Driver 4, Kia Rio A104AA: 3 min, 150.00"));
        crew("Driver 4").performClick();
        View order = activity.findViewById(R.id.universal_action_button);
        order.performClick();
        assertFalse(order.isEnabled());  // for the whole run
        waitForText("My orders");
        Object placed = serverOrders().get(0);
        // The id of the crew on the placed order matches the Driver 4 row that was tapped.
        assertEquals(4, field(field(placed, "crew"), "id"));
        assertEquals(false, field(placed, "autoSearch"));
        // Once the order is placed, the order button is no longer shown.
        assertFalse(order.isShown());
    }

    @Test
    public void autoSearchPlacesAnOrderWithoutAPickAndFollowsIt() {
        SelectCrewActivity activity = orderRoute();
        waitForText("Driver 1");
        tap("Choose a car");  // the sheet opens
        tap("Find me a car automatically");
        waitForText("Looking for a car automatically");
        // While the search runs automatically, the map shows the ripple animation rather than crew
        // markers.
        assertEquals(MarkersDisplayType.RIPPLE_ANIMATION, map(activity).getMarkersDisplayingType());
        waitFor(() -> !serverOrders().isEmpty());
        assertEquals(true, field(serverOrders().get(0), "autoSearch"));
        clockAt(12);
        waitForText("A car is assigned");
    }

    @Test
    public void aSearchLongerThanTheSetMinutesOffersHelpOnce() throws Exception {
        placeOrder(orderRoute(), "Driver 1");
        Object order = serverOrders().get(0);
        // Every crew near the start is taken off duty, so the order left by its driver can find no
        // one.
        for (Dispatch.Crew crew : server.dispatch.crews(LAT, LON)) {
            crew.onDuty = false;
        }
        dropDriver(order);  // no car is free: the order searches again
        relaunch();  // started again, the app does not know since when the order searches
        waitFor(() -> dialogText().contains("No car has been found for 3 min. Speed up the search?"));
        tap("Wait");
        Thread.sleep(3500);  // an order poll later
        idleMain();
        // An empty dialog text after "Wait" and another poll shows the offer does not come back.
        assertEquals("", dialogText());
        assertTrue(screenText().contains("Order " + field(order, "id") + ": new"));
    }

    @Test
    public void noticesOfAQueuedOrderAndOfAFamilyOrderShowOnce() throws Exception {
        placeOrder(orderRoute(), "Driver 1");
        Object order = serverOrders().get(0);
        List<Dispatch.Crew> fleet = server.dispatch.crews(LAT, LON);
        // Crew 4 is now busy with another rider's trip and crew 7 goes off duty; with crew 1
        // dropped as well, Economy has no free car.
        anotherRiderTakes(4);
        fleet.get(6).onDuty = false;
        dropDriver(order);  // Economy's only car on duty is on another trip
        waitForText("Your order is in the queue. A car will be assigned as soon as one is free.");
        // Putting crew 1 back on duty ends the queue and leads to an assignment.
        fleet.get(0).onDuty = true;
        waitForText("A car is assigned");
        set(order, "familyMemberId", "7");
        set(order, "familyMemberName", "Anna");
        // 150 s is past the 137 s pickup.
        clockAt(150);  // the client is inside
        waitForText("This order was placed for Anna");
        // Ten idle seconds are enough for the family notice to go away, and it does not show
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(screenText().contains("This order was placed for Anna"));
    }

    @Test
    public void atLaunchTheLiveOrderIsRestoredAndItsTextShared() {  // restoring
        placeOrder(orderRoute(), "Driver 1");
        SelectCrewActivity activity = relaunch();
        waitForText("Order " + field(serverOrders().get(0), "id") + ": waiting_confirm");
        // A restored order opens on its status, not on crew picking.
        assertFalse(screenText().contains("Choose a car"));
        tap("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text sent to the chooser is the offer line of the ordered crew, read from the
        // chooser's wrapped intent.
        assertEquals("Driver 1, Kia Rio A101AA: 1 min, 150.00",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRouteOrderedBeforeTheLaunchHasLoadedOpensNoOtherOrder() {
        placeOrder(orderRoute(), "Driver 1");
        closeScreens();  // started again on a slow link: the stand-in answers only once the user has ordered
        synchronized (server) {
            openMain();
            ((EditText) main.findViewById(R.id.main_from)).setText(LAT + ", " + LON);
            ((EditText) main.findViewById(R.id.main_to)).setText((LAT + 0.02) + ", " + LON);
            main.findViewById(R.id.main_order).performClick();
        }
        follow();
        // The bonuses text shows that the launch data has loaded before the check for started
        // screens.
        waitFor(() -> MainActivityTest.screenText(main.findViewById(R.id.main_content)).contains("No bonuses yet"));  // loaded
        // A null here means nothing, including the live order, was opened on top of the user's own
        // order.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void chatWithTheDriverAndSeeHimOnTheMap() {
        SelectCrewActivity activity = placeOrder(orderRoute(), "Driver 1");
        clockAt(80);
        waitForText("The car is waiting for you");
        TextView unread = activity.findViewById(R.id.order_control_msg_count);
        // At 80 s the driver has written one message, shown as the unread count.
        assertEquals("1", unread.getText().toString());
        activity.findViewById(R.id.order_control_chat).performClick();
        waitForText("Driver 1, Kia Rio, A101AA");
        ((EditText) activity.findViewById(R.id.chat_view_input)).setText("At gate 3");
        tap("Send");
        waitForText("Driver: Driver 1: got it (At gate 3)");
        assertTrue(screenText().contains("You: At gate 3"));
        // The server holds three messages: the driver's arrival message, the client's "At gate 3"
        // and the driver's reply.
        assertEquals(3, ((List<?>) field(serverOrders().get(0), "messages")).size());
        tap("The driver");
        assertTrue(screenText().contains("Driver's location"));
        waitForText("The driver: 55.7");  // where the crew is, from the next poll
        assertEquals(MarkersDisplayType.DRIVER_LOCATION, map(activity).getMarkersDisplayingType());
        tap("Back");
        assertTrue(screenText().contains("You: At gate 3"));
        tap("Close");
        waitForText("Call the driver");
        // Once the chat has been opened, the unread counter is hidden.
        assertFalse(unread.isShown());
        tap("Cancel the order");  // the chat closed, the cancel panel opens
        waitForText("Keep the order");
    }

    @Test
    public void calledDriverGetsTheRequestAndTheButtonTurnsToShare() {
        SelectCrewActivity activity = placeOrder(orderRoute(), "Driver 1");
        clockAt(12);
        waitForText("Call the driver");
        tap("Call the driver");
        waitForText("Call request sent. The driver will call you.");
        // After the call request is sent, the same action button is relabelled Share.
        assertEquals("Share", ((TextView) activity.findViewById(R.id.order_control_action)).getText().toString());
    }

    @Test
    public void cancelAfterTheCrewIsAssignedTellsTheFeeFirst() {  // with a fee
        SelectCrewActivity activity = placeOrder(orderRoute(), "Driver 1");
        clockAt(12);
        waitForText("A car is assigned");
        // The fee warning appears only once the car is assigned, here at 12 s.
        waitForText("A cancellation fee applies if you cancel now.");
        activity.findViewById(R.id.order_control_cancel).performClick();
        waitForText("Keep the order");
        activity.findViewById(R.id.chat_panel_confirm).performClick();
        waitFor(() -> dialogText().contains("Cancelling now costs a fee of 100.00."));
        // No abort message yet: the first confirmation only brings up the fee dialog and cancels
        // nothing.
        assertNull(field(serverOrders().get(0), "abortMessage"));
        tap("Cancel order");
        waitFor(() -> dialogText().contains("Order cancelled"));
        assertEquals("Cancelled by the client, fee 100.00", field(serverOrders().get(0), "abortMessage"));
        // The 100.00 fee named in the dialog becomes the rider's debt.
        assertEquals(100, server.dispatch.rider(server.user(SessionHolder.getInstance().getUserId())).debt, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoFreeCarAPreOrderIsPlacedForTheSuggestedTimeAndMayBeAccelerated() {
        SelectCrewActivity activity = orderRoute();
        waitForText("Driver 1");
        noFreeEconomyCar();
        activity.findViewById(R.id.universal_action_button).performClick();
        waitFor(() -> dialogText().contains("No free cars now"));
        tap("Order");
        waitForText("My orders");
        Object preOrder = serverOrders().get(0);
        assertEquals(true, field(preOrder, "preOrder"));
        // The pre-order's time is more than 20 minutes ahead: 20 × 60000 ms = 1,200,000 ms past
        // the current time.
        assertTrue((long) field(preOrder, "time") > System.currentTimeMillis() + 20 * 60000);
        relaunch();
        waitForText("Faster");
        tap("Faster");
        tap("Raise the price to find a car faster");
        tap("+50");
        tap("Raise the price");
        assertTrue(screenText().contains("Raised by 50, looking for a car…"));
        // The raise is checked by polling because it reaches the server's order asynchronously.
        waitFor(() -> (double) field(preOrder, "raise") == 50);
    }

    @Test
    public void aPriceRisenBeforeARetryIsAskedAboutFirst() {  // the retry
        SelectCrewActivity activity = orderRoute();
        waitForText("Driver 1");
        List<Dispatch.Crew> fleet = noFreeEconomyCar();
        activity.findViewById(R.id.universal_action_button).performClick();
        waitFor(() -> dialogText().contains("No free cars now"));
        // Index 3 holds crew 4; it comes back before the retry.
        fleet.get(3).onDuty = true;  // crew 4 is back, and Economy's minimum is up to 250
        double[] economy = tariff(1);
        // The listed price was 150.00, so 250 here gives the "100.00 more" in the dialog (250 −
        // 150).
        economy[4] = 250;
        try {
            tap("Try again");
            waitFor(() -> dialogText().contains("The trip now costs 100.00 more."));
            tap("Decline");
            // Declining places nothing and leaves the order button enabled for another try.
            assertTrue(serverOrders().isEmpty());
            View order = activity.findViewById(R.id.universal_action_button);
            assertTrue(order.isEnabled());
            order.performClick();
            waitFor(() -> dialogText().contains("The trip now costs 100.00 more."));
            tap("Accept");
            waitFor(() -> !serverOrders().isEmpty());
        } finally {
            // TARIFFS is static and the array is edited in place, so later tests would see 250
            // unless it is restored here.
            economy[4] = 150;
        }
        Object placed = serverOrders().get(0);
        assertEquals(4, field(field(placed, "crew"), "id"));
        // The order was placed at the raised price: 250, not the 150 offered at first.
        assertEquals(250, server.user(SessionHolder.getInstance().getUserId()).order((String) field(placed, "uid")).price, 0);
    }

    @Test
    public void aFailedOrderIsToldAndLeavesTheScreen() {  // failing, given up
        SelectCrewActivity activity = orderRoute();
        waitForText("Driver 4");
        crew("Driver 4").performClick();
        // Index 3 holds crew 4; it goes off duty after being picked but before the order is sent.
        server.dispatch.crews(LAT, LON).get(3).onDuty = false;  // the picked crew goes off duty meanwhile
        activity.findViewById(R.id.universal_action_button).performClick();
        waitFor(() -> dialogText().contains("The order could not be created."));
        tap("OK");
        assertTrue(activity.isFinishing());
        // Second half: a fresh screen on which the no-free-car dialog is dismissed with Cancel.
        activity = orderRoute();
        waitForText("Driver 1");
        noFreeEconomyCar();
        activity.findViewById(R.id.universal_action_button).performClick();
        waitFor(() -> dialogText().contains("No free cars now"));
        tap("Cancel");
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Neither the failed order nor the cancelled one left an order on the server.
        assertTrue(serverOrders().isEmpty());
    }

    // ---- helpers

    /** Picks the crew whose offer starts with the driver's name and taps the order button; waits until it is placed. */
    private SelectCrewActivity placeOrder(SelectCrewActivity activity, String driver) {
        // Waiting for the driver's text first makes sure the crew list has loaded before it is
        // searched.
        waitForText(driver);
        crew(driver).performClick();
        activity.findViewById(R.id.universal_action_button).performClick();
        // "My orders" appearing is taken as the sign that the order is placed; the activity is
        // returned so calls can be chained.
        waitForText("My orders");
        return activity;
    }

    private TextView crew(String driver) {
        ViewGroup items = screen.get().findViewById(R.id.crew_list_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Matching the name followed by a comma keeps a name from matching a longer one it
            // prefixes, such as "Driver 1" against "Driver 10, …". Each row is assumed to be a
            // TextView.
            if (((TextView) items.getChildAt(i)).getText().toString().startsWith(driver + ",")) {
                return (TextView) items.getChildAt(i);
            }
        }
        // On a miss the test fails with the whole screen text, so the missing row can be seen.
        throw new AssertionError("no " + driver + " in the list:\n" + screenText());
    }

    private static MapWrapper map(SelectCrewActivity activity) {
        // The map view is taken to be the first child of the map container.
        return (MapWrapper) ((ViewGroup) activity.findViewById(R.id.select_crew_activity_map_container)).getChildAt(0);
    }

    /** Another rider takes Economy crew 1 for a half-hour trip, and crews 4 and 7 go off duty. */
    private List<Dispatch.Crew> noFreeEconomyCar() {
        List<Dispatch.Crew> fleet = server.dispatch.crews(LAT, LON);
        anotherRiderTakes(1);
        // A chained assignment takes both index 3 (crew 4) and index 6 (crew 7) off duty.
        fleet.get(3).onDuty = fleet.get(6).onDuty = false;
        return fleet;
    }

    /** The driver of the order leaves it and goes off duty. */
    private void dropDriver(Object order) throws Exception {
        // Both sides of the link are cleared, the crew's order and the order's crew, so neither
        // still points at the other.
        Dispatch.Crew crew = (Dispatch.Crew) field(order, "crew");
        crew.onDuty = false;
        set(crew, "order", null);
        set(order, "crew", null);
    }

    private static void set(Object record, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the record's own class, not inherited
        // ones; a missing name throws NoSuchFieldException.
        Field field = record.getClass().getDeclaredField(name);
        // setAccessible lets the test write private fields of the server's records.
        field.setAccessible(true);
        field.set(record, value);
    }

    /** Another rider takes the crew for a half-hour trip. */
    private void anotherRiderTakes(int crewId) {
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl() + "/dispatch/orders").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            // The request is sent as a user other than the session's, so the trip takes the crew
            // without becoming this test's order.
            post.setRequestProperty("X-User-Id", "another-rider");
            try (OutputStream out = post.getOutputStream()) {
                // The route runs from the start point to 0.1° north of it.
                out.write(("{crewId: " + crewId + ", route: {points: [{latitude: " + LAT + ", longitude: " + LON + "}, {latitude: "
                        + (LAT + 0.1) + ", longitude: " + LON + "}]}}").getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the reply; any status other than 200
            // fails the test.
            assertEquals(200, post.getResponseCode());
        } catch (java.io.IOException e) {
            // The IOException is wrapped in an AssertionError so callers need not declare it and
            // the test fails with the cause.
            throw new AssertionError(e);
        }
    }

    /** The dispatch stand-in's tariff of a crew type: base, per km, per minute, minimum, cancel fee. */
    @SuppressWarnings("unchecked")
    private static double[] tariff(int crewTypeId) {
        try {
            // TARIFFS is read from the Dispatch class itself; get(null) works because the field is
            // static.
            Field tariffs = Dispatch.class.getDeclaredField("TARIFFS");
            tariffs.setAccessible(true);
            // The array returned is the one held in the map, so writes through it change the
            // prices the server quotes.
            return ((Map<Integer, double[]>) tariffs.get(null)).get(crewTypeId);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }
}
