package orders;

import analytics.Analytics;
import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import clients.ClientInfoHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import crew.CrewInfo;
import crewtypes.CrewTypeManager;
import crewtypes.CrewTypesProvider;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import location.LocationProvider;
import logging.CrashLogger;
import models.ActiveOrder;
import models.OrderConfig;
import modes.SelectCrewMode;
import ni.TimeFormat;
import notifications.ChatEventManager;
import notifications.OrderNotifications;
import orderdata.RouteInfo;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import payment.PaymentManager;
import paymentapi.ApiClient;
import ru.zenrenix.taxophone.TaxophoneApp;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.ActiveOrderHolder;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderEditInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import session.TaxiSession;
import settings.AppSettings;
import taxi.TaxiOrder;
import updates.OrderUpdater;

/**
 * Holds the client's active order and the order being composed, and is the app's side of the
 * dispatch server (JSON over HTTP through ApiClient): creating, following, editing and cancelling
 * the order, its chat and its crew.
 */
public class OrderManager {

    private static final OrderManager INSTANCE = new OrderManager();

    private ActiveOrder activeOrder;
    private OrderConfig orderConfig;
    /** The last cost calculated for the order being composed; null until one is. */
    private OrderPreliminaryInfo preliminaryInfo;

    private static final Gson GSON = new Gson();
    private static final long POLL_MS = 3000;
    private static final List<String> STARTED_STATES = Arrays.asList("client_inside", "finished", "calc_completed", "pay_type_defined");
    private static final List<String> COSTED_STATES = Arrays.asList("calc_completed", "pay_type_defined");

    /** The server's last answer about the active order, with what ActiveOrder does not hold (cost, penalty, crew position, chat). */
    private JsonObject orderData;
    private List<ActiveOrder> orders = new ArrayList<>();
    private List<ChatMessage> messages = new ArrayList<>();
    private int readCount;
    private final BehaviorSubject<RouteInfo> orderEvents = BehaviorSubject.create();
    private OrderRequest orderRequest;
    /** The route being edited; null until asked for. */
    private RouteInfo route;
    private TaxiOrder selectedTaxiOrder;
    private TaxiOrder currentCrew;
    private Location crewLocation;
    private OrderForCreatingResponse createResponse;
    private Runnable orderCallback;
    private boolean restoring;
    private boolean orderCreating;
    private boolean autoSearchRequested;
    private boolean crewUnavailable;
    private boolean newCostAccepted;
    private boolean confirmationRequired;
    private boolean holdStarted;
    private boolean noticeShown;
    private boolean clientDialogShown;
    private boolean orderVisible;
    private long orderStartTime = -1L;
    private long orderCreationTime;

    public static OrderManager getInstance() {
        return INSTANCE;
    }

    /** Null when there is no active order. */
    public ActiveOrder getActiveOrder() {
        return activeOrder;
    }

    public void setActiveOrder(ActiveOrder order) {
        activeOrder = order;
    }

    public OrderConfig getOrderConfig() {
        return orderConfig;
    }

    /** The config's route is an order event (see observeOrderEvents). */
    public void setOrderConfig(OrderConfig config) {
        orderConfig = config;
        if (config != null && config.getRouteInfo() != null) {
            orderEvents.onNext(config.getRouteInfo());
        }
    }

    public boolean isOrderPaid() {
        return PaymentManager.getInstance().isActiveOrderPaid();
    }

    /** The active order's client; null without an active order or when it is not loaded. */
    public ClientInfo getClientInfo() {
        return activeOrder != null ? ClientInfoHolder.getInstance().findClient(activeOrder.getClientId()) : null;
    }

    /** Nothing is left to pay: the active order is paid and closed; without one, a composed order's cost is calculated. */
    public boolean isOrderReady() {
        return activeOrder != null ? activeOrder.isDone() : preliminaryInfo != null;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public boolean isDisplayAsMoney() {
        return AppSettings.isDisplayAsMoney();
    }

    // ---- the current order and the screen's order flags

    public ActiveOrder getCurrentOrder() {
        return getActiveOrder();
    }

    public ActiveOrder getCreatedOrder() {
        return getActiveOrder();
    }

    public boolean hasActiveOrder() {
        return activeOrder != null;
    }

    public boolean hasOrder() {
        return hasActiveOrder();
    }

    public boolean hasCreatedOrder() {
        return hasActiveOrder();
    }

    public boolean hasExistingOrder() {
        return hasActiveOrder();
    }

    /** The active order's id; -1 when there is none. */
    public long getOrderId() {
        return activeOrder != null ? activeOrder.getId() : -1L;
    }

    public long getCurrentOrderId() {
        return getOrderId();
    }

    /** The client's current orders as last polled. */
    public List<ActiveOrder> getOrders() {
        return orders;
    }

    public int getOrdersCount() {
        return orders.size();
    }

    public boolean hasActiveOrders() {
        return !orders.isEmpty();
    }

    /** True for an order id saveActiveOrderId registered. */
    public boolean isActiveOrder(String id) {
        return prefs().getStringSet("active_ids", new HashSet<>()).contains(id);
    }

    public void saveActiveOrderId(String id) {
        Set<String> ids = new HashSet<>(prefs().getStringSet("active_ids", new HashSet<>()));
        ids.add(id);
        prefs().edit().putStringSet("active_ids", ids).apply();
    }

    /** Takes back what saveState kept, so the screen restores a stored order, and follows it again. */
    public void initOrder() {
        if (activeOrder == null) {
            activeOrder = GSON.fromJson(prefs().getString("active_order", null), ActiveOrder.class);
            orderConfig = orderConfig != null ? orderConfig : GSON.fromJson(prefs().getString("order_config", null), OrderConfig.class);
            route = GSON.fromJson(prefs().getString("route", null), RouteInfo.class);
            restoring = activeOrder != null;
            if (restoring) {
                OrderUpdater.getInstance().start();
            }
        }
    }

    /** The screen shows an order that existed before it opened. */
    public boolean isRestoringOrder() {
        return restoring;
    }

    public boolean isRestored() {
        return isRestoringOrder();
    }

    /** A new intent recreates the screen once the order it shows is over. */
    public boolean isRecreateNeeded() {
        return isOrderFinished();
    }

    /** A create request has been sent and the screen has not yet shown its outcome. */
    public boolean isOrderCreating() {
        return orderCreating;
    }

    public void resetCreatingState() {
        orderCreating = false;
    }

    public boolean isOrderInProgress() {
        return hasActiveOrder() && !isOrderFinished();
    }

    /** The client is in the car, or the trip is over (not cancelled). */
    public boolean isOrderStarted() {
        return activeOrder != null && STARTED_STATES.contains(activeOrder.getState());
    }

    public boolean isOrderFinished() {
        return activeOrder != null && ActiveOrder.getFinalStates().contains(activeOrder.getState());
    }

    /** The driver has accepted the order. */
    public boolean isOrderConfirmed() {
        return activeOrder != null && activeOrder.hasCrew();
    }

    public boolean isCurrentOrderState(String status) {
        return activeOrder != null && status != null && status.equals(activeOrder.getState());
    }

    /** -1 while unset. */
    public long getOrderStartTime() {
        return orderStartTime;
    }

    public void setOrderStartTime(long millis) {
        orderStartTime = millis;
    }

    public long getOrderCreationTime() {
        return orderCreationTime;
    }

    public int getRegionId() {
        return (int) getOrderValue("regionId");
    }

    public SelectCrewMode getOrderMode() {
        return restoring ? SelectCrewMode.RESTORING_EXISTING_ORDER
                : isAutoSearch() ? SelectCrewMode.CREATING_AUTO_SEARCH_ORDER : SelectCrewMode.CREATING_NEW_ORDER;
    }

    /** Keeps the active order, the composed order and the edited route across restarts. */
    public void saveState() {
        prefs().edit().putString("active_order", GSON.toJson(activeOrder)).putString("order_config", GSON.toJson(orderConfig))
                .putString("route", GSON.toJson(route)).apply();
    }

    /** Run after each answer about the active order; null for none. */
    public void setOrderCallback(Runnable callback) {
        orderCallback = callback;
    }

    /** A number the server sent with the active order (cost, penalty, debt, waitTime, regionId); 0 when absent. */
    public double getOrderValue(String name) {
        return orderData != null && orderData.has(name) && !orderData.get(name).isJsonNull() ? orderData.get(name).getAsDouble() : 0;
    }

    // ---- the order being composed or edited, and its preliminary cost

    public void resetOrderConfig() {
        orderConfig = null;
    }

    /** The composed order (an empty one when there is none). */
    public OrderConfig getOrderParams() {
        return orderConfig != null ? orderConfig : new OrderConfig(null);
    }

    /** The request the last order was created with; null before one. */
    public OrderRequest getOrderRequest() {
        return orderRequest;
    }

    public void setPendingOrder(OrderRequest request) {
        orderRequest = request;
    }

    /** The route being edited: a copy of the active order's route, else of the composed order's. */
    public RouteInfo getRoute() {
        if (route == null) {
            route = GSON.fromJson(GSON.toJson(orderRoute()), RouteInfo.class);
        }
        return route;
    }

    public RouteInfo getCurrentRoute() {
        return getRoute();
    }

    public boolean hasRoute() {
        return getRoute() != null;
    }

    /** Keeps a changed route; costs and updates are computed for it. */
    public void updateRoute(RouteInfo route) {
        this.route = route;
        if (route != null) {
            orderEvents.onNext(route);
        }
    }

    /** The edited route differs from the order's: ADDRESSES in its points, ALL in its points or crew type. */
    public boolean hasRouteSection(RouteInfo.Section section) {
        JsonObject edited = tree(getRoute());
        JsonObject before = tree(orderRoute());
        return !Objects.equals(edited.get("points"), before.get("points"))
                || section == RouteInfo.Section.ALL && !Objects.equals(edited.get("crewType"), before.get("crewType"));
    }

    public boolean isOrderChanged() {
        return hasRouteSection(RouteInfo.Section.ALL);
    }

    public boolean isEditRequested() {
        return isOrderChanged();
    }

    /** Keeps unsent edits across restarts. */
    public void saveOrderChanges() {
        saveState();
    }

    public boolean hasDestination() {
        return getRoute() != null && getRoute().getPointsCount() > 1;
    }

    public void setOrderVisible(boolean visible) {
        orderVisible = visible;
    }

    public boolean isCostVisible() {
        return orderVisible || preliminaryInfo != null || isFinalCostKnown();
    }

    /** A route with a destination has a fixed price; without one the price is "from" the minimum. */
    public boolean isFixedCostMode() {
        return hasDestination();
    }

    public boolean isFinalCostKnown() {
        return activeOrder != null && COSTED_STATES.contains(activeOrder.getState());
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        preliminaryInfo = info;
    }

    public void resetPreliminaryInfo() {
        preliminaryInfo = null;
        newCostAccepted = false;
    }

    public void clearOrderCost() {
        resetPreliminaryInfo();
    }

    public void clearCostData() {
        resetPreliminaryInfo();
    }

    /** Costs follow the route while an order is being composed. */
    public boolean isPreliminaryCalculationEnabled() {
        return !hasActiveOrder();
    }

    /** The server's cost of the route for every crew type, kept as getPreliminaryInfo(). */
    public Single<OrderPreliminaryInfo> requestPreliminaryInfo(RouteInfo route) {
        return Single.fromCallable(() -> {
            OrderPreliminaryInfo info = ApiClient.post("/dispatch/cost", Collections.singletonMap("route", route), OrderPreliminaryInfo.class);
            setPreliminaryInfo(info);
            return info;
        });
    }

    public Single<OrderPreliminaryInfo> loadPreliminaryInfo() {
        return requestPreliminaryInfo(getRoute());
    }

    public Single<OrderPreliminaryInfo> calculatePreliminaryInfo(OrderRequest request) {
        return requestPreliminaryInfo(getRoute());
    }

    public boolean canRequestOrder() {
        return !orderCreating;
    }

    public void setNewCostAccepted(boolean accepted) {
        newCostAccepted = accepted;
    }

    public boolean canEditOrder() {
        return activeOrder == null || activeOrder.isEditable();
    }

    public boolean isEditFeatureEnabled() {
        return prefs().getBoolean("edit_enabled", true);
    }

    /** Whether a change of the active order awaits the driver; null without an order. */
    public OrderEditInfo getActiveOrderInfo() {
        return orderData != null ? GSON.fromJson(orderData, OrderEditInfo.class) : null;
    }

    public void saveCreateOrderResponse(OrderForCreatingResponse response) {
        createResponse = response;
    }

    public void setOrderCreationResponse(OrderForCreatingResponse response) {
        saveCreateOrderResponse(response);
    }

    /** The saved create response with the offer it answered (for an auto search, one of no crew: its retry searches again); null before one. */
    public ActiveOrderHolder getActiveOrderHolder() {
        TaxiOrder offer = requestedOffer();
        return createResponse != null ? new ActiveOrderHolder(createResponse, offer != null ? offer : new TaxiOrder(null)) : null;
    }

    public void setConfirmationRequired(boolean required) {
        confirmationRequired = required;
    }

    public void setPreorderConfirmed(boolean confirmed) {
        setConfirmationRequired(confirmed);
    }

    /** Asks the server for the order (null: the active one) now; nothing waits for the answer. */
    public void requestOrder(Long orderId) {
        run(orderId != null ? loadOrder(orderId).ignoreElement() : loadOrderState());
    }

    // ---- the crew offer, crew type and positions

    public TaxiOrder getSelectedTaxiOrder() {
        return selectedTaxiOrder;
    }

    public TaxiOrder getTaxiOrder() {
        return getSelectedTaxiOrder();
    }

    public TaxiOrder getSelectedCrew() {
        return getSelectedTaxiOrder();
    }

    public void setSelectedTaxiOrder(TaxiOrder taxiOrder) {
        selectedTaxiOrder = taxiOrder;
    }

    public void setTaxiOrder(TaxiOrder taxiOrder) {
        setSelectedTaxiOrder(taxiOrder);
    }

    public void selectCrew(TaxiOrder taxiOrder) {
        setSelectedTaxiOrder(taxiOrder);
    }

    public void setActiveOrderData(TaxiOrder taxiOrder) {
        setSelectedTaxiOrder(taxiOrder);
    }

    /** The crew to order with when no offer is selected. */
    public void setCurrentCrew(TaxiOrder crew) {
        currentCrew = crew;
    }

    public boolean isCrewSelected() {
        return getCrewInfo() != null;
    }

    public boolean isCrewSelectionMode() {
        return AppSettings.isCrewSelectionEnabled() && !isAutoSearch();
    }

    public boolean isSelectionAllowed() {
        return isCrewSelectionMode();
    }

    public void setCrewUnavailable(boolean unavailable) {
        crewUnavailable = unavailable;
    }

    /** The active order was placed for the nearest crew rather than a chosen one. */
    public boolean isAutoSearch() {
        return flag("autoSearch");
    }

    public boolean isAutoSearchRequested() {
        return autoSearchRequested;
    }

    public void setAutoSearchRequested(boolean requested) {
        autoSearchRequested = requested;
    }

    /** The chosen crew was unavailable and another offer is selected. */
    public boolean isOfferAvailable() {
        return crewUnavailable && selectedTaxiOrder != null;
    }

    public boolean isOfferAccepted() {
        return isOrderConfirmed();
    }

    /** The active order's crew type, else the edited route's, else the chosen one. */
    public CrewType getCurrentCrewType() {
        CrewType type = activeOrder != null ? CrewTypesProvider.getInstance().getCrewType(activeOrder.getCrewTypeId()) : null;
        type = type == null && getRoute() != null ? getRoute().getCrewType() : type;
        return type != null ? type : CrewTypeManager.getInstance().getSelectedCrewType();
    }

    public CrewInfo getCrewInfo() {
        return activeOrder != null ? activeOrder.getCrew() : null;
    }

    public void requestCrewInfo() {
        requestOrder(null);
    }

    public boolean hasCrewLocation() {
        return crewLocation != null;
    }

    /** The crew's position as last polled; null before one. */
    public Location getCrewLocation() {
        return crewLocation;
    }

    public void setCrewLocation(Location location) {
        crewLocation = location;
    }

    public void resetCrewLocation() {
        crewLocation = null;
    }

    public void resetMap() {
        resetCrewLocation();
    }

    /** The device's position. */
    public void setLocation(Location location) {
        LocationProvider.getInstance().setLocation(location);
    }

    public void resetCrewSearch() {
        TaxiSession.getInstance().reset();
    }

    public void resetFilters() {
        resetCrewSearch();
    }

    // ---- requests to the dispatch server

    /** Creates the order for the edited route with the selected offer (none: auto search), crew type and payment. */
    public Single<OrderForCreatingResponse> sendOrder() {
        return Single.fromCallable(() -> {
            orderCreating = true;
            TaxiOrder offer = requestedOffer();
            boolean preOrder = (orderConfig != null && orderConfig.isPreOrder() || confirmationRequired) && createResponse != null && createResponse.isPreorderSuggested();
            Map<String, Object> body = new HashMap<>();
            body.put("route", getRoute());
            body.put("orderId", isCurrentOrderState("driver_refused") ? getOrderId() : 0);  // the order its crew declined goes to another
            body.put("crewId", offer != null ? offer.getId() : 0);
            body.put("crewTypeId", getCurrentCrewType() != null ? getCurrentCrewType().getId() : 0);
            body.put("scheduled", preOrder);
            body.put("time", preOrder ? createResponse.getSuggestedTime() : 0);
            body.put("paymentMethod", paymentMethod());
            body.put("cardId", PaymentManager.getInstance().getPaymentOptions().getSelectedCardId());
            body.put("bonus", PaymentManager.getInstance().getBonusAmount());
            orderRequest = GSON.fromJson(GSON.toJsonTree(body), OrderRequest.class);
            JsonObject answer = ApiClient.post("/dispatch/orders", body, JsonObject.class);
            if (answer.has("orderId")) {
                restoring = false;
                route = null;
                orderCreationTime = System.currentTimeMillis();
                storeWithPayment(fetch(answer.get("orderId").getAsLong()));  // its payment too, for what is bound to it
                if ("card".equals(body.get("paymentMethod"))) {  // the order's card, whose hold the client may move
                    PaymentManager.getInstance().saveOrderCardNumber(getOrderId(), PaymentManager.getInstance().getPaymentOptions().getSelectedCardId());
                }
                OrderUpdater.getInstance().start();
            }
            return GSON.fromJson(answer, OrderForCreatingResponse.class);
        });
    }

    /** Sends the edited route and payment (method, card, bonus): READY once applied, WAITING while the driver has to accept. */
    public Single<RouteInfo.Result> confirmOrderUpdate() {
        return Single.fromCallable(() -> {
            Map<String, Object> body = new HashMap<>();
            body.put("route", getRoute());
            body.put("paymentMethod", paymentMethod());
            body.put("cardId", PaymentManager.getInstance().getPaymentOptions().getSelectedCardId());
            body.put("bonus", PaymentManager.getInstance().getBonusAmount());
            RouteInfo.Result result = ApiClient.post(path(getOrderId()) + "/edit", body, RouteInfo.Result.class);
            route = null;
            store(fetch(getOrderId()));
            return result;
        });
    }

    public Single<RouteInfo.Result> checkActiveOrder() {
        return confirmOrderUpdate();
    }

    public Single<RouteInfo.Result> updateOrder() {
        return confirmOrderUpdate();
    }

    /** Loads the order by id; it becomes the active order, its payment goes into the payment options. */
    public Single<ActiveOrder> loadOrder(long orderId) {
        return Single.fromCallable(() -> storeWithPayment(fetch(orderId)));
    }

    public Flowable<ActiveOrder> observeOrder() {
        return loadOrder(getOrderId()).toFlowable();
    }

    /** Loads the order a link names by its last path segment (the id) and gives its state. */
    public Single<String> loadOrderByUri(Uri uri) {
        return Single.fromCallable(() -> store(fetch(Long.parseLong(uri.getLastPathSegment()))).getState());
    }

    /** Polls the client's current orders and the active order. */
    public Completable loadOrderState() {
        return Completable.fromAction(this::refresh);
    }

    public Completable observeState() {
        return loadOrderState();
    }

    /** Polls the order until it is over. */
    public Completable observeFinish() {
        return Completable.fromAction(() -> {
            refresh();
            while (hasActiveOrder() && !isOrderFinished()) {
                Thread.sleep(POLL_MS);
                refresh();
            }
        });
    }

    /** Polls the order; true while a crew is assigned to it or a free one is near. */
    public Single<Boolean> observeStateUpdates() {
        return Single.fromCallable(() -> {
            refresh();
            return flag("crewAvailable");
        });
    }

    /** The server's state of the order, leaving the kept order as it is. */
    public Single<OrderForStateResponse> requestOrderState(String orderId) {
        return Single.fromCallable(() -> GSON.fromJson(fetch(Long.parseLong(orderId)), OrderForStateResponse.class));
    }

    public Single<OrderForStateResponse> requestOrderState(long orderId) {
        return requestOrderState(String.valueOf(orderId));
    }

    /** Seconds until the crew is at the departure point. */
    public Single<Long> loadWaitTime(long orderId) {
        return Single.fromCallable(() -> {
            JsonObject data = fetch(orderId);
            return data.has("waitTime") ? data.get("waitTime").getAsLong() : 0L;
        });
    }

    /** Route changes of the order being composed. */
    public Observable<RouteInfo> observeOrderEvents() {
        return orderEvents;
    }

    /** Raises the price of the active order, still searching for a crew, by the amount. */
    public Completable accelerateOrder(double amount) {
        return Completable.fromAction(() -> store(ApiClient.post(path(getOrderId()) + "/accelerate", Collections.singletonMap("amount", amount), JsonObject.class)));
    }

    /** Asks the driver to call back; fails with CallUnavailableException while no crew is assigned. */
    public Completable sendCallRequest() {
        return Completable.fromAction(() -> {
            try {
                ApiClient.post(path(getOrderId()) + "/call", new HashMap<>(), null);
            } catch (IOException e) {
                throw e.getMessage().startsWith("HTTP 409") ? new OrderRequestErrors.CallUnavailableException() : e;
            }
        });
    }

    /** Sends a chat message to the driver. */
    public Completable sendChatMessage(String text) {
        return Completable.fromAction(() -> {
            ApiClient.post(path(getOrderId()) + "/messages", Collections.singletonMap("text", text), null);
            refresh();
            readCount = messages.size();
        });
    }

    /** Sends the client's rating of the trip (1-5) with a comment, "" for none. */
    public Completable rateOrder(long orderId, int rating, String comment) {
        Map<String, Object> body = new HashMap<>();
        body.put("rating", rating);
        body.put("comment", comment);
        return Completable.fromAction(() -> ApiClient.post(path(orderId) + "/rating", body, null));
    }

    /** Cancels the order now; nothing waits for the answer, which becomes the active order. */
    public void cancelOrder(long orderId) {
        run(Completable.fromAction(() -> store(ApiClient.post(path(orderId) + "/cancel", new HashMap<>(), JsonObject.class))));
    }

    /** Pays the unpaid fees of earlier cancels from the cashless balance; fails when it falls short. */
    public Completable payDebt() {
        return Completable.fromAction(() -> ApiClient.post("/dispatch/debt", new HashMap<>(), null));
    }

    public void stopOrderUpdates() {
        OrderUpdater.getInstance().stop();
    }

    /** Reads the active order's card hold once, which settles a hold awaiting confirmation. */
    public void startHoldCheck() {
        if (activeOrder != null) {
            run(PaymentManager.getInstance().getHoldTransaction(activeOrder.getUid()).firstOrError().ignoreElement());
        }
    }

    // ---- notices, chat and payment flags

    /** Google Pay is on for the order: it is the chosen method. */
    public boolean isGpayEnabled() {
        return PaymentManager.getInstance().getPaymentOptions().isGPayPayment();
    }

    public boolean isPaymentPending() {
        return PaymentManager.getInstance().isCardHoldPending();
    }

    public boolean isPaymentAllowed() {
        return !PaymentManager.getInstance().isPaymentSystemDisabled();
    }

    public boolean isHoldStarted() {
        return holdStarted;
    }

    public void markHoldStarted() {
        holdStarted = true;
    }

    /** One flag serves the queue and the penalty notices. */
    public boolean isQueueNoticeShown() {
        return noticeShown;
    }

    public boolean isPenaltyNoticeShown() {
        return isQueueNoticeShown();
    }

    public void onSnackbarShown() {
        noticeShown = true;
    }

    public void setClientDialogShown(boolean shown) {
        clientDialogShown = shown;
    }

    public boolean isSearchHelpDisabled() {
        return prefs().getBoolean("search_help_disabled", false);
    }

    /** Minutes without a crew before search help is offered; 0 turns it off. */
    public int getSearchHelpDelayMinutes() {
        return prefs().getInt("search_help_delay", 3);
    }

    /** Help fits an order still waiting for its first crew, not a pre-order. */
    public boolean isSearchHelpAvailable() {
        return activeOrder != null && !activeOrder.hasCrew() && !activeOrder.isPreOrder();
    }

    /** Android 13 and later ask before posting notifications. */
    public boolean isNotificationCheckNeeded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(TaxophoneApp.getInstance(),
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /** Feedback is asked for once the trip has started. */
    public boolean isFeedbackEnabled() {
        return isOrderStarted();
    }

    public boolean isOrderStatusVisible() {
        return prefs().getBoolean("order_status_visible", true);
    }

    /** The client can write to the assigned driver until the trip is over. */
    public boolean isChatEnabled() {
        return isCrewSelected() && !isOrderFinished();
    }

    public boolean isChatAvailable() {
        return isChatEnabled();
    }

    /** The order's chat; what it gives counts as read. */
    public List<ChatMessage> getChatMessages() {
        readCount = messages.size();
        return messages;
    }

    public int getUnreadMessagesCount() {
        int count = 0;
        for (ChatMessage message : messages.subList(Math.min(readCount, messages.size()), messages.size())) {
            count += "driver".equals(message.getAuthor()) ? 1 : 0;
        }
        return count;
    }

    // ---- teardown

    /** Forgets the active order; the composed order stays. */
    public void clearActiveOrder() {
        activeOrder = null;
        orderData = null;
        restoring = false;
        createResponse = null;
        orderCreationTime = 0;
    }

    public void resetActiveOrder() {
        clearActiveOrder();
    }

    /** Forgets the order being composed; the active order stays for the finish screen. */
    public void clearCurrentOrder() {
        resetOrderConfig();
    }

    public void resetOrder() {
        clearActiveOrder();
    }

    public static void clearOrder() {
        getInstance().clearActiveOrder();
    }

    public static void clearOrderData() {
        getInstance().clearActiveOrder();
    }

    /** Drops the edited route; the next getRoute() copies the order's again. */
    public static void clearRoute() {
        getInstance().route = null;
    }

    public void clearRoutePoints() {
        clearRoute();
    }

    public void clearOrderAddresses() {
        clearRoute();
    }

    public void resetRoute() {
        clearRoute();
    }

    public void clearCurrentRoute(RouteInfo route) {
        clearRoute();
    }

    public void clearCrew() {
        currentCrew = null;
    }

    public void clearOrderCrew() {
        clearCrew();
    }

    public void resetCrew() {
        clearCrew();
    }

    public void clearCrewList() {
        clearCrew();
    }

    /** Forgets the order's payment: the payment options' sums, tips and choice, and the hold notice. */
    public void clearPayment() {
        holdStarted = false;
        PaymentManager.getInstance().getPaymentOptions().clear();
    }

    public void clearPaymentData() {
        clearPayment();
    }

    /** Forgets the order screen's payment state (the hold notice); the user's choice and the trip's sums stay. */
    public void clearOrderPayment() {
        holdStarted = false;
    }

    public void resetPayment() {
        clearPayment();
    }

    public void clearTipsData() {
        clearPayment();
    }

    public void clearChatMessages() {
        messages = new ArrayList<>();
        readCount = 0;
        ChatEventManager.getInstance().setPendingChatMessage(null);  // no message of a cleared chat opens it
    }

    public void clearMessages() {
        clearChatMessages();
    }

    /** Drops the composed order's tariff options. */
    public void clearOptionsData() {
        if (orderConfig != null) {
            orderConfig.setTariffs(null);
        }
    }

    /** Removes the crew notifications of the active order. */
    public void clearCrewUpdates() {
        OrderNotifications.getInstance().removeCrewNotification(getOrderId());
    }

    /** Removes the status notifications (queue ones among them) of the active order. */
    public void clearStatusUpdates() {
        OrderNotifications.getInstance().removeStatusNotification(getOrderId());
    }

    public void clearQueueUpdates() {
        clearStatusUpdates();
    }

    /** Clears the screen's per-order flags and notices. */
    public static void clearOrderState() {
        OrderManager manager = getInstance();
        manager.orderCreating = manager.autoSearchRequested = manager.crewUnavailable = manager.noticeShown = false;
        manager.clientDialogShown = manager.orderVisible = manager.confirmationRequired = false;
    }

    public void resetState() {
        clearOrderState();
    }

    public void resetSettings() {
        clearOrderState();
    }

    public void resetClient() {
        clearOrderState();
    }

    public void clearReview() {
        clearOrderState();
    }

    public void resetOrderTimer() {
        orderStartTime = -1L;
    }

    public void resetTimers() {
        resetOrderTimer();
    }

    /** Forgets everything about the order and stops following it. */
    public void resetAll() {
        stopOrderUpdates();
        clearActiveOrder();
        resetOrderConfig();
        clearRoute();
        clearCrew();
        resetCrewLocation();
        resetCrewSearch();
        clearPayment();
        clearChatMessages();
        resetPreliminaryInfo();
        resetOrderTimer();
        clearOrderState();
        selectedTaxiOrder = null;
        orderRequest = null;
        orders = new ArrayList<>();
        saveState();
    }

    public static void clearSession() {
        getInstance().resetAll();
    }

    // ---- the order's end: its payment and what is kept of it

    /** The trip is over and the order is not paid yet. */
    public boolean isPaymentRequired() {
        return activeOrder != null && activeOrder.isAwaitingPayment();
    }

    public boolean isOrderMissing() {
        return !hasActiveOrder();
    }

    /** The tips the client left for the active order (saveAwardAmount); 0 for none. */
    public double getTipsAmount() {
        return activeOrder != null ? prefs().getFloat("award." + activeOrder.getId(), 0) : 0;
    }

    /** Polls the active order; each answer's payment goes into the payment options before it is emitted. */
    public Flowable<ActiveOrder> observeActiveOrder() {
        return Flowable.interval(0L, POLL_MS, TimeUnit.MILLISECONDS)
                .filter(tick -> activeOrder != null)
                .map(tick -> storeWithPayment(fetch(activeOrder.getId())));
    }

    /** As store, then the answer's payment goes into the payment options. */
    private ActiveOrder storeWithPayment(JsonObject data) {
        ActiveOrder order = store(data);
        ClientInfo client = getClientInfo();
        PaymentManager.getInstance().getPaymentOptions().applyPaymentInfo(GSON.fromJson(data.get("paymentInfo"), PaymentInfo.class),
                GSON.fromJson(data.get("autoPayment"), AutoPaymentForState.class), client != null ? client.getName() : null);
        return order;
    }

    /** Polls the active order: true once the server has dismissed it. */
    public Flowable<Boolean> observeOrderDismissed() {
        return Flowable.interval(0L, POLL_MS, TimeUnit.MILLISECONDS)
                .filter(tick -> activeOrder != null)
                .map(tick -> {
                    JsonObject data = fetch(activeOrder.getId());
                    return data.has("dismissed") && data.get("dismissed").getAsBoolean();
                });
    }

    /** Keeps the tips the client left for the order. */
    public void saveAwardAmount(long orderId, double amount) {
        prefs().edit().putFloat("award." + orderId, (float) amount).apply();
    }

    /** Drops the order from the current orders kept. */
    public void clearOrderCache(String orderId) {
        orders.removeIf(order -> String.valueOf(order.getId()).equals(orderId));
    }

    public void removeOrder(long orderId) {
        clearOrderCache(String.valueOf(orderId));
    }

    public void resetDriverInfo() {
        clearCrew();
    }

    public void resetOrderState() {
        clearOrderState();
    }

    public void resetFinishedOrderState() {
        clearOrderState();
    }

    public void resetChat() {
        clearChatMessages();
    }

    public void resetAddresses() {
        clearRoute();
    }

    public void resetOrderCounters() {
        resetOrderTimer();
    }

    /** The app has one format. */
    public TimeFormat getTimeFormat() {
        return TimeFormat.DEFAULT;
    }

    public void setFinishTime(String time) {
        if (activeOrder != null) {
            activeOrder.setFinishTime(time);
        }
    }

    public void trackOrderOpened(String orderId) {
        Bundle params = new Bundle();
        params.putString("order_id", orderId);
        Analytics.getInstance().logEvent("order_opened", params);
    }

    // ---- helpers

    /** Polls the client's current orders and, when there is one, the active order. */
    private void refresh() throws IOException {
        orders = ApiClient.get("/dispatch/orders", new TypeToken<List<ActiveOrder>>() { }.getType());
        ActiveOrder polled = activeOrder;
        if (polled != null) {
            JsonObject data = fetch(polled.getId());
            if (activeOrder == polled) {  // not if the order was closed or replaced meanwhile
                store(data);
            }
        }
    }

    /** The offer an order is requested with: the selected one, else the current crew; null for an auto search. */
    private TaxiOrder requestedOffer() {
        return selectedTaxiOrder != null ? selectedTaxiOrder : currentCrew;
    }

    private static JsonObject fetch(long orderId) throws IOException {
        return ApiClient.get(path(orderId), JsonObject.class);
    }

    /** Takes the server's answer as the active order, with its crew's position and its chat. */
    private ActiveOrder store(JsonObject data) {
        orderData = data;
        activeOrder = GSON.fromJson(data, ActiveOrder.class);
        if (data.has("crewLocation")) {
            JsonObject at = data.getAsJsonObject("crewLocation");
            crewLocation = new Location("dispatch");
            crewLocation.setLatitude(at.get("latitude").getAsDouble());
            crewLocation.setLongitude(at.get("longitude").getAsDouble());
        }
        List<ChatMessage> chat = GSON.fromJson(data.get("messages"), new TypeToken<List<ChatMessage>>() { }.getType());
        if (chat.size() > messages.size() && "driver".equals(chat.get(chat.size() - 1).getAuthor())) {
            ChatEventManager.getInstance().setPendingChatMessage(chat.get(chat.size() - 1).getText());
        }
        messages = chat;
        if (orderCallback != null) {
            orderCallback.run();
        }
        return activeOrder;
    }

    /** The route the edits are compared with: the active order's, else the composed order's. */
    private RouteInfo orderRoute() {
        return activeOrder != null ? activeOrder.getRouteInfo() : orderConfig != null ? orderConfig.getRouteInfo() : null;
    }

    private static JsonObject tree(RouteInfo route) {
        return route != null ? GSON.toJsonTree(route).getAsJsonObject() : new JsonObject();
    }

    private boolean flag(String name) {
        return orderData != null && orderData.has(name) && orderData.get(name).getAsBoolean();
    }

    /** The client's chosen method; "card" only with a card chosen, and none is cash. */
    private static String paymentMethod() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        String method = options.getPaymentType();
        return method.isEmpty() || "card".equals(method) && !options.isCardSelected() ? "cash" : method;
    }

    private static String path(long orderId) {
        return "/dispatch/orders/" + orderId;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApp.getInstance().getSharedPreferences("order_manager", Context.MODE_PRIVATE);
    }

    /** Runs the work in the background now; an error is logged. */
    private static void run(Completable work) {
        work.subscribeOn(Schedulers.io()).subscribe(() -> { }, CrashLogger.getInstance()::log);
    }
}
