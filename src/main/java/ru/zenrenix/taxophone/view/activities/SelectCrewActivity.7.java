package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import animation.AnimationStep;
import animation.CrewStatusHolder;

import cost.CostCalculator;

import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.DialogResultHost;
import dialogs.ListenerHost;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import layout.OrderView;
import listeners.ActivityListener;
import location.LocationSettings;
import logging.CrashLogger;
import maps.MapFactory;
import models.GeoPoint;
import models.OrderSearchType;
import models.SheetState;
import modes.SelectCrewMode;
import orderinfo.TaxiOrder;
import orders.OrderManager;
import orderstate.ActiveOrder;

import p8.f_2;
import p8.p_2;

import results.Result;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.MapOrderPanel;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoPanel;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

import settings.AppSettings;
import tracking.Tracker;

public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.Listener,
        OrderContentView.Listener, MapWrapper.Listener, MapViewTouchableLayer.Listener,
        OrderControlView.Listener, MapOrderPanel.AccelerationListener, ChatPanel.DisplayListener,
        ChatPanel.ActionListener, CardAuthDialog.Listener, DialogResultHost.Listener,
        ChatCallback.Listener, ConfirmListenerHost.Listener, ActionListenerHost.Listener,
        ListenerHost.Listener, ChatView.Listener, CrewInfoPanel.Listener,
        ActivityListener, ClientHost.Listener {

    // Структуры данных и состояние
    private final s8.a_2 disposables = new s8.a_2();
    private s8.b_2 orderSubscription;
    private s8.b_2 cancelDisposable;

    private ComplexAnimatorController animatorController;
    private CrewStatusHolder animationQueue;

    /**
     * Static, so the flag is shared by every instance of this screen rather than held per
     * activity.
     */
    private static boolean isCrewScreenOpen;

    private OrderSearchType previousCrewState;
    private OrderSearchType currentCrewState;
    private int bottomPanelHeight;

    private boolean isOrderCreating;

    private boolean isCrewPanelVisible = true;
    private boolean isControlsEnabled;
    private boolean isBottomSheetLocked;
    private boolean isChatOpened;
    private boolean isAwaitingCrewUpdate;
    private boolean isCancelRequested;
    private boolean isPaymentPending;
    private boolean isCrewChangeNeeded;
    private boolean isCrewListShown;
    private boolean isAutoSearchActive;

    private MapWrapper mapView;
    private MapViewTouchableLayer touchableMapLayer;

    private ViewGroup mapContainer;
    private ViewGroup mapContainer2;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout interceptLayout;

    private CrewListView crewListView;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private ChatView chatView;
    private ChatPanel crewListView2;
    private MapOrderPanel autoSearchView;
    private CrewInfoPanel crewInfoView;

    private View errorContainer;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private TextView actionButton;
    private View waitingView;
    private View blackBackground;
    private FooterButtonView footerButton;

    private int lastSelectedPosition;

    private boolean isCrewStatePending;
    private boolean isAutoLoadPending = true;

    private SelectCrewMode orderMode;

    /**
     * Static, so one callback reference is shared by all instances. The weak reference does not
     * keep the callback reachable.
     */
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;

    /**
     * Moves the screen into the status display. The status animation starts only when the sheet is
     * not already in STATUS or MAXIMIZED, neither panel is visible, and the sheet is neither
     * animating nor being dragged. This way a running animation or the user's drag is not
     * interrupted.
     */
    private void handleStatusState() {
        cancelPendingTimer();
        Tracker.getInstance().stop();
        if (orderContentView.getAnimatingState() != SheetState.STATUS
                && orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            MapOrderPanel.DisplayState displayState = crewListView2.getDisplayState();
            MapOrderPanel.DisplayState visible = MapOrderPanel.DisplayState.VISIBLE;
            if (displayState != visible && chatView.getDisplayState() != visible && !orderContentView.isAnimating()
                    && !orderContentView.isBeingDragged()) {
                SelectCrewActivity activity = this;
                animateStatusTransition(getAnimationAnchor(null), () -> activity.onStatusShown());
            }
        }
        if (orderControlView != null) {
            orderControlView.showAcceptedState(canCancelOrder());
        }
        // isCrewStatePending is cleared only on a real state change. A repeated status keeps it
        // set.
        if (!currentCrewState.equals(previousCrewState)) {
            isCrewStatePending = false;
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        updateOrderButtons();
        // Once an order is created, the change and cancel buttons stay hidden and the chat gets
        // the created order.
        if (OrderManager.getInstance().hasCreatedOrder()) {
            setChangeButtonVisible(false);
            setCancelButtonVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        // The sheet is unlocked before the first-status handling below runs.
        isBottomSheetLocked = false;
        // Runs only for the first status shown on this screen
        if (!isCrewListShown) {
            isCrewListShown = true;
            onFirstStatusShown();
        }
        hideOrderViews();
    }

    private AnimationRunner.Callback createCrewUnavailableCallback() {
        SelectCrewActivity activity = this;
        return () -> activity.onCrewUnavailableShown();
    }

    /**
     * In auto-search mode the background queue is empty, so only the foreground collapse steps
     * run.
     */
    private void runAcceleratedCollapse(OrderView anchor, AnimationRunner.Callback callback) {
        Queue queue;
        if (isAutoSearchActive) {
            queue = animatorController.createEmptyQueue();
        } else {
            SelectCrewActivity activity = this;
            queue = animatorController.createBackgroundQueue(anchor, false, () -> activity.onCollapseBackgroundAnimated());
        }
        SelectCrewActivity activity = this;
        Queue<AnimationStep> queue1 = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE, () -> activity.onAcceleratedCollapseStarted(), () -> activity.onAcceleratedCollapseFinished());
        // The foreground queue is passed first, then the background queue, then the completion
        // callback.
        animationQueue.start(queue1, queue, callback);
    }

    /**
     * Runs only while an order is being created. The creating state is reset before the error
     * views fade out.
     */
    private void hideOrderViews() {
        if (isOrderCreating) {
            OrderManager.getInstance().resetCreatingState();
            AnimationHelper.fadeVisibility(errorContainer, false, null);
            AnimationHelper.fadeVisibility(errorTitleView, false, null);
            AnimationHelper.fadeVisibility(errorMessageView, false, null);
            AnimationHelper.fadeVisibility(actionButton, false, null);
        }
    }

    /**
     * Removes every child, then makes the container visible again for the next content.
     */
    private void clearOrderContainer() {
        ViewGroup container = mapContainer2;
        if (container != null) {
            container.removeAllViews();
            mapContainer2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The camera moves only while an order request exists and a location is given.
     */
    private void updateUserLocation(Location location) {
        if (OrderManager.getInstance().getOrderRequest() != null) {
            if (location != null) {
                GeoPoint point = new GeoPoint();
                point.setLatitude(location.getLatitude());
                point.setLongitude(location.getLongitude());
                MapWrapper map = this.mapView;
                if (map != null) {
                    map.moveCamera(point, true);
                }
            }
        }
    }

    /**
     * 3000L milliseconds is three seconds.
     */
    private fd.a_2 fetchWithTimeout(f_2 source) throws Exception {
        SelectCrewActivity activity = this;
        return source.C(e1 -> activity.resumeOnError(e1)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The selected crew becomes the current crew only while the bottom sheet is not locked. The
     * control view is also left unchanged while it is locked.
     */
    private void handleCrewUnavailableState() {
        isCrewPanelVisible = false;
        hideStatusViews();
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.getSelectedCrew() != null && !isBottomSheetLocked) {
            orderManager.setCurrentCrew(orderManager.getSelectedCrew());
            updateSelectedCrew();
        }
        if (!isBottomSheetLocked) {
            if (!orderManager.isOrderConfirmed() && orderMode == SelectCrewMode.RESTORING_EXISTING_ORDER) {
                orderControlView.showRestoringState();
            } else {
                orderControlView.showUnavailableState(canCancelOrder());
            }
        }
        Tracker.getInstance().stop();
        cancelPendingTimer();
        updateCrewMarkers();
        // This fires only on the change into CREW_UNAVAILABLE. A repeated update with the same
        // state leaves the sheet as it is.
        if (previousCrewState != OrderSearchType.CREW_UNAVAILABLE && currentCrewState == OrderSearchType.CREW_UNAVAILABLE) {
            // isAutoLoadPending starts true and is cleared here, so only the first entry into
            // CREW_UNAVAILABLE while restoring an existing order skips the selection animation and
            // runs the finish callback at once. Later entries animate.
            if (isAutoLoadPending && orderMode == SelectCrewMode.RESTORING_EXISTING_ORDER) {
                isAutoLoadPending = false;
                createCrewUnavailableCallback().onFinished();
            } else {
                // Scrolls the list back to the top only when crew selection is disabled, so the
                // first entry is in view.
                if (orderContentView.hasCrewList() && !AppSettings.getInstance().isCrewSelectionEnabled()) {
                    orderContentView.scrollToTop();
                }
                animateSelection(getAnimationAnchor(null), createCrewUnavailableCallback());
            }
        }
        // The selection highlight shows only when a crew is selected and the sheet is in
        // SELECTION.
        crewListView.setSelectionVisible(OrderManager.getInstance().getSelectedCrew() != null && orderContentView.getAnimatingState() == SheetState.SELECTION);
        hideOrderViews();
    }

    /**
     * This is a no-op when orderContentView is null or already in SELECTION, and the callback is
     * then not run. Map gestures are turned off before the animation starts.
     */
    private void animateSelection(OrderView anchor, AnimationRunner.Callback callback) {
        OrderContentView p0 = this.orderContentView;
        if (p0 != null && p0.getAnimatingState() != SheetState.SELECTION) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            SelectCrewActivity activity = this;
            Queue queue = animatorController.createBackgroundQueue(anchor, false, () -> activity.onSelectionBackgroundAnimated());
            Queue queue1 = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.SELECT);
            animationQueue.start(queue1, queue, () -> activity.onSelectionAnimated(callback));
        }
    }

    private void pauseMapLayer() {
        MapWrapper map = this.mapView;
        if (map != null) {
            map.pauseTracking();
            this.mapView.pauseRendering();
        }
    }

    /**
     * Nothing happens while mapContainer2 is GONE, and then the callback is not invoked either.
     */
    private void animateCollapseBottomBlock(OrderView anchor, AnimationRunner.Callback callback) {
        if (mapContainer2.getVisibility() != View.GONE) {
            Queue<AnimationStep> queue = animatorController.createEmptyQueue();
            Queue<AnimationStep> queue1 = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueue.start(queue1, queue, callback);
        }
    }

    /**
     * Runs only while the chat is opened, and also restores the crew views.
     */
    private void hideStatusViews() {
        if (isChatOpened) {
            AnimationHelper.fadeVisibility(errorContainer, false, null);
            AnimationHelper.fadeVisibility(errorTitleView, false, null);
            AnimationHelper.fadeVisibility(errorMessageView, false, null);
            AnimationHelper.fadeVisibility(actionButton, false, null);
            restoreCrewViews();
        }
    }

    private void attachOrderViews() {
        addViewToContainer(mapContainer2, orderControlView);
    }

    /**
     * isCancelRequested is set even when there is no map.
     */
    private void stopMapUpdates() {
        isCancelRequested = true;
        MapWrapper map = mapView;
        if (map != null) {
            map.stopLocationUpdates();
            mapView.clearMarkers();
        }
    }

    private fd.a_2 requestOrderInfo(ActiveOrder order) throws Exception {
        SelectCrewActivity activity = this;
        return buildPreliminaryInfoSource().j0(source -> activity.fetchWithTimeout(source)).r0(o9.a_2.b());
    }

    private void updateControlView() {
        OrderControlView r0 = orderControlView;
        if (r0 != null) {
            r0.showDefaultState(canCancelOrder());
        }
    }

    /**
     * The background steps run only while waitingView is not GONE. Otherwise an empty queue keeps
     * the start call uniform.
     */
    private void animateStatusTransition(OrderView anchor, AnimationRunner.Callback callback) {
        OrderContentView p0 = orderContentView;
        if (p0 != null && p0.getAnimatingState() != SheetState.STATUS) {
            Queue queue;
            if (waitingView.getVisibility() != View.GONE) {
                SelectCrewActivity activity = this;
                queue = animatorController.createBackgroundQueue(anchor, false, () -> activity.onStatusBackgroundAnimated());
            } else {
                queue = animatorController.createEmptyQueue();
            }
            SelectCrewActivity activity = this;
            Queue queue1 = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.STATUS, () -> activity.onStatusAnimationStarted());
            animationQueue.start(queue1, queue, () -> activity.onStatusAnimated(callback));
        }
    }

    /**
     * The field is cleared only when k() returns false. Otherwise it keeps its reference until the
     * next call.
     */
    private void cancelPendingTimer() {
        s8.b_2 disposable = cancelDisposable;
        if (disposable != null && !disposable.k()) {
            cancelDisposable.e();
            cancelDisposable = null;
        }
    }

    /**
     * The background steps are skipped while the sheet is being dragged or is animating, so they
     * do not fight the user's gesture.
     */
    private void runAcceleratedExpand(OrderView anchor, AnimationRunner.Callback callback) {
        Queue queue;
        if (orderContentView.isBeingDragged() || orderContentView.isAnimating()) {
            queue = animatorController.createEmptyQueue();
        } else {
            SelectCrewActivity activity = this;
            queue = animatorController.createBackgroundQueue(anchor, false, () -> activity.onExpandBackgroundAnimated());
        }
        SelectCrewActivity activity = this;
        Queue<AnimationStep> queue1 = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE, () -> activity.onAcceleratedExpandStarted(), () -> activity.onAcceleratedExpandFinished());
        animationQueue.start(queue1, queue, callback);
    }

    private void hideFooterViews() {
        overlayView.setVisibility(View.GONE);
        blackBackground.setVisibility(View.GONE);
    }

    private void showWaitingView() {
        waitingView.setVisibility(View.VISIBLE);
        waitingView.setAlpha(1f);
    }

    private void onCrewListLoaded(List list) throws Exception {
        if (orderContentView != null) {
            orderContentView.onCrewListUpdated();
        }
    }

    private boolean isPreliminaryReady(OrderPreliminaryInfo info) throws Exception {
        return isPreliminaryInfoValid();
    }

    /**
     * Pending crew, queue and status updates are cleared before the display is decided.
     */
    private void onOrderInQueue() {
        OrderManager.getInstance().clearCrewUpdates();
        OrderManager.getInstance().clearQueueUpdates();
        OrderManager.getInstance().clearStatusUpdates();
        if (orderContentView.getAnimatingState() != SheetState.STATUS && orderContentView.getAnimatingState() != SheetState.MAXIMIZED
                && chatView.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE && !orderContentView.isAnimating()
                && !orderContentView.isBeingDragged()) {
            SelectCrewActivity activity = this;
            animateStatusTransition(getAnimationAnchor(null), () -> activity.onStatusShown());
        }
        if (orderControlView != null) {
            orderControlView.showQueueState(canCancelOrder());
        }
        if (OrderManager.getInstance().hasCreatedOrder()) {
            setChangeButtonVisible(false);
            setCancelButtonVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        updateOrderInfo();
        // The selection animation runs only on entering IN_QUEUE while the sheet is COLLAPSED.
        if (previousCrewState != OrderSearchType.IN_QUEUE && currentCrewState == OrderSearchType.IN_QUEUE
                && orderContentView.getAnimatingState() == SheetState.COLLAPSED) {
            SelectCrewActivity activity = this;
            animateSelection(getAnimationAnchor(null), () -> activity.onQueueSelectionShown());
        }
        updateQueueInfo();
    }

    /**
     * Passes map touches on to the draggable container so it receives the same events.
     */
    private void dispatchMapTouch(MotionEvent event) {
        draggableContainer.dispatchTouchEvent(event);
    }

    /**
     * Unlike cancelPendingTimer, this clears the field whenever it is non-null.
     */
    private void cancelSecondaryTimer() {
        s8.b_2 disposable = orderSubscription;
        if (disposable != null) {
            disposable.e();
            orderSubscription = null;
        }
    }

    /**
     * This is a no-op when the sheet is already COLLAPSED, and the callback is not run then. The
     * footer is hidden and map gestures are disabled before the collapse starts.
     */
    private void collapseOrderContent(AnimationRunner.Callback callback) {
        if (orderContentView != null && orderContentView.getAnimatingState() != SheetState.COLLAPSED) {
            footerButton.setVisibility(View.GONE);
            touchableMapLayer.setMapUserInteractionEnabled(false);
            SelectCrewActivity activity = this;
            Queue queue = animatorController.createBackgroundQueue(getAnimationAnchor(null), false, () -> activity.onCollapseBackgroundFinished());
            Queue queue1 = animatorController.createQueue(getAnimationAnchor(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueue.start(queue1, queue, () -> activity.onCollapseAnimated(callback));
        }
    }

    /**
     * waitingView is shown while every other container is hidden.
     */
    private void hideAllPanels() {
        mapContainer2.setVisibility(View.GONE);
        interceptLayout.setVisibility(View.GONE);
        draggableContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
        waitingView.setVisibility(View.VISIBLE);
    }

    private void showAutoSearchView() {
        if (crewListView2 != null) {
            crewListView2.setVisibility(View.VISIBLE);
            crewListView2.setAlpha(1f);
        }
    }

    private void onPreliminaryInfo(OrderPreliminaryInfo info) throws Exception {
        if (orderContentView != null && orderContentView.isLoadingCost()) {
            orderContentView.setCostLoading(false);
            orderContentView.updateCost();
        }
    }

    /**
     * The info argument is not used. The cost comes from the calculator alone.
     */
    private static p8.v_2 getOrderCostSingle(CostCalculator calculator, OrderPreliminaryInfo info) throws Exception {
        return calculator.calculate();
    }

    /**
     * The crew is removed from the map only when the previous state was assigned, awaiting arrival
     * or arrived.
     */
    private void handleAssignedState() {
        clearRoute();
        updateCrewMarkers();
        hideAutoSearchPanel();
        if (autoSearchView != null) {
            autoSearchView.stopAnimation();
        }
        isAwaitingCrewUpdate = false;
        if (previousCrewState != null && (previousCrewState.equals(OrderSearchType.CREW_AVAILABLE_AND_ASSIGNED)
                || previousCrewState.equals(OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousCrewState.equals(OrderSearchType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            clearCrewOnMap();
        }
        if (orderControlView != null) {
            orderControlView.showDefaultState(canCancelOrder());
        }
        // Set map bottom padding
        if (mapView != null && hasBottomPanel()) {
            mapView.setBottomPadding(getBottomPanelHeight());
        }
        // Listening to order state updates is switched off before the acceleration is finished.
        // Acceleration is then allowed again.
        if (autoSearchView != null && autoSearchView.isAccelerating()) {
            autoSearchView.setListenOrderStateUpdate(false);
            autoSearchView.finishAcceleration();
            autoSearchView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        if (OrderManager.getInstance().isOrderFinished()) {
            handleFinishedOrder();
        }
        if (OrderManager.getInstance().isFeedbackEnabled()) {
            if (orderContentView != null) {
                orderContentView.showFeedbackBlock();
            }
        } else if (orderContentView != null) {
            orderContentView.hideFeedbackBlock();
        }
    }

    /**
     * isCrewChangeNeeded is a one-shot flag cleared here, so only the next call recalculates.
     * Otherwise the cached preliminary info is used, and if none is cached a new empty
     * OrderPreliminaryInfo, so a source is always returned.
     */
    private f_2<OrderPreliminaryInfo> buildPreliminaryInfoSource() {
        if (isCrewChangeNeeded) {
            isCrewChangeNeeded = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.calculatePreliminaryInfo(orderManager.getOrderRequest()).E();
        } else if (OrderManager.getInstance().getPreliminaryInfo() != null) {
            return f_2.U(OrderManager.getInstance().getPreliminaryInfo());
        } else {
            return f_2.U(new OrderPreliminaryInfo());
        }
    }

    /**
     * The subscription is made only when preliminary calculation is enabled. It is added to
     * disposables so it is released with the others.
     */
    private void subscribePreliminaryInfo() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isPreliminaryCalculationEnabled()) {
            s8.b_2 disposable = orderManager.observeOrderEvents().B(event -> loadPreliminaryInfo(orderManager, event)).S(r8.a_2.a()).X(info -> onPreliminaryInfoLoaded(info), CrashLogger.getInstance()::log);
            disposables.a(disposable);
        }
    }

    /**
     * With a created order, creation is allowed only when order checks and confirmation are both
     * off and the order has no non-empty code. Without a created order, the promo code setting
     * takes the place of the code test. With all three settings false and no created order, the
     * result is true.
     */
    private boolean canCreateOrder() {
        ActiveOrder order = OrderManager.getInstance().getCreatedOrder();
        if (order != null) {
            TaxiOrder taxiOrder = order.getOrder();
            boolean orderCheckRequired = AppSettings.getInstance().isOrderCheckRequired();
            boolean confirmationRequired = AppSettings.getInstance().isConfirmationRequired();
            boolean hasCode = taxiOrder != null && !TextUtils.isEmpty(taxiOrder.getCode());
            return !(orderCheckRequired || confirmationRequired || hasCode);
        }
        boolean orderCheckRequired = AppSettings.getInstance().isOrderCheckRequired();
        boolean confirmationRequired = AppSettings.getInstance().isConfirmationRequired();
        boolean promoCodeEnabled = AppSettings.getInstance().isPromoCodeEnabled();
        return !(orderCheckRequired || confirmationRequired || promoCodeEnabled);
    }

    private void createAutoSearchView() {
        autoSearchView = new MapOrderPanel(this);
        autoSearchView.setAccelerationCompletedListener(this);
    }

    /**
     * Alpha is reset to 1 so the views appear fully opaque when shown again.
     */
    private void hideOrderPanels() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1f);
        }
        if (mapContainer2 != null) {
            mapContainer2.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setAlpha(1f);
        }
    }

    private void onPreliminaryError(Throwable e1) throws Exception {
        CrashLogger.getInstance().log(e1);
        if (orderContentView != null) {
            orderContentView.setCostLoading(false);
        }
    }

    private static void ignoreResult(Result result) throws Exception {
    }

    /**
     * When the order status is visible, the status animation runs only if no panel is shown and
     * the sheet is idle. In every other case onStatusShown is called directly. Without a visible
     * status, an expanded sheet is collapsed first and the assigned state is applied from the
     * collapse callback.
     */
    private void refreshDisplayState() {
        if (OrderManager.getInstance().isOrderStatusVisible()) {
            if (orderContentView != null) {
                if (orderContentView.getAnimatingState() != SheetState.STATUS) {
                    MapOrderPanel.DisplayState visible = MapOrderPanel.DisplayState.VISIBLE;
                    if (crewListView2.getDisplayState() == visible || chatView.getDisplayState() == visible
                            || crewInfoView.getDisplayState() == visible || orderContentView.isAnimating()
                            || orderContentView.isBeingDragged() || orderContentView.getAnimatingState() == SheetState.STATUS
                            || orderContentView.getAnimatingState() == SheetState.MAXIMIZED) {
                        onStatusShown();
                    } else {
                        SelectCrewActivity activity = this;
                        animateStatusTransition(getAnimationAnchor(null), () -> activity.onStatusShown());
                    }
                } else {
                    onStatusShown();
                }
            } else {
                onStatusShown();
            }
        } else if (orderContentView != null && hasBottomPanel()) {
            if (orderContentView.getAnimatingState() != SheetState.COLLAPSED) {
                SelectCrewActivity activity = this;
                collapseOrderContent(() -> activity.handleAssignedState());
            } else {
                handleAssignedState();
            }
        }
        hideOrderViews();
    }

    /**
     * The order matters: previousCrewState has to take the old current value before it is
     * overwritten. The transition checks elsewhere compare the two to tell a change from a repeat.
     */
    private void setCrewState(OrderSearchType state) {
        previousCrewState = currentCrewState;
        currentCrewState = state;
    }

    /**
     * 1000L milliseconds is one second.
     */
    private void startPollingTimer() {
        SelectCrewActivity activity = this;
        s8.b_2 disposable = p8.b_2.E(1000L, TimeUnit.MILLISECONDS).D(o9.a_2.b()).u(r8.a_2.a()).B(() -> activity.onPollingTimerTick(), CrashLogger.getInstance()::log);
        disposables.a(disposable);
    }

    /**
     * Bottom panel heights under 100 fall back to the default padding. For example, 60 becomes the
     * default, while 100 or more is used as is.
     */
    private void initMapLayer() {
        MapWrapper createdMap = new MapFactory().create(this, this);
        mapView = createdMap;
        if (createdMap != null) {
            attachMap(R.id.select_crew_activity_map_container, createdMap);
            touchableMapLayer.setListener(this);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            boolean longPressable = LocationSettings.getInstance().isLongPressEnabled();
            touchableMapLayer.setLongPressable(longPressable);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (hasBottomPanel()) {
                int height = getBottomPanelHeight();
                if (height < 100) {
                    height = getDefaultBottomPadding();
                }
                mapView.setBottomPadding(height);
            }
        }
    }

    /**
     * An existing order always wins. When the order params are incomplete, or manual crew
     * selection is not allowed, the auto-search request is consumed (reset to false) so it applies
     * once. If no request was made, the method returns and orderMode keeps its previous value.
     */
    private void determineOrderMode() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings settings = AppSettings.getInstance();
        SelectCrewMode mode;
        if (orderManager.hasExistingOrder()) {
            mode = SelectCrewMode.RESTORING_EXISTING_ORDER;
        } else if (!orderManager.getOrderParams().isComplete()) {
            if (!orderManager.isAutoSearchRequested()) {
                return;
            }
            orderManager.setAutoSearchRequested(false);
            mode = SelectCrewMode.CREATING_AUTO_SEARCH_ORDER;
        } else if (settings.isManualSelectionAllowed() && settings.isCrewSelectionEnabled()) {
            mode = SelectCrewMode.CREATING_NEW_ORDER;
        } else {
            if (!orderManager.isAutoSearchRequested()) {
                return;
            }
            orderManager.setAutoSearchRequested(false);
            mode = SelectCrewMode.CREATING_AUTO_SEARCH_ORDER;
        }
        orderMode = mode;
    }

    /**
     * Any cancel state other than the two listed cancels the order itself.
     */
    private void handleCancelState() {
        switch (crewListView2.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                cancelAutoSearch();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                cancelAvailabilityCheck();
                break;
            default:
                cancelOrder();
                break;
        }
    }

    private void onCancelOrder() {
        orderControlView.hideCancelButton();
        cancelAutoSearch();
    }

    /**
     * The message is parsed as an integer. Only 104 resets the selected payment, reports the
     * rejection and reloads the screen. A null or empty message skips parsing. A non-numeric one
     * logs the NumberFormatException. The original error is logged in every case.
     */
    private void handleCrewError(Throwable e1) throws Exception {
        if (e1.getMessage() != null && !e1.getMessage().isEmpty()) {
            try {
                // The error message carries a numeric server code
                if (Integer.parseInt(e1.getMessage()) == 104) {
                    resetSelectedPayment();
                    onPaymentMethodRejected();
                    reloadOrderScreen();
                }
            } catch (NumberFormatException e2) {
                CrashLogger.getInstance().log(e2);
            }
        }
        CrashLogger.getInstance().log(e1);
    }

    /**
     * The chat panel is collapsed before the active order and pending updates are cleared and the
     * screen closes.
     */
    private void resetOrderScreen() {
        hideStatusViews();
        if (chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            collapseChatPanel();
        }
        OrderManager.getInstance().clearActiveOrder();
        Tracker.getInstance().stop();
        OrderManager.getInstance().clearCrewUpdates();
        OrderManager.getInstance().clearQueueUpdates();
        OrderManager.getInstance().clearStatusUpdates();
        orderControlView.reset();
        clearOrderState();
        closeOrderScreen();
        hideOrderViews();
    }
}
