package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.wallet.PaymentsClient;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import location.LocationProvider;
import models.MapPoint;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import session.SessionHolder;
import states.OrderSearchType;
import taxiserver.Dispatch;
import taxiserver.TaxiServer;

/**
 * SelectCrewActivity's other jobs and its error branches, opened as MainActivity opens
 * it and used as a person would, against the dispatch stand-in. Crew 1 waits 0.4 km north of the
 * route's start: assigned at 10 s on the dispatch clock, the client in at 137 s, the trip over at 310 s.
 */
public class SelectCrewActivityFlowTest extends SelectCrewTestBase {

    /**
     * The order screen under test, set by placeOrder or orderRoute at the start of each test and
     * read by tap, touch, nextStarted, mapCentre and mapPoint.
     */
    private SelectCrewActivity activity;

    @Test
    public void aDebtTheBalanceCannotPaySendsTheCancelToTopUp() {  // insufficient funds
        placeOrder();
        rider().debt = 50;  // an earlier cancel's fee; there is no cashless account to pay it from
        await(() -> OrderManager.getInstance().getOrderValue("debt") > 0);
        // Cancel opens the panel, the confirm asks for the cancel's fee, and "Cancel order"
        // accepts that fee, which the balance cannot cover.
        tap(R.id.order_control_cancel);
        tap(R.id.chat_panel_confirm);
        tap("Cancel order");  // this cancel's own fee
        awaitDialog("Top up your balance to place the order.");
        tap("Top up");
        // nextStarted removes the started intent from the list, so each start is checked only
        // once.
        assertEquals(FundsFillingActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
        assertEquals(50, rider().debt, 0);
        assertNull(field(serverOrders().get(0), "abortMessage"));  // not cancelled
    }

    @Test
    public void anUnpaidDebtAtOrderingAsksToChooseAPayment() {
        rider().debt = 50;
        activity = orderRoute();
        tap(R.id.universal_action_button);
        awaitDialog("The order needs a payment first.");
        tap("Choose payment");
        assertEquals(PaymentOptionsActivity.class.getName(), nextStarted());
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void aFraudWarningShowsTheServersReasonAndExitLeavesForTheMainScreen() {
        // With manual crew selection off, the screen searches and orders as soon as it opens, so
        // the fraud dialog appears without any tap on the action button.
        prefs().edit().putBoolean("manual_crew_selection", false).commit();  // the search is automatic
        rider().fraudWarning = true;
        activity = orderRoute();
        awaitDialog("orders from this device were reported as fraud");
        tap("Exit");
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void aBlockedClientsOrderIsRefused() {
        rider().blocked = true;
        activity = orderRoute();
        tap(R.id.universal_action_button);
        awaitDialog("The order was refused. Please contact the dispatcher.");
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void aHoldWaitingForTheBankOpensTheBanksPageForTheCard() {
        TaxiServer.User user = server.user(SessionHolder.getInstance().getUserId());
        user.cards.add(new TaxiServer.Card());
        user.cards.get(0).authType = "web_form";  // the bank confirms the trip's hold on its page
        PaymentManager.getInstance().getOptions().selectCard(user.cards.get(0).id);
        placeOrder();
        awaitDialog("Waiting for the bank to confirm the payment hold…");
        tap("OK");
        // The bank page is started only after OK, so it is polled with peek, which leaves the
        // intent on the list for nextStarted to take.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PaymentAuthActivity.class.getName(), nextStarted());
        assertTrue(PaymentManager.getInstance().getOrderTag().startsWith(server.getUrl() + "/bank/"));
    }

    @Test
    public void aHoldAskingForItsAmountIsConfirmedByItAndTheOrderGoesOn() {
        TaxiServer.User user = server.user(SessionHolder.getInstance().getUserId());
        user.cards.add(new TaxiServer.Card());
        // With the "amount" auth type the bank asks for the held sum back; 150.00 is the route's
        // price, Economy's minimum for the 1.45 km trip.
        user.cards.get(0).authType = "amount";
        PaymentManager.getInstance().getOptions().selectCard(user.cards.get(0).id);
        placeOrder();
        awaitDialog("Waiting for the bank to confirm the payment hold…");
        tap("OK");
        awaitDialog("Enter it to confirm the card");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.card_auth_amount)).setText("150.00");
        tap("Confirm");
        waitForText("The trip amount has been held on your card.");
        assertEquals("success", field(field(user.order(OrderManager.getInstance().getActiveOrder().getUid()), "hold"), "status"));
    }

    @Test
    public void aCardAddedFromTheOpenedSheetIsBoundAndListedThere() {  // add a card
        // With no card on file the sheet's list offers to add one, and the form is started for a
        // result.
        placeOrder();
        tap(R.id.order_content_header);  // the sheet opens with the order's editor
        tap("Add a card");  // the list asks for the card's token first
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes each entry it returns, so the loop skips any
        // earlier for-result starts until it reaches the one with request code 421.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null && started[0].requestCode == 421);
        // The form runs as a separate activity built from the captured intent and is filled with a
        // test card number, expiry and CVC.
        Activity form = Robolectric.buildActivity(AddCardActivity.class, started[0].intent).setup().get();
        ((TextView) form.findViewById(R.id.add_card_number)).setText("4242424242424242");
        ((TextView) form.findViewById(R.id.add_card_expiry)).setText("12/40");
        ((TextView) form.findViewById(R.id.add_card_cvc)).setText("123");
        form.findViewById(R.id.add_card_button).performClick();
        waitFor(form::isFinishing);
        // The form's result code is passed back to the order screen with receiveResult, without
        // any data intent.
        shadowOf(activity).receiveResult(started[0].intent, shadowOf(form).getResultCode(), null);
        waitForText("VISA •••• 4242");
        assertEquals(1, server.user(SessionHolder.getInstance().getUserId()).cards.size());
    }

    @Test
    public void theRoutesCostTappedInTheSheetGoesOnTheOrderButtonAsApproximate() {
        // Before the cost row is tapped, no "~" appears anywhere on the screen.
        activity = orderRoute();
        waitForText("Driver 1");
        assertFalse(screenText().contains("~"));
        tap(R.id.order_content_header);
        tap("Cost: 150.00");  // Economy's minimum, as the server prices the 1.45 km
        // Afterwards the footer button's title ends with the cost, prefixed with "~" to mark it as
        // approximate.
        waitFor(() -> ((TextView) activity.findViewById(R.id.footer_button_title)).getText().toString().endsWith("~150.00"));
    }

    @Test
    public void myOrdersShowsTheCountAndOpensTheCurrentOrders() {
        placeOrder();
        // Once the order is active, the count shows the single order.
        assertEquals("1", ((TextView) activity.findViewById(R.id.orders_count)).getText().toString());
        tap(R.id.orders_clickable);
        assertEquals(CurrentOrdersActivity.class.getName(), nextStarted());
        assertNull(shadowOf(activity).getNextStartedActivity());  // once
        assertTrue(activity.isFinishing());
    }

    @Test
    public void myLocationCentresTheMapOnTheDevice() {
        // The permission is granted and a device location set before the order, so the location
        // button has a position to move to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(55.80);
        here.setLongitude(37.70);
        LocationProvider.getInstance().setLocation(here);
        placeOrder();
        // Before the tap, the map centre is more than 0.01° of longitude away from the device.
        assertTrue(Math.abs(mapCentre().getLongitude() - 37.70) > 0.01);
        tap(R.id.current_location_button_clickable);
        assertEquals(55.80, mapPoint(activity.findViewById(R.id.select_crew_activity_main_container).getTop() / 2f).getLatitude(), 1e-9);  // the middle of the map above the sheet
        assertEquals(37.70, mapCentre().getLongitude(), 0.001);
    }

    @Test
    public void aLongPressOnTheMapReportsARoadEventThere() {
        placeOrder();
        // A press with no release, held for a second of main-looper time, counts as a long press
        // at y = 100.
        touch(MotionEvent.ACTION_DOWN, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // held
        awaitDialog("What is on the road here?");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> !roadEvents().isEmpty());
        assertEquals("accident", roadEvents().get(0).get("type"));
        assertTrue((double) roadEvents().get(0).get("latitude") > mapCentre().getLatitude());  // above the centre
    }

    @Test
    public void aRoadEventTappedOnTheMapShowsWhatItIs() {
        roadEvents().add(Map.of("id", 7, "type", "police", "latitude", LAT, "longitude", LON));  // at the pick-up
        placeOrder();
        // mapPoint(0) and mapPoint(1) are one pixel apart, so their latitude difference is degrees
        // per pixel, and dividing by it gives the pick-up's height on the map; for example, a top
        // edge 0.01° north of LAT at 0.0001° per pixel gives y = 100.
        MapPoint top = mapPoint(0);
        float y = (float) ((top.getLatitude() - LAT) / (top.getLatitude() - mapPoint(1).getLatitude()));  // the pick-up's height
        int[] at = new int[2];
        // touch takes window coordinates, so the map container's offset on screen is added to the
        // map-relative height.
        activity.findViewById(R.id.select_crew_activity_map_container).getLocationOnScreen(at);
        touch(MotionEvent.ACTION_DOWN, at[1] + y);
        // A down and an up at the same point count as a tap on the event's marker.
        touch(MotionEvent.ACTION_UP, at[1] + y);
        awaitDialog("Police");
    }

    @Test
    public void theSheetFollowsTheFingerUpAndOpensOnRelease() {
        placeOrder();
        View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
        // The sheet's height and top edge are read before the drag, because both are used to check
        // the result.
        int height = sheet.getHeight();
        int[] at = new int[2];
        sheet.getLocationOnScreen(at);
        // The finger lands 5 px inside the sheet's top edge; the loop then moves it to at[1]-5,
        // -15, ... -65, seven moves and 70 px of travel in total, which the sheet's height must
        // follow exactly.
        touch(MotionEvent.ACTION_DOWN, at[1] + 5);
        for (int y = at[1] - 5; y >= at[1] - 65; y -= 10) {
            touch(MotionEvent.ACTION_MOVE, y);
        }
        assertEquals(height + 70, sheet.getHeight());
        // While the finger is down the sheet only stretches; its contents, such as the route
        // summary, appear only after the release opens it.
        assertFalse(screenText().contains("Route: 2 points"));
        touch(MotionEvent.ACTION_UP, at[1] - 65);
        assertTrue(screenText().contains("Route: 2 points"));
    }

    @Test
    public void backClosesTheCancelPanelFirstThenLeavesTheOrderRunning() {
        placeOrder();
        tap(R.id.order_control_cancel);
        // Cancel opens a panel offering to keep the order, which the first back press closes
        // without leaving the screen.
        assertTrue(screenText().contains("Keep the order"));
        activity.onBackPressed();
        idleMain();
        assertFalse(screenText().contains("Keep the order"));
        assertFalse(activity.isFinishing());
        tap(R.id.order_content_header);  // the sheet unfolds and its states go on
        // At 25 s on the dispatch clock the assigned car is on its way to the pick-up.
        clockAt(25);
        await(() -> screenText().contains("The car is on its way"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(field(serverOrders().get(0), "abortMessage"));
    }

    @Test
    public void theMenuButtonOpensTheSideMenuWithThisScreenMarkedWhoseItemOpensIt() {
        activity = orderRoute();
        tap(R.id.menu_button);
        DrawerLayout drawer = activity.findViewById(R.id.menu_drawer_layout);
        for (int frame = 0; frame < 30; frame++) {  // no frames are drawn here: the drawer's slide is stepped
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The drawer's child at index 1 is the order item, and its bold style marks it as the
        // current screen.
        TextView item = (TextView) ((ViewGroup) activity.findViewById(R.id.menu_drawer)).getChildAt(1);
        assertEquals("Order a taxi", item.getText().toString());
        assertEquals(Typeface.BOLD, item.getTypeface().getStyle());
        item.performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());  // the order screen folds its panels first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));  // the fold, then a second
        // After the fold, the item starts this screen again and the current one finishes.
        assertEquals(SelectCrewActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFinishedTripOpensTheFinishScreenWhichSettlesIt() {  // 100 bonuses, the rest by the second of two cards
        PaymentManager pm = PaymentManager.getInstance();
        server.user(SessionHolder.getInstance().getUserId()).clients.get(0).bonusBalance = 500;
        pm.getOptions().setUseBonus(true);
        pm.setBonusAmount(100);
        for (String number : new String[] {"4242424242424242", "5555555555554444"}) {
            Single.wrap(pm.addCard(new CardForGate(number, "12/40", "123", "A"), Single.wrap(pm.getPublicKey()).blockingGet())).blockingGet();
        }
        List<TaxiServer.Card> cards = server.user(SessionHolder.getInstance().getUserId()).cards;
        // The second card, the one ending 4444, is selected, so the test can tell it apart from
        // the default.
        pm.getOptions().selectCard(cards.get(1).id);
        placeOrder();
        // The client gets in at 137 s, so by 300 s the screen shows the raw state, its label and
        // no cancel offer.
        clockAt(300);
        await(() -> screenText().contains("client_inside"));
        assertTrue(screenText().contains("On the trip"));
        assertFalse(screenText().contains("Cancel the order"));
        // The trip ends at 310 s; at 312 s the screen starts the finish screen and finishes
        // itself.
        clockAt(312);  // the trip is over
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        ActivityController<FinishOrderActivity> finish = Robolectric.buildActivity(FinishOrderActivity.class, next).setup();
        TaxiServer.Order order = server.user(SessionHolder.getInstance().getUserId()).order(OrderManager.getInstance().getActiveOrder().getUid());
        await(() -> order.bill.paid);  // once the trip is over, from the order's hold on the card
        // The 150 trip is split into 100 bonuses plus 50 on the card, and the second card is the
        // one charged.
        assertEquals(50, order.bill.cardPaid, 0);
        assertEquals(100, order.bill.bonusPaid, 0);
        assertEquals(cards.get(1).id, field(field(order, "payment"), "cardId"));
        assertTrue(MainActivityTest.screenText(finish.get().getWindow().getDecorView()).contains("Trip cost: 150.00"));
        finish.get().findViewById(R.id.completion_done).performClick();  // Done cleared the cards, the next start loads them
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, shadowOf(finish.get()).getNextStartedActivity()).setup();
        // The main screen lists the Mastercard again only after reloading the cards that Done
        // cleared.
        await(() -> MainActivityTest.screenText(home.get().getWindow().getDecorView()).contains("MASTERCARD •••• 4444"));
        home.destroy();
        finish.pause().stop().destroy();  // it stops following the order, whose polls would reach the next test
    }

    @Test
    public void anOrderTheDispatcherCancelledShowsItsReasonOnceThenCloses() {  // order aborted
        placeOrder();
        server.dispatch.cancelByDispatcher(OrderManager.getInstance().getActiveOrder().getId(), "No cars, sorry");
        awaitDialog("No cars, sorry");
        tap("OK");
        assertTrue(activity.isFinishing());
        // After OK the screen finishes, the active order is cleared, and no fragments remain
        // attached.
        assertNull(OrderManager.getInstance().getActiveOrder());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void newsOpensOnEntryAndAPendingReferralLinkIsWarnedAbout() {
        // Both settings are committed before the screen opens, so news is started on entry and the
        // pending referral code triggers the warning dialog.
        prefs().edit().putBoolean("news_on_start", true).putString("referral_code", "FRIEND").commit();
        activity = orderRoute();
        assertEquals(NewsActivity.class.getName(), nextStarted());
        awaitDialog("The referral link can't be used while you have an active order.");
    }

    @Test
    public void withNoCarsNearTheSearchSaysSoAndLooksAgainOnRequest() {  // no crews
        prefs().edit().putBoolean("manual_crew_selection", false).commit();
        // Every crew near the pick-up goes off duty, so the automatic search finds none.
        List<Dispatch.Crew> fleet = server.dispatch.crews(LAT, LON);
        for (Dispatch.Crew crew : fleet) {
            crew.onDuty = false;
        }
        activity = orderRoute();
        waitForText("No free cars nearby");
        // Only the crew at index 3, Driver 4, comes back on duty, so "Look again" finds exactly
        // that crew.
        fleet.get(3).onDuty = true;
        tap("Look again");
        waitForText("Driver 4, Kia Rio A104AA");
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void googlePayChosenOnTheMainScreenOpensATransactionForTheOrderAndPaysTheTrip() {
        PaymentManager pm = PaymentManager.getInstance();
        Single.wrap(pm.addCard(new CardForGate("4242424242424242", "12/40", "123", "A"), Single.wrap(pm.getPublicKey()).blockingGet())).blockingGet();
        // The test-environment setting and PaymentManager's test mode are both on before the main
        // screen opens, where Google Pay is chosen.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit().putBoolean("test_environment", true).apply();
        pm.setTestMode(true);
        openMain();
        tap("Google Pay");
        prefs().edit().putBoolean("card_payment_enabled", false).apply();  // the created order's transaction is bound with card payment off
        placeOrder();
        assertEquals("gPay", field(serverOrders().get(0), "paymentMethod"));
        Set<?> opened = (Set<?>) field(server.user(SessionHolder.getInstance().getUserId()), "gpayCards");
        assertTrue(opened.contains(pm.getOptions().getPendingTransaction().getCardId()));
        assertEquals(OrderManager.getInstance().getOrderId(), field(pm.getOptions().getPendingTransaction(), "orderId"));
        assertEquals(150, (double) field(pm.getOptions().getPendingTransaction(), "amount"), 0);
        prefs().edit().putBoolean("card_payment_enabled", true).apply();  // on again: the bound card is there to take a hold
        clockAt(312);  // the trip is over: it is paid through Google Pay, not on the bound card
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<FinishOrderActivity> finish = Robolectric.buildActivity(FinishOrderActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        TaxiServer.Order order = server.user(SessionHolder.getInstance().getUserId()).order(OrderManager.getInstance().getActiveOrder().getUid());
        // The test token is set on PaymentsClient for Pay to use, and it is cleared in finally so
        // that no later test gets it.
        PaymentsClient.setTestToken("gpay-token");
        try {
            await(() -> finish.get().findViewById(R.id.finish_payment_pay) != null && finish.get().findViewById(R.id.finish_payment_pay).isShown());
            finish.get().findViewById(R.id.finish_payment_pay).performClick();
            await(() -> order.bill.paid);
        } finally {
            PaymentsClient.setTestToken(null);
            finish.pause().stop().destroy();
        }
        assertTrue(opened.contains(field(field(order, "payment"), "cardId")));
        assertNull(field(order, "hold"));  // nothing held on the bound card
    }

    @Test
    public void anotherCardTappedInTheOpenedSheetTakesTheOrdersHold() throws Exception {  // change card
        PaymentManager pm = PaymentManager.getInstance();
        for (String number : new String[] {"4242424242424242", "5555555555554444"}) {
            Single.wrap(pm.addCard(new CardForGate(number, "12/40", "123", "A"), Single.wrap(pm.getPublicKey()).blockingGet())).blockingGet();
        }
        List<TaxiServer.Card> cards = server.user(SessionHolder.getInstance().getUserId()).cards;
        // The first card, ending 4242, is selected, so the hold starts on it.
        pm.getOptions().selectCard(cards.get(0).id);
        placeOrder();
        String uid = OrderManager.getInstance().getActiveOrder().getUid();
        waitForText("The trip amount has been held on your card.");  // the server held the price on it
        tap(R.id.order_content_header);
        tap("MASTERCARD •••• 4444");
        await(() -> cards.get(1).id.equals(field(field(server.user(SessionHolder.getInstance().getUserId()).order(uid), "hold"), "cardId")));
    }

    @Test
    public void aCardChosenInTheOpenedSheetPaysTheCashOrderOnceDone() {
        // The order is placed with no card on file, so it is a cash order; the card is added
        // afterwards.
        placeOrder();
        PaymentManager pm = PaymentManager.getInstance();
        Single.wrap(pm.addCard(new CardForGate("4242424242424242", "12/40", "123", "A"), Single.wrap(pm.getPublicKey()).blockingGet())).blockingGet();
        tap(R.id.order_content_header);
        tap("VISA •••• 4242");
        assertEquals("cash", field(serverOrders().get(0), "paymentMethod"));
        tap(R.id.universal_action_button);  // done
        await(() -> "card".equals(field(serverOrders().get(0), "paymentMethod")) && pm.getOptions().getCardSum() == 150);
        tap("VISA •••• 4242");  // in the same open sheet, on the order's payment as the poll left it
        tap(R.id.universal_action_button);  // an unchanged done keeps the card's split
        assertEquals(150, pm.getOptions().getCardSum(), 0);
        clockAt(312);  // the trip is over: Pay on the finish screen pays it on that card
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<FinishOrderActivity> finish = Robolectric.buildActivity(FinishOrderActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        TaxiServer.Order order = server.user(SessionHolder.getInstance().getUserId()).order(OrderManager.getInstance().getActiveOrder().getUid());
        // Pay is pressed only once it exists, is shown and is enabled on the finish screen.
        await(() -> finish.get().findViewById(R.id.finish_payment_pay) != null && finish.get().findViewById(R.id.finish_payment_pay).isShown() && finish.get().findViewById(R.id.finish_payment_pay).isEnabled());
        finish.get().findViewById(R.id.finish_payment_pay).performClick();
        await(() -> order.bill.paid);
        // The only card the user has is the one charged.
        assertEquals(server.user(SessionHolder.getInstance().getUserId()).cards.get(0).id, field(field(order, "payment"), "cardId"));
        finish.pause().stop().destroy();
    }

    @Test
    public void anAmountOfBonusesTypedInTheOpenedSheetPaysPartOfTheOrderOnceDone() {
        server.user(SessionHolder.getInstance().getUserId()).clients.get(0).bonusBalance = 500;
        placeOrder();
        tap(R.id.order_content_header);
        tap("Bonuses");
        tap(R.id.bonus_switch);
        tap("Enter an amount");
        ((TextView) activity.findViewById(R.id.bonus_selected_value)).setText("50");
        tap(R.id.universal_action_button);  // done
        // 50 in bonuses leaves 100 of the 150 trip in cash, once the server's split reaches
        // PaymentManager.
        await(() -> PaymentManager.getInstance().getBonusAmount() == 50 && PaymentManager.getInstance().getOptions().getCashSum() == 100);  // as the server splits the trip
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDestinationMovedOnTheMapIsConfirmedByTheServerAndRepriced() {
        // The device is placed 0.03° north of the pick-up, so the location button moves the
        // destination map there before the drag.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(LAT + 0.03);
        here.setLongitude(LON);
        LocationProvider.getInstance().setLocation(here);
        placeOrder();
        tap(R.id.order_content_header);  // the sheet opens with the order's editor
        tap("Destination");
        tap(R.id.current_location_button_clickable);
        touch(MotionEvent.ACTION_DOWN, 330);  // the map below the sheet, dragged 100 px down
        touch(MotionEvent.ACTION_MOVE, 360);
        touch(MotionEvent.ACTION_MOVE, 430);
        touch(MotionEvent.ACTION_UP, 430);
        // The map centre after the drag is the place picked, and Continue sends it as the new
        // destination.
        MapPoint picked = mapCentre();
        tap("Continue");
        await(() -> field(serverOrders().get(0), "newPoints") != null);  // the change has reached the driver
        clockAt(60);  // the driver has accepted the change (10 s after it was sent; the client is not in yet)
        await(() -> {  // the app polls the change every second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screenText().contains("Change the pick-up or the destination");
        });
        double[] destination = ((List<double[]>) field(serverOrders().get(0), "points")).get(1);
        assertEquals(picked.getLatitude(), destination[0], 1e-9);
        assertEquals(picked.getLongitude(), destination[1], 1e-9);
        double price = server.user(SessionHolder.getInstance().getUserId()).order(OrderManager.getInstance().getActiveOrder().getUid()).price;
        // The repriced trip costs more than 150, and the screen shows that price as PaymentManager
        // formats it.
        assertTrue(price > 150);
        assertTrue(screenText().contains("Cost: " + PaymentManager.getInstance().formatPrice(price)));
    }

    @Test
    public void aCrewThatDeclinesTheOfferIsToldOfOnceAndTheOrderGoesToAnother() throws Exception {  // crew declined
        List<Dispatch.Crew> fleet = server.dispatch.crews(LAT, LON);
        // The crews at index 0 and 3, Driver 1 and Driver 4, both turn the offer down.
        fleet.get(0).declines = fleet.get(3).declines = true;
        activity = orderRoute();
        tap("Driver 1, Kia Rio A101AA: 1 min, 150.00");
        tap(R.id.universal_action_button);
        waitForText("My orders");
        clockAt(12);  // when he would accept it
        awaitDialog("The driver declined the order.");
        tap("OK");
        assertTrue(screenText().contains("Driver 4, Kia Rio A104AA"));
        // 3.5 s of real time covers one order poll, and the dialog must not appear again.
        Thread.sleep(3500);  // an order poll later
        idleMain();
        assertEquals("", dialogText());
        tap("Driver 4, Kia Rio A104AA: 3 min, 150.00");
        tap(R.id.universal_action_button);  // the order goes to him
        await(() -> field(activity, "currentCrewState") == OrderSearchType.CREW_AVAILABLE);
        assertEquals(fleet.get(3), field(serverOrders().get(0), "crew"));
        // The clock is set to 12 s again, and the second crew declines as well.
        clockAt(12);  // he declines too
        awaitDialog("The driver declined the order.");
        tap("OK");
        tap("Find me a car automatically");
        await(() -> field(serverOrders().get(0), "crew") == fleet.get(6));  // the nearest that has not declined it
        assertEquals(1, serverOrders().size());
    }

    @Test
    public void theCrewCheckAfterAFoldIsShownOnTheMainThread() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Errors that RxJava cannot deliver are collected in place of the default handler, and the
        // handler is reset before the assert.
        RxJavaPlugins.setErrorHandler(errors::add);  // what a background thread throws
        placeOrder();
        tap(R.id.order_content_header);
        // The first tap opens the sheet and the second folds it; the fold starts the crew check,
        // whose answer is due 2 s later.
        tap(R.id.order_content_header);  // folded: the crew is checked, its answer shown 2 s later
        assertEquals(OrderSearchType.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER, field(activity, "currentCrewState"));
        // The wait ends on either an error or the answer's state, so a failing check ends the test
        // quickly, and the errors' text appears in the failure message.
        await(() -> !errors.isEmpty() || field(activity, "currentCrewState") == OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        RxJavaPlugins.setErrorHandler(null);
        assertEquals("[]", errors.toString());
    }

    @Test
    public void tryAgainAfterAFraudWarningInAutoSearchPlacesTheOrder() {  // retry
        prefs().edit().putBoolean("manual_crew_selection", false).commit();
        rider().fraudWarning = true;
        activity = orderRoute();
        awaitDialog("orders from this device were reported as fraud");
        rider().fraudWarning = false;
        tap("Try again");
        await(() -> serverOrders().size() == 1);
        assertEquals(true, field(serverOrders().get(0), "autoSearch"));
    }

    @Test
    public void theMapShowsTheRouteAndInTheEditorThePointBeingMoved() {
        // The route runs from (LAT, LON) to 0.005° north and 0.01° east, so its middle longitude
        // is LON + 0.005.
        placeOrder(LAT + ", " + LON, (LAT + 0.005) + ", " + (LON + 0.01));
        assertEquals(LON + 0.005, mapCentre().getLongitude(), 1e-9);  // the route's middle
        // A point 12 px below the top bar is north of the route's end, and the sheet's top edge is
        // south of its start, so the whole route fits between the bars.
        assertTrue(mapPoint(activity.findViewById(R.id.orders_button).getBottom() + 12).getLatitude() > LAT + 0.005  // its end below the top bar
                && mapPoint(activity.findViewById(R.id.select_crew_activity_main_container).getTop()).getLatitude() < LAT);  // its start above the sheet
        tap(R.id.order_content_header);
        // Editing a point centres the map on it, under the pin.
        tap("Pick-up");
        assertEquals(LAT, mapCentre().getLatitude(), 1e-9);  // under the pin, where the picked place is read
        assertEquals(LON, mapCentre().getLongitude(), 1e-9);
        tap(R.id.universal_action_button);  // Continue, the pick-up kept
        tap("Destination");
        assertEquals(LAT + 0.005, mapCentre().getLatitude(), 1e-9);
        assertEquals(LON + 0.01, mapCentre().getLongitude(), 1e-9);
        // At zoom 15 with 256-px tiles, one pixel spans 360 / (256 · 2^15) ≈ 4.29e-5 degrees, so
        // 100 px covers about 0.00429° of latitude.
        assertEquals(100 * 360 / (256 * Math.pow(2, 15)), mapPoint(0).getLatitude() - mapPoint(100).getLatitude(), 1e-9);  // street level
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @SuppressWarnings("unchecked")
    public void onAPhoneSizedScreenTheEditorShowsItsPinWhereADragMovesThePointThatContinueSends() {
        placeOrder(LAT + ", " + LON, (LAT + 0.005) + ", " + (LON + 0.01));
        tap(R.id.order_content_header);
        tap("Destination");
        // The pin sits in the map's middle, so the drag starts on it.
        float y = activity.findViewById(R.id.select_crew_activity_map_container).getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, y);  // a finger on the pin (the map's middle), dragged 100 px down
        touch(MotionEvent.ACTION_MOVE, y + 30);
        touch(MotionEvent.ACTION_MOVE, y + 100);
        touch(MotionEvent.ACTION_UP, y + 100);
        // The pin is still shown after the drag and after the picked place's look-up.
        assertTrue(activity.findViewById(R.id.map_position_pin).isShown());  // it marks the place picked, also after its look-up
        tap("Continue");
        await(() -> field(serverOrders().get(0), "newPoints") != null);
        double[] sent = ((List<double[]>) field(serverOrders().get(0), "newPoints")).get(1);
        // Dragging 100 px down moves the sent destination north by 100 px of degrees at street
        // level, about LAT + 0.00929; its longitude is unchanged because the drag is vertical.
        assertEquals(LAT + 0.005 + 100 * 360 / (256 * Math.pow(2, 15)), sent[0], 1e-9);
        assertEquals(LON + 0.01, sent[1], 1e-9);
    }

    // ---- helpers

    /** Picks crew 1 and orders it (on the route given, else orderRoute's); waits until the crew is assigned and the control bar offers the cancel. */
    private void placeOrder(String... route) {
        // The route, when given, is read as a pick-up and a destination, so it takes two strings.
        activity = route.length > 0 ? orderRoute(route[0], route[1]) : orderRoute();
        tap("Driver 1, Kia Rio A101AA: 1 min, 150.00");
        tap(R.id.universal_action_button);
        waitForText("My orders");
        // Crew 1 is assigned at 10 s, so at 12 s the order is assigned and the cancel control
        // appears.
        clockAt(12);
        await(() -> activity.findViewById(R.id.order_control_cancel) != null && activity.findViewById(R.id.order_control_cancel).isShown());
    }

    /** Taps a view the user sees, once it is enabled. */
    private void tap(int id) {
        View view = activity.findViewById(id);
        // The assert message names the view's resource entry, so a hidden view is reported by its
        // name.
        assertTrue(activity.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
        await(view::isEnabled);
        view.performClick();
        // Idling after the click runs what the click posted to the main looper before the next
        // step.
        idleMain();
    }

    /** A finger at the screen's middle, at height y; a frame passes after it. */
    private void touch(int action, float y) {
        // Each event gets its own down time and event time, both now, and is dispatched to the
        // decor view at the window's horizontal middle.
        long now = SystemClock.uptimeMillis();
        View screen = activity.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, screen.getWidth() / 2f, y, 0));
        // 20 ms of main-looper time stands in for one frame, so moves and releases are handled in
        // order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void awaitDialog(String text) {
        // Waits until the shown dialog's text contains the given part.
        await(() -> dialogText().contains(text));
    }

    /** As waitFor, at the order poll's pace (every 3 s): at most 20 s. */
    private static void await(BooleanSupplier condition) {
        // The condition is checked before the first sleep, so a condition that already holds
        // returns at once; otherwise it is polled every 20 ms for up to 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test with an AssertionError.
                throw new AssertionError(e);
            }
            idleMain();
        }
    }

    /** The class of the screen the order screen started next. */
    private String nextStarted() {
        // The intent is removed from the started list, so a second call reports the next start,
        // and with none started the call fails.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The map point at the middle of the map. */
    private MapPoint mapCentre() {
        // Half the map container's height is the map's vertical middle.
        return mapPoint(activity.findViewById(R.id.select_crew_activity_map_container).getHeight() / 2f);
    }

    /** The map point at the map's horizontal middle, at height y on the map. */
    private MapPoint mapPoint(float y) {
        // The map container's first child is the MapWrapper, which converts screen positions into
        // map points.
        MapWrapper map = (MapWrapper) ((ViewGroup) activity.findViewById(R.id.select_crew_activity_map_container)).getChildAt(0);
        return map.screenToMapPoint(map.getWidth() / 2f, y);
    }

    private Dispatch.Rider rider() {
        return server.dispatch.rider(server.user(SessionHolder.getInstance().getUserId()));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> roadEvents() {
        return (List<Map<String, Object>>) field(server.dispatch, "roadEvents");
    }

    private static SharedPreferences prefs() {
        // The app's "app_settings" file in private mode; tests commit values to it before opening
        // a screen so the screen reads them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0);
    }
}
