/*
 * Drives the shared OrderManager through an order's life against the test server's dispatch: crew
 * lists, pricing, creation, states, cancel fees, driver contact and route edits. Orders are
 * composed by setting an OrderConfig with a route and created with the blocking create helper.
 * They are moved on by stateAfter, which advances the dispatch clock and then reloads the order
 * state. OrderManager and CrewTypeHolder are singletons, so each test starts with no crew type
 * chosen and ends with resetAll, which keeps an active order from carrying into the next test.
 */
package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import crews.CrewsManager;
import crewtypes.CrewTypeHolder;
import crewtypes.CrewTypesProvider;
import models.OrderConfig;
import orderdata.RouteInfo;
import payment.PaymentManager;
import payment.ServerTestBase;
import penalty.PenaltyProvider;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFlowException;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import session.SessionHolder;
import session.TaxiSession;
import taxi.TaxiOrder;
import taxiserver.Dispatch;
import taxiserver.TaxiServer;

/** The order flow's rules as SelectCrewActivity calls OrderManager and its kin, against the dispatch stand-in. */
public class OrderManagerTest extends ServerTestBase {

    /**
     * Builds the pre-order config from a JSON fragment, so its preOrder field is set through
     * deserialization.
     */
    private static final Gson GSON = new Gson();
    /** The fleet is placed around the first point asked about: Economy crews 1, 4, 7 at 0.4, 1.3, 2.2 km. */
    private static final double LAT = 55.75, LON = 37.61;

    private final OrderManager om = OrderManager.getInstance();

    @Before
    public void resetCrewType() {
        CrewTypeHolder.getInstance().setCrewType(null);
    }

    @After
    public void stopOrder() {
        om.resetAll();
    }

    @Test
    public void crewListHoldsFreeCrewsOfTheTypeNearTheRouteNearestFirst() {
        // The fleet list is indexed by crew id minus one: index 1 is crew 2, index 4 is crew 5 and
        // index 7 is crew 8.
        List<Dispatch.Crew> fleet = server.dispatch.crews(LAT, LON);  // Comfort crews 2, 5, 8 at 0.7, 1.6, 2.5 km
        // Crew 2 moves 3 km due north, about 1.9 km past the route's far end (0.01° of latitude is
        // about 1.1 km), so it now sorts after crew 5 at 1.6 km.
        north(fleet.get(1), 3000);
        north(fleet.get(7), 6000);  // beyond the 5 km radius
        CrewTypeHolder.getInstance().setCrewType(CrewTypesProvider.getInstance().getCrewType(2));
        compose(route(LAT, LON, LAT + 0.01, LON));
        // Both the session's crew stream and CrewsManager's cached list are read without a
        // loadCrews call, and both must already hold the same filtered, nearest-first ids.
        assertEquals(Arrays.asList(5, 2), ids(Flowable.fromPublisher(TaxiSession.getInstance().observeCrews()).blockingFirst()));
        assertEquals(Arrays.asList(5, 2), ids(CrewsManager.getInstance().getCrews()));
        fleet.get(4).onDuty = false;
        // loadCrews asks the server again, so the off-duty crew 5 drops out without recomposing
        // the route.
        assertEquals(Collections.singletonList(2), ids(Single.wrap(CrewsManager.getInstance().loadCrews()).blockingGet()));
    }

    @Test
    public void preliminaryCostIsPricedPerCrewTypeFromTheRoute() {
        // 11.12 km as the crow flies, 14.46 km by road, 28.9 min at 30 km/h
        OrderPreliminaryInfo info = Single.wrap(om.requestPreliminaryInfo(route(LAT, LON, LAT + 0.1, LON))).blockingGet();
        // 99 + 12 × 14.46 + 3 × 28.9 = 99 + 173.52 + 86.7 = 359.22, which matches within 0.1.
        assertEquals(359.2, cost(info, 1), 0.1);  // Economy: 99 + 12 a km + 3 a minute
        // 149 + 18 × 14.46 + 4 × 28.9 = 149 + 260.28 + 115.6 = 524.88.
        assertEquals(524.8, cost(info, 2), 0.1);  // Comfort: 149 + 18 a km + 4 a minute
        assertEquals(0, cost(info, 4), 0);  // First ride is free
        assertSame(info, om.getPreliminaryInfo());
        // A 0.01° route is 1.112 km straight, 1.446 km by road and 2.89 min. That gives 99 + 17.35
        // + 8.67 = 125.02 for Economy, which the 150 floor raises.
        assertEquals(150, cost(Single.wrap(om.requestPreliminaryInfo(route(LAT, LON, LAT + 0.01, LON))).blockingGet(), 1), 0);  // the minimum
    }

    @Test
    public void aRisenCostEndsTheChainAsTheFlowsCostChangedError() {
        // The confirmed Economy price for a 0.05° route is 7.23 km by road and 14.46 min, so 99 +
        // 86.74 + 43.37 = 229.11.
        double confirmed = cost(Single.wrap(om.requestPreliminaryInfo(route(LAT, LON, LAT + 0.05, LON))).blockingGet(), 1);
        // as SelectCrewActivity.checkCostNotChanged, whose error the creation chain's handler tests
        Single<OrderPreliminaryInfo> check = Single.wrap(om.requestPreliminaryInfo(route(LAT, LON, LAT + 0.1, LON)).doOnSuccess(info -> {
            // The longer route now costs 359.2, above 229.11, so the check throws and the Single
            // ends in error.
            if (cost(info, 1) > confirmed) {
                throw new OrderErrors.CostChangedException();
            }
        }));
        // assertError with a class checks isInstance, so this passes only if the thrown
        // OrderErrors.CostChangedException is an OrderFlowException.CostChangedException.
        check.test().awaitDone(10, TimeUnit.SECONDS).assertError(OrderFlowException.CostChangedException.class);
    }

    @Test
    public void chosenCrewTakesTheOrderElseTheNearestFreeOneAndACardOrderNeedsACard() {
        compose(route(LAT, LON, LAT + 0.01, LON));
        // Economy offers come nearest first (crews 1, 4, 7), so index 1 picks crew 4.
        List<TaxiOrder> offers = Single.wrap(CrewsManager.getInstance().loadCrews()).blockingGet();
        om.setSelectedTaxiOrder(offers.get(1));
        assertTrue(create().isCrewAvailable());
        assertEquals(4, om.getActiveOrder().getTaxiOrder().getId());
        assertFalse(om.isAutoSearch());
        // Crew 4 still carries the first order, which nothing has cancelled, so asking for it
        // again reports busy and creates nothing.
        OrderForCreatingResponse busy = create();
        assertTrue(busy.isCrewsBusy());
        assertFalse(busy.isCreated());
        // With no crew chosen the manager searches on its own and takes the nearest free crew,
        // crew 1 at 0.4 km.
        om.setSelectedTaxiOrder(null);
        assertTrue(create().isCreated());
        assertEquals(1, om.getActiveOrder().getTaxiOrder().getId());
        assertTrue(om.isAutoSearch());
        TaxiServer.Card card = new TaxiServer.Card();
        // The card is selected but not yet bound to the user on the server, so the payment is
        // declined.
        PaymentManager.getInstance().getPaymentOptions().selectCard(card.id);
        assertTrue(create().isPaymentDeclined());
        server.user(SessionHolder.getInstance().getUserId()).cards.add(card);
        assertTrue(create().isCreated());
    }

    @Test
    public void withNoFreeCrewAPreOrderIsSuggestedAndPlacedForThen() {
        OrderConfig config = GSON.fromJson("{preOrder: true}", OrderConfig.class);
        config.setRouteInfo(route(LAT, LON, LAT + 0.1, LON));  // a half-hour trip
        om.setOrderConfig(config);
        List<Dispatch.Crew> fleet = server.dispatch.crews(LAT, LON);
        // Crews 4 and 7 go off duty, leaving crew 1 as the only Economy crew.
        fleet.get(3).onDuty = fleet.get(6).onDuty = false;
        assertTrue(create().isCreated());  // takes crew 1, the last one on duty
        OrderForCreatingResponse none = create();
        assertTrue(none.isNoCrews());
        assertTrue(none.isPreorderSuggested());
        // Crew 1 is busy on the half-hour trip just created, so the suggested time lies over 20
        // minutes ahead.
        assertTrue(none.getSuggestedTime() > System.currentTimeMillis() + 20 * 60000);
        // Handing the refused response back makes the next sendOrder a scheduled pre-order at the
        // suggested time.
        om.setOrderCreationResponse(none);
        assertTrue(create().isCreated());
        assertTrue(om.getOrderRequest().isScheduled());
        assertTrue(om.getActiveOrder().isPreOrder());
        assertEquals("new", om.getActiveOrder().getState());
        fleet.get(3).onDuty = true;
        assertEquals("new", stateAfter(60));  // a crew is sought from 15 minutes before the time
        // The clock is now 21 minutes on, which brings the scheduled time within 15 minutes, so a
        // crew is sought and offered the order.
        assertEquals("waiting_confirm", stateAfter(20 * 60));
        // Crew 4 is the only free Economy crew, since crew 1 is still driving and crew 7 is off
        // duty.
        assertEquals(4, om.getActiveOrder().getTaxiOrder().getId());
    }

    @Test
    public void orderStatesAdvanceOnTheClockThroughTheServersStrings() {
        compose(route(LAT, LON, LAT + 0.01, LON));  // crew 1 is 0.4 km away; the trip is 1.45 km by road
        create();
        List<String> states = new ArrayList<>(Collections.singletonList(om.getActiveOrder().getState()));
        List<Boolean> over = new ArrayList<>(Collections.singletonList(om.isOrderFinished()));
        // Each cumulative advance moves the order one state on: 10 s to assign and 10 s to set
        // off. Then 60 s cover the 0.4 km approach (48 s at 30 km/h), 60 s pass until the client
        // is inside, and 175 s cover the 1.45 km trip (174 s at 30 km/h). Finally 10 s each go to
        // the calculation and the payment type.
        for (long seconds : new long[] {10, 10, 60, 60, 175, 10, 10}) {
            states.add(stateAfter(seconds));
            over.add(om.isOrderFinished());
        }
        assertEquals(Arrays.asList("waiting_confirm", "crew_assigned", "moving_to_source_address", "crew_at_place",
                "client_inside", "finished", "calc_completed", "pay_type_defined"), states);
        assertEquals(Arrays.asList(false, false, false, false, false, true, true, true), over);
        String status = Single.wrap(om.requestOrderState(String.valueOf(om.getOrderId()))).blockingGet().getOrderStatus();
        assertTrue(om.isCurrentOrderState(status));
    }

    @Test
    public void cancelIsFreeUntilACrewIsAssignedThenItsFeeIsADebtThatBlocksTheNextOrder() throws Exception {
        compose(route(LAT, LON, LAT + 0.01, LON));
        create();
        assertEquals(0, PenaltyProvider.getInstance().getPenalty(), 0);
        cancel();
        create();
        assertEquals("crew_assigned", stateAfter(10));
        // Once a crew is assigned, the penalty provider quotes Economy's cancel fee even before
        // any cancel.
        assertEquals(100, PenaltyProvider.getInstance().getPenalty(), 0);  // Economy's fee
        cancel();
        assertTrue(om.isOrderFinished());
        assertEquals(100, server.dispatch.rider(server.user(SessionHolder.getInstance().getUserId())).debt, 0);
        assertTrue(PenaltyProvider.getInstance().isPaymentRequired());
        OrderForCreatingResponse next = create();
        assertTrue(next.isPaymentRequired());
        assertFalse(next.isCreated());
    }

    @Test
    public void driverCanBeCalledAndWrittenToOnceACrewIsAssigned() {
        compose(route(LAT, LON, LAT + 0.01, LON));
        create();
        Completable.wrap(om.sendCallRequest()).test().awaitDone(10, TimeUnit.SECONDS)
                .assertError(OrderRequestErrors.CallUnavailableException.class);
        stateAfter(10);
        Completable.wrap(om.sendCallRequest()).blockingAwait();
        Completable.wrap(om.sendChatMessage("At gate 3")).blockingAwait();
        // Index 0 holds the sent message and index 1 the driver's reply echoing it; reading the
        // list here also marks the reply read.
        assertEquals("Driver 1: got it (At gate 3)", om.getChatMessages().get(1).getText());
        assertEquals(0, om.getUnreadMessagesCount());
        // 70 s more makes 80 s since creation: 10 s to assign, 10 s to set off and 60 s to arrive.
        assertEquals("crew_at_place", stateAfter(70));  // the driver says he is here
        assertEquals(1, om.getUnreadMessagesCount());
        om.getChatMessages();
        assertEquals(0, om.getUnreadMessagesCount());
    }

    @Test
    public void editIsReadyAtOnceBeforeTheCrewIsAssignedAndWaitsForTheDriverAfter() {
        compose(route(LAT, LON, LAT + 0.01, LON));
        create();
        om.updateRoute(route(LAT, LON, LAT + 0.05, LON));
        assertTrue(om.isOrderChanged());
        // Before a crew is assigned, the edit takes effect at once.
        assertEquals(RouteInfo.STATE_READY, Single.wrap(om.confirmOrderUpdate()).blockingGet().code);
        assertFalse(om.isOrderChanged());
        double cost = om.getOrderValue("cost");
        assertTrue(cost > 150);
        stateAfter(10);
        om.updateRoute(route(LAT, LON, LAT + 0.1, LON));
        RouteInfo.Result waiting = Single.wrap(om.confirmOrderUpdate()).blockingGet();
        // After assignment the edit waits for the driver, and the result carries the order id as
        // its data.
        assertEquals(RouteInfo.STATE_WAITING, waiting.code);
        assertEquals(String.valueOf(om.getOrderId()), waiting.data);
        assertTrue(om.getActiveOrderInfo().isEditing());
        assertEquals(cost, om.getOrderValue("cost"), 0);
        stateAfter(10);  // the driver has accepted
        assertFalse(om.getActiveOrderInfo().isEditing());
        assertTrue(om.getOrderValue("cost") > cost);
    }

    // ---- helpers

    private OrderForCreatingResponse create() {
        return Single.wrap(om.sendOrder()).blockingGet();
    }

    private String stateAfter(long seconds) {
        // Moves the dispatch clock, then reloads, so the manager's order reflects the new state
        // before it is read.
        server.dispatch.advance(seconds);
        Completable.wrap(om.loadOrderState()).blockingAwait();
        return om.getActiveOrder().getState();
    }

    /** Cancels as the activity does (nothing waits for it) and waits until the order is aborted. */
    private void cancel() throws InterruptedException {
        // The cancel is fired without waiting, as the screen does, so the state is polled for at
        // most 100 × 50 ms, about 5 s.
        om.cancelOrder(om.getOrderId());
        for (int i = 0; i < 100 && !"aborted".equals(om.getActiveOrder().getState()); i++) {
            Thread.sleep(50);
        }
        assertEquals("aborted", om.getActiveOrder().getState());
    }

    private void compose(RouteInfo route) {
        // A fresh config carrying only the route; unlike the pre-order test, no preOrder flag is
        // set.
        OrderConfig config = new OrderConfig(null);
        config.setRouteInfo(route);
        om.setOrderConfig(config);
    }

    private static double cost(OrderPreliminaryInfo info, int crewTypeId) {
        return info.getResultForCrewType(CrewTypesProvider.getInstance().getCrewType(crewTypeId)).getCost();
    }

    private static void north(Dispatch.Crew crew, double metres) {
        // There are 111320 m per degree of latitude, so 3000 m is 0.02695°; longitude stays the
        // same, which keeps the crew due north of the start.
        crew.lat = LAT + metres / 111320;
        crew.lon = LON;
    }

    private static List<Integer> ids(List<TaxiOrder> offers) {
        return offers.stream().map(TaxiOrder::getId).collect(Collectors.toList());
    }
}
