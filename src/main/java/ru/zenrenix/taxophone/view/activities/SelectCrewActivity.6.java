package ru.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.DialogResultHost;
import dialogs.ListenerHost;
import dialogs.PaymentManager;
import dialogs.PreorderDialog;

import com.google.android.material.snackbar.Snackbar;

import states.MarkersDisplayType;
import states.SheetState;
import states.OrderSearchType;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import regions.RegionProvider;

import p8.f_2;
import p8.t_2;

import viewstate.OrderView;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.MapOrderPanel;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanel;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoPanel;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

import orders.OrderManager;

public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.Listener,
        OrderContentView.Listener,
        MapWrapper.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        MapOrderPanel.Listener,
        ChatPanel.StateListener,
        ChatPanel.ActionListener,
        CardAuthDialog.Listener,
        DialogResultHost.Listener,
        ChatCallback.Listener,
        ConfirmListenerHost.Listener,
        ActionListenerHost.Listener,
        ListenerHost.Listener,
        ChatView.Listener,
        CrewInfoPanel.Listener,
        listeners.ActivityListener,
        ClientHost.Listener {
    /**
     * Static fields are shared by all instances of this activity and outlive each one. The weak
     * reference lets its callback be garbage collected.
     */
    private static boolean panelCollapsed;
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;
    private TextView ordersCountView;
    private animation.CrewStatusHolder animationQueue;
    private FooterButtonView footerButton;
    private View errorContainer;
    private boolean holdConfirmShown;
    private View hintOverlay;
    private TextView hintTitleView;
    private TextView hintMessageView;
    private TextView hintButtonView;
    private modes.SelectCrewMode orderMode;
    private boolean isCrewStatePending;
    private boolean clientRegistrationChecked;
    private boolean isChatOpened;
    private Snackbar errorSnackbar;
    private Snackbar infoSnackbar;
    private s8.b_2 cancelDisposable;
    private boolean isHintShown;
    private boolean isMapInitialized;
    private boolean isMapReady;
    private boolean errorDialogShown;
    private s8.b_2 refreshSubscription;
    private int bottomPanelHeight;
    private boolean isCrewViewUpdated;
    private boolean isOrderCreating;
    private boolean crewAssigned;
    private boolean isCrewChooseRequest;
    private boolean isCrewChosen;
    private OrderSearchType currentCrewState;
    private OrderSearchType previousCrewState;
    private PaymentManager infoDialog;
    private MarkersDisplayType markersDisplayType;
    private boolean isDraggingMap;
    private ViewGroup rootLayout;
    private ViewGroup overlayContainer;
    private Handler hintHandler;
    private InterceptableFrameLayout interceptLayout;
    private Runnable hintRunnable;
    private ViewGroup draggableContainer;
    private OrderContentView orderContentView;
    private boolean statusInitialized;
    private OrderControlView orderControlView;
    private MapOrderPanel autoSearchView;
    private ChatPanel crewListView2;
    private ChatView chatView;
    private CrewInfoPanel crewInfoView;
    private MapWrapper mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private View blackBackground;
    private ComplexAnimatorController animatorController;
    private final s8.a_2 compositeDisposable = new s8.a_2();

    private void onOrderReset() {
        closeDetailPanels();
        if (chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderManager.getInstance().stopOrderUpdates();
        alerts.AlertPlayer.getInstance().stop();
        OrderManager.getInstance().resetCrewSearch();
        OrderManager.getInstance().resetCrewLocation();
        OrderManager.getInstance().resetOrderTimer();
        orderControlView.reset();
        hideAllPanels();
        dismissSnackbars();
    }

    private void showControlsForCurrentMode() {
        if (!config.AppConfig.getInstance().isSimplifiedMode() && !OrderManager.getInstance().isRestoringOrder()) {
            showSearchControls();
        } else {
            showDefaultControls();
        }
    }

    /**
     * The field is nulled after e(), so a second call does nothing.
     */
    private void disposeRefreshSubscription() {
        s8.b_2 subscription = refreshSubscription;
        if (subscription != null) {
            subscription.e();
            refreshSubscription = null;
        }
    }

    private void hideBlackBackground() {
        View blackBackground = this.blackBackground;
        if (blackBackground != null) {
            // 8 is View.GONE.
            blackBackground.setVisibility(8);
        }
    }

    private void resetOrderControlView() throws Exception {
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.clearSelection();
            this.orderControlView.setButtonsEnabled(true);
            // The badge count is reset only when the control view exists.
            badges.BadgeCounter.getInstance().setCount(0);
        }
    }

    private void onCloseClick(View view) {
        closeDetailPanels();
    }

    private void onOrderFinished() {
        closeDetailPanels();
        OrderManager.getInstance().stopOrderUpdates();
        alerts.AlertPlayer.getInstance().stop();
        OrderManager.getInstance().clearOrderCost();
        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearCrew();
        OrderManager.getInstance().clearChatMessages();
        OrderManager.getInstance().clearActiveOrder();
        clearOrderNotifications();
        clearCrewNotifications();
        SelectCrewActivity activity = this;
        runOrderAction(() -> activity.onOrderFinishedSuccess(), error -> activity.onOrderFinishedError(error));
    }

    private void showControlsForOrderState() {
        if (orderContentView.isExpanded() && !config.AppConfig.getInstance().isPanelPinned()) {
            orderContentView.collapse();
        }
        ordermodels.ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // A missing order or a null state changes no controls at all; only the panel collapse
        // above may have happened.
        if (order != null && order.getState() != null) {
            // The condition reads as (state is not "new" and not awaiting a driver) or
            // auto-search. For example, state "new" with auto-search on still gets the
            // active-order controls, and state "new" with auto-search off gets the defaults.
            if (!order.getState().equals("new") && !isOrderAwaitingDriver() || OrderManager.getInstance().isAutoSearch()) {
                showActiveOrderControls();
            } else {
                showDefaultControls();
            }
        }
    }

    /**
     * A pending payment is cancelled in every case. The callback runs at once unless the
     * auto-search panel is visible, in which case hideAutoSearchPanel receives it.
     */
    private void closeAutoSearchThen(BaseActivity.Callback callback) {
        if (OrderManager.getInstance().isPaymentPending()) {
            cancelPendingPayment();
        }
        MapOrderPanel autoSearchView = this.autoSearchView;
        if (autoSearchView != null && autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            hideAutoSearchPanel(callback);
        } else if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * When no preliminary cost is needed, a new OrderPreliminaryInfo is returned so callers get
     * the same type either way.
     */
    private t_2<OrderPreliminaryInfo> getPreliminaryInfo() {
        if (needsPreliminaryCost()) {
            return OrderManager.getInstance().loadPreliminaryInfo();
        }
        return t_2.q(new OrderPreliminaryInfo());
    }

    private void onAnimationReset(AnimationListeners.OnEnd listener) {
        resetAnimationState();
        if (listener != null) {
            listener.onEnd();
        }
    }

    private static void logOrderError(Throwable error) throws Exception {
        logging.ErrorLogger.getInstance().log(error);
    }

    private void onCrewStateReceived(OrderSearchType state) {
        applyCrewState(state);
    }

    /**
     * Clears more than onOrderReset: cost, route, crew, payment, review, chat messages and the
     * active order as well.
     */
    private void onOrderCancelled() {
        closeDetailPanels();
        if (chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderManager.getInstance().stopOrderUpdates();
        alerts.AlertPlayer.getInstance().stop();
        OrderManager.getInstance().resetCrewSearch();
        OrderManager.getInstance().resetCrewLocation();
        OrderManager.getInstance().resetOrderTimer();
        OrderManager.getInstance().clearOrderCost();
        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearCrew();
        OrderManager.getInstance().clearPayment();
        OrderManager.getInstance().clearReview();
        OrderManager.getInstance().clearChatMessages();
        OrderManager.getInstance().clearActiveOrder();
        SelectCrewActivity activity = this;
        runOrderAction(() -> activity.onOrderCancelledSuccess(), error -> activity.onOrderCancelledError(error));
        refreshControls();
    }

    /**
     * If the observer is no longer alive, the callback never runs.
     */
    private void runAfterLayout(BaseActivity.Callback callback) {
        if (rootLayout.getViewTreeObserver().isAlive()) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The observer is fetched again because a previously obtained ViewTreeObserver
                    // may no longer be alive. Removing the listener makes the callback run on the
                    // next layout pass only.
                    SelectCrewActivity.this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    BaseActivity.Callback pending = callback;
                    if (pending != null) {
                        pending.onComplete();
                    }
                }
            });
        }
    }

    private void clearOrderNotifications() {
        ordermodels.ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            notifications.OrderNotifications.getInstance().removeStatusNotification(order.getId());
            notifications.OrderNotifications.getInstance().removeChatNotification(order.getId());
            notifications.OrderNotifications.getInstance().removeCrewNotification(order.getId());
        }
    }

    private AnimationListeners.OnEnd createExpandEndListener(Runnable runnable) {
        SelectCrewActivity activity = this;
        return () -> activity.onExpandAnimationEnd(runnable);
    }

    private void onCurrentOrdersClick(View view) {
        // Ignored while the chat is open. Resources are released before this activity finishes.
        if (chatView.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE) {
            releaseResources();
            CurrentOrdersActivity.start(this, getNavigationSource());
            finish();
        }
    }

    private void hideDraggableContainer() {
        draggableContainer.setVisibility(8);
    }

    private fd.a_2 retryOnConnectionError(f_2 errors) throws Exception {
        SelectCrewActivity activity = this;
        // 3000L with TimeUnit.MILLISECONDS is a three-second interval. Only errors
        // isConnectionError accepts pass the C step.
        return errors.C((v8.h_2<Throwable>) error -> activity.isConnectionError(error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Unlike onOrderFinished and onOrderCancelled, this neither stops order updates nor clears the
     * stored order data.
     */
    private void onOrderClosed() {
        closeDetailPanels();
        alerts.AlertPlayer.getInstance().stop();
        clearOrderNotifications();
        clearCrewNotifications();
        SelectCrewActivity activity = this;
        runOrderAction(() -> activity.onOrderClosedSuccess(), error -> activity.onOrderClosedError(error));
    }

    private void rememberOrderStartTime() {
        // -1 marks an unset start time, so only the first call records the current time.
        if (OrderManager.getInstance().getOrderStartTime() == -1L) {
            OrderManager.getInstance().setOrderStartTime(System.currentTimeMillis());
        }
    }

    private void toggleConfigMode() {
        if (config.AppConfig.getInstance().isModeEnabled()) {
            config.AppConfig.getInstance().disableMode();
        } else {
            config.AppConfig.getInstance().enableMode();
        }
    }

    private AnimationListeners.OnEnd createCollapseEndListener(Runnable runnable) {
        SelectCrewActivity activity = this;
        return () -> activity.onCollapseAnimationEnd(runnable);
    }

    private void showCallRequestSent() throws Exception {
        if (isActivityVisible()) {
            showMessage(rootLayout, ru.zenrenix.taxophone.R.string.select_crew_activity_call_request_send, false);
        }
    }

    private void restoreContentBackground() {
        overlayContainer.setVisibility(8);
        orderContentView.setBackgroundResource(ru.zenrenix.taxophone.R.drawable.crew_group_detail_info_background);
        interceptLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        // enableActionButton runs 500 ms after the background is restored, on the looper of the
        // current thread.
        new Handler().postDelayed(this::enableActionButton, 500L);
    }

    private void onCrewsLoaded(List list) throws Exception {
        refreshCrewViews();
    }

    private void onOrderCreationResponse(OrderForCreatingResponse response) {
        hideOrderProgress();
        // Cleared before branching, so refreshCrewViews stops skipping its content and map
        // refreshes whatever the outcome.
        isOrderCreating = false;
        if (response.isCreated()) {
            refreshOrderInfo();
        } else if (response.isPaymentDeclined()) {
            resetPaymentMethod();
            refreshPaymentMethods();
            showPaymentErrorDialog(false, canRetryPayment(), createPaymentErrorListener());
        } else {
            // Checks run in a fixed order: payment required, then blocked, then preorder
            // suggested. A response with an error, or one matching none of these, falls through to
            // onOrderCreationFailed.
            if (!response.hasError()) {
                boolean paymentRequired = response.isPaymentRequired();
                boolean scheduled = true;
                if (paymentRequired) {
                    showPaymentErrorDialog(true, canRetryPayment(), createPaymentErrorListener());
                    return;
                }
                if (response.isBlocked()) {
                    onOrderCreationRejected();
                    return;
                }
                if (response.isPreorderSuggested()) {
                    // The response is stored before the dialog opens, so it is already in
                    // OrderManager when a period is picked.
                    OrderManager.getInstance().setOrderCreationResponse(response);
                    OrderRequest orderRequest = OrderManager.getInstance().getOrderRequest();
                    // scheduled is always true here, so the flag equals orderRequest != null &&
                    // orderRequest.isScheduled().
                    showPreorderDialog(response.getSuggestedTime(), orderRequest == null || !orderRequest.isScheduled() ? false : scheduled, false, new PreorderDialog.Listener() {
                        @Override
                        public void onPeriodSelected(int period) {
                            SelectCrewActivity.this.onOrderPeriodSelected(period);
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling drops the pending order and stops location tracking only
                            // if it is running, then returns to MainActivity and closes this
                            // screen.
                            OrderManager.getInstance().setPendingOrder(null);
                            SelectCrewActivity.this.releaseResources();
                            if (tracking.LocationTracker.getInstance().isTracking()) {
                                tracking.LocationTracker.getInstance().setTracking(false);
                                tracking.LocationTracker.getInstance().stopTracking();
                            }
                            MainActivity.open(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onRetry() {
                            // The confirmation flag is reset before retrying with the same
                            // orderRequest captured above, which may be null.
                            OrderManager.getInstance().setPreorderConfirmed(false);
                            SelectCrewActivity.this.retryOrderCreation(orderRequest);
                        }
                    });
                    return;
                }
            }
            onOrderCreationFailed();
        }
    }

    private String getOrderStateName() {
        ordermodels.ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            return order.getState();
        }
        // An empty string means there is no active order; an existing order may still return a
        // null state.
        return "";
    }

    private void clearActiveOrderNotification() {
        ordermodels.ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            notifications.OrderNotifications.getInstance().cancelNotification(String.valueOf(order.getId()));
            notifications.OrderNotifications.getInstance().setActiveOrderId(null);
        }
    }

    /**
     * Returns 0 when chat is disabled. Otherwise it prefers the chat view's count and falls back
     * to the stored count only when that is 0 and skipStored is false.
     */
    private int getUnreadMessageCount(boolean skipStored) {
        boolean chatEnabled = OrderManager.getInstance().isChatEnabled();
        int count = 0;
        if (chatEnabled) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                count = chatView.getUnreadCount();
            }
            if (count == 0 && !skipStored) {
                count = OrderManager.getInstance().getUnreadMessagesCount();
            }
        }
        return count;
    }

    private void onCallRequestError(Throwable error) throws Exception {
        // The fallback order is the crew phone, then the region's dispatcher phone, then a message
        // shown only while the activity is visible. Every error is logged, whatever its type.
        if (error instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors.CallUnavailableException) {
            regionmodels.Region region = RegionProvider.getInstance().getCurrentRegion();
            String phoneNumber;
            if (!TextUtils.isEmpty(getCrewPhone())) {
                phoneNumber = getCrewPhone();
                calls.PhoneCaller.call(this, phoneNumber);
            } else if (TextUtils.isEmpty(contacts.DispatcherPhones.getInstance().getPhone(region))) {
                if (isActivityVisible()) {
                    showMessage(rootLayout, ru.zenrenix.taxophone.R.string.select_crew_no_phone_exits, false);
                }
            } else {
                phoneNumber = contacts.DispatcherPhones.getInstance().getPhone(region);
                calls.PhoneCaller.call(this, phoneNumber);
            }
        }
        logging.ErrorLogger.getInstance().log(error);
    }

    private void restoreOrderViews() {
        FrameLayout controlView = this.orderControlView;
        if (controlView != null) {
            controlView.setAlpha(1.0F);
        }
        FrameLayout contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setAlpha(1.0F);
        }
        ViewGroup container = draggableContainer;
        if (container != null) {
            OrderControlView orderControl = this.orderControlView;
            if (orderControl != null) {
                attachOrderControl(container, orderControl);
            }
        }
        DrawerLayout drawer = drawerLayout;
        if (drawer != null) {
            // 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer can be opened again.
            drawer.setDrawerLockMode(0);
        }
        FrameLayout controlLayout = this.orderControlView;
        if (controlLayout != null) {
            controlLayout.setVisibility(0);
        }
        FrameLayout contentLayout = this.orderContentView;
        if (contentLayout != null) {
            contentLayout.setVisibility(0);
        }
        controlsVisible = true;
        panelCollapsed = false;
        OrderContentView content = this.orderContentView;
        if (content != null && !content.isAnimating() && !this.orderContentView.isDragging()) {
            this.orderContentView.setAnimatingContainerState(SheetState.STATUS);
        }
        if (mapView != null) {
            if (isBottomPaddingNeeded()) {
                int contentHeight = getContentHeight();
                // Content shorter than 100 px uses the default padding. For example, 60 px gives
                // getDefaultBottomPadding() and 320 px gives 320.
                int padding = contentHeight < 100 ? getDefaultBottomPadding() : contentHeight;
                mapView.setBottomPadding(padding);
            }
            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
    }

    private static void logRefreshError(Throwable error) throws Exception {
        logging.ErrorLogger.getInstance().log(error);
    }

    private void onCrewStatusUpdated() {
        alerts.AlertPlayer.getInstance().stop();
        // Computed before the state and views are updated below, from the previous crew state. It
        // is true only when the crew was not already CREW_AVAILABLE and a state change is pending.
        boolean changeAvailable = previousCrewState != OrderSearchType.CREW_AVAILABLE && hasPendingStateChange();
        // Collapses to the status sheet only when the sheet is in neither STATUS nor MAXIMIZED,
        // the chat and crew list are hidden, and the sheet is not animating or being dragged.
        if (orderContentView.getAnimatingState() != SheetState.STATUS && orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            MapOrderPanel.DisplayState chatState = this.chatView.getDisplayState();
            MapOrderPanel.DisplayState visible = MapOrderPanel.DisplayState.VISIBLE;
            if (chatState != visible && !orderContentView.isAnimating() && !orderContentView.isDragging() && crewListView2.getDisplayState() != visible) {
                SelectCrewActivity activity = this;
                collapseToStatus(buildOrderView(null), () -> activity.onStatusAnimationEnd());
            }
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.setCrewChangeAvailable(changeAvailable);
        }
        updateCrewInfo();
        // Precondition: currentCrewState is non-null here. The crew view is rebuilt only when the
        // state actually changed.
        if (!currentCrewState.equals(previousCrewState)) {
            isCrewViewUpdated = false;
            updateCrewView();
        }
        if (OrderManager.getInstance().isChatEnabled()) {
            updateMsgCount(false);
            updateChatVisibility(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getActiveOrder());
            }
        }
        isCrewStatePending = false;
        // onFirstStatusShown runs on the first status update that reaches this point in this
        // activity instance.
        if (!statusInitialized) {
            statusInitialized = true;
            onFirstStatusShown();
        }
        refreshControls();
    }

    private void disableMapInteraction() {
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            touchableMapLayer.setLongPressable(false);
        }
        // The pending flag is cleared even when there is no map.
        isCrewStatePending = false;
    }

    private void clearCrewNotifications() {
        ordermodels.ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            notifications.OrderNotifications.getInstance().removeArrivalNotification(order.getId());
            notifications.OrderNotifications.getInstance().removeCostNotification(order.getId());
        }
    }

    /**
     * When no notification check is needed, the result is TRUE without asking.
     */
    private t_2<Boolean> checkNotificationPermission() {
        if (OrderManager.getInstance().isNotificationCheckNeeded()) {
            return notifications.OrderNotifications.getInstance().requestPermission();
        }
        return t_2.q(Boolean.TRUE);
    }

    private void resetOrderControl() throws Exception {
        orderControlView.resetControls();
    }

    private static void notifySuccess(OrderControlView.SuccessCallback callback) throws Exception {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Rule: any non-empty message must parse as an int, otherwise parseInt throws
     * NumberFormatException. Code 104 returns false and any other code returns true; a null or
     * empty message retries only when the error is not a connection error.
     */
    private boolean shouldRetry(Throwable error) throws Exception {
        String message = error.getMessage();
        boolean retry = false;
        // A numeric message is a server error code; code 104 stops the retries
        if (message != null && !error.getMessage().isEmpty()) {
            return Integer.parseInt(error.getMessage()) != 104 ? true : retry;
        }
        return !isConnectionError(error);
    }

    private void onCrewAssigned() {
        // When restoring an existing order, the assigned animation and the 2-second delayed step
        // are skipped and the state jumps straight to awaiting arrival.
        if (orderMode != modes.SelectCrewMode.RESTORING_EXISTING_ORDER) {
            OrderControlView orderControlView = this.orderControlView;
            if (orderControlView != null) {
                orderControlView.showCrewAssigned();
            }
            alerts.AlertPlayer.getInstance().stop();
            SelectCrewActivity activity = this;
            new Handler().postDelayed(() -> activity.onCrewAssignedDelayed(), 2000L);
        } else {
            setCrewState(OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            showCrewStatus();
        }
        isCrewStatePending = false;
        refreshControls();
    }

    private void refreshCrewViews() {
        // Content and map refreshes are skipped while an order is being created, so they do not
        // run against an order in progress.
        if (orderContentView != null && !isOrderCreating && !config.AppConfig.getInstance().isContentFrozen()) {
            orderContentView.refresh();
        }
        MapWrapper mapView = this.mapView;
        if (mapView != null && !isOrderCreating && isMapInitialized) {
            mapView.showCrews();
            this.mapView.refresh();
        }
        if (!isCrewViewUpdated) {
            updateCrewView();
        }
    }

    private void dismissInfoDialog() {
        PaymentManager infoDialog = this.infoDialog;
        if (infoDialog != null && infoDialog.isShowing()) {
            this.infoDialog.dismiss();
        }
    }

    private void showRegistrationDialog() {
        if (!clientRegistrationChecked) {
            registration.RegistrationDialog.show(getSupportFragmentManager());
        }
    }

    private void showAutoSearchPanelView() {
        FrameLayout panel = this.autoSearchView;
        if (panel != null) {
            panel.setVisibility(0);
            this.autoSearchView.setAlpha(1.0F);
        }
    }

    private static void notifyError(OrderControlView.ErrorCallback callback, Throwable error) throws Exception {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private fd.a_2 pollOrderState(OrderManager orderManager, Long tick) throws Exception {
        SelectCrewActivity activity = this;
        // Each error from observeOrder is passed to shouldRetry.
        return orderManager.observeOrder().i0(error -> activity.shouldRetry(error)).r0(o9.a_2.b());
    }

    private void onOrderCreated() {
        if (OrderManager.getInstance().isPaymentPending()) {
            cancelPendingPayment();
        }
        OrderManager orderManager = OrderManager.getInstance();
        config.AppConfig.getInstance().setRegionId(orderManager.getRegionId());
        refreshOrderInfo();
        alerts.AlertPlayer.getInstance().stop();
        isCrewChosen = false;
        if (orderControlView != null) {
            boolean autoSearch = OrderManager.getInstance().isAutoSearch();
            orderControlView.updateSearchState(hasPendingStateChange(), autoSearch);
        }
        isCrewChooseRequest = false;
        updateMapMarkers();
        if (!currentCrewState.equals(previousCrewState)) {
            isCrewViewUpdated = false;
            updateCrewView();
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        refreshControls();
    }

    private void expandAutoSearchPanel(OrderView orderView, AnimationListeners.OnEnd listener) {
        autoSearchView.setDisplayState(MapOrderPanel.DisplayState.VISIBLE);
        prepareAutoSearchPanel();
        Queue<animation.AnimationStep> hideQueue = animatorController.buildHideQueue(orderView, true, null);
        SelectCrewActivity activity = this;
        Queue<animation.AnimationStep> showQueue = animatorController.buildShowQueue(orderView, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
                () -> activity.onAccelerateStart(), () -> activity.onAccelerateEnd());
        animationQueue.run(showQueue, hideQueue, listener);
    }

    private void dismissSnackbars() {
        dismissInfoDialog();
        if (!compositeDisposable.k()) {
            compositeDisposable.e();
        }
        Snackbar snackbar = errorSnackbar;
        if (snackbar != null) {
            snackbar.y();
        }
        Snackbar infoBar = infoSnackbar;
        if (infoBar != null) {
            infoBar.y();
        }
    }

    private void hideHints() {
        if (isHintShown) {
            ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator.animate(hintOverlay, false, null);
            ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator.animate(hintTitleView, false, null);
            ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator.animate(hintMessageView, false, null);
            ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator.animate(hintButtonView, false, null);
            Handler hintHandler = this.hintHandler;
            // The hint flags and callback are cleared only when both handler and runnable are set;
            // otherwise isHintShown stays true.
            if (hintHandler != null) {
                Runnable hintRunnable = this.hintRunnable;
                if (hintRunnable != null) {
                    hintHandler.removeCallbacks(hintRunnable);
                    this.hintHandler = null;
                    this.hintRunnable = null;
                    isHintShown = false;
                }
            }
        }
    }

    private void hideOrderViews() {
        FrameLayout contentLayout = this.orderContentView;
        if (contentLayout != null) {
            contentLayout.setVisibility(8);
            this.orderContentView.setAlpha(1.0F);
        }
        ViewGroup container = draggableContainer;
        if (container != null) {
            container.setVisibility(8);
        }
        FrameLayout controlLayout = this.orderControlView;
        if (controlLayout != null) {
            controlLayout.setAlpha(1.0F);
        }
    }

    private void updateLocation(Location location) {
        OrderManager.getInstance().setCrewLocation(location);
        CrewInfoPanel crewInfoView = this.crewInfoView;
        if (crewInfoView != null) {
            crewInfoView.setCrewLocation(location);
        }
        MapWrapper mapView = this.mapView;
        if (mapView != null) {
            mapView.setMapVisible(true);
            // A crew location update switches the map markers to CHAT display.
            this.mapView.setMarkersDisplayingType(MarkersDisplayType.CHAT);
            this.mapView.refresh();
        }
    }

    /**
     * Precondition: order is non-null, because getCrew and getOrdersCount are called on it.
     */
    private void onOrderChanged(OrderManager orderManager, ordermodels.ActiveOrder order) throws Exception {
        // The first time a crew location becomes available, the crew is shown on the map and the
        // order info is refreshed.
        if (!isMapReady && orderManager.hasCrewLocation()) {
            isMapReady = orderManager.hasCrewLocation();
            showCrewOnMap();
            refreshOrderInfo();
        } else if (isMapReady && order.getCrew() == null) {
            orderManager.requestCrewInfo();
        } else {
            isMapReady = orderManager.hasCrewLocation();
        }
        ordermodels.ActiveOrder activeOrder = orderManager.getActiveOrder();
        if (activeOrder != null) {
            onOrderStateChanged(activeOrder);
        }
        MapOrderPanel autoSearchView = this.autoSearchView;
        if (autoSearchView != null && autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            this.autoSearchView.updateProgress();
            this.autoSearchView.setCanAccelerate(true);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            // crewAssigned is consumed here, so the assigned animation plays once per time the
            // flag is set.
            if (crewAssigned) {
                crewAssigned = false;
                orderContentView.playCrewAssignedAnimation();
            }
            this.orderContentView.refresh();
            if (this.orderContentView.isLoading()) {
                this.orderContentView.setLoading(false);
            }
        }
        updateOrdersCount(order.getOrdersCount());
    }
}
