package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.DialogResultHost;
import dialogs.InfoDialog;
import dialogs.InsufficientFundsDialog;
import dialogs.ListenerHost;

import com.google.android.material.snackbar.Snackbar;

import clients.ClientInfoHolder;
import costs.TaxiOrder;
import crews.CrewController;
import crewtype.CrewTypeManager;
import listeners.ActivityListener;
import location.LocationStore;
import logging.CrashLogger;
import managers.OrderManager;
import orders.ActiveOrder;
import orders.OrderConfig;
import refresh.ScreenRefresher;
import screen.OrderViewParams;
import settings.SettingsProvider;
import states.OrderSearchType;
import states.SheetState;
import tariffs.TariffItem;
import tariffs.TariffOption;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.MapOrderPanel;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.ViewStateHelper;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoPanel;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.Listener, OrderContentView.Listener,
        MapWrapper.Listener, MapViewTouchableLayer.Listener, OrderControlView.Listener, MapOrderPanel.Listener,
        ChatPanel.Listener, ChatPanel.Callback, CardAuthDialog.Listener, DialogResultHost.Listener,
        ChatCallback.Listener, ConfirmListenerHost.Listener, ActionListenerHost.Listener, ListenerHost.Listener,
        ChatView.Listener, CrewInfoPanel.Listener, ActivityListener, ClientHost.Listener {

    private static WeakReference<BaseActivity.Callback> callbackRef;
    private float downX;
    private float bottomOffset;
    private boolean intercepted;
    private boolean isChatOpened;
    private boolean touchBlocked;
    private boolean awaitingUpdate;
    private Snackbar infoSnackbar;
    private int savedContentHeight;
    private Snackbar errorSnackbar;
    private int savedControlHeight;
    private boolean initialStateShown;
    private boolean statusViewsUpdated;
    private boolean orderCreationInProgress;
    private boolean orderShown;
    private boolean refreshScheduled;
    private boolean statusApplied;
    private InfoDialog infoDialog;
    private OrderSearchType crewState;
    private OrderSearchType previousCrewState;
    private boolean extraInfoShown;
    private Handler handler;
    private ViewGroup rootLayout;
    private Runnable delayedRunnable;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup mapContainer2;
    private OrderContentView orderContentView;
    private boolean assignedShown;
    private CrewListView crewListView;
    private boolean restoreRequested;
    private OrderControlView orderControlView;
    private MapOrderPanel autoSearchView;
    private boolean movingShown;
    private ChatPanel chatPanel;
    private ChatView chatView;
    private CrewInfoPanel crewInfoView;
    private ViewStateHelper.Direction dragDirection;
    private MapWrapper mapView;
    private ViewStateHelper baseLayout;
    private View overlayView;
    private AnimatorHelper animationHelper;
    private final s8.a_2 disposables = new s8.a_2();
    private boolean hasTouchOverlay = false;
    private boolean downAllowed = false;
    private boolean touchEnabled = true;

    // Routes touches between the draggable panel and the layers beneath it.
    private boolean onCrewTouch(View view, MotionEvent event) {
        if (isTouchAllowed() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    bottomOffset = event.getRawY();
                    downX = event.getRawX();
                    dispatchTouchToDraggable(event);
                    dispatchTouchToChildren(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchTouchToDraggable(event);

                    // On release, children get the event only if they already received a move in
                    // this gesture or the release lands near the press, so a drag of the panel
                    // does not also click what lies under it.
                    if (isChatOpened || isTouchNear(event.getRawY(), event.getRawX())) {
                        dispatchTouchToChildren(event);
                    }

                    // Clear all per-gesture state so the next ACTION_DOWN starts fresh.
                    dragDirection = ViewStateHelper.Direction.NOT_DETECTED;
                    isChatOpened = false;
                    bottomOffset = -1f;
                    downX = -1f;
                    intercepted = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMapDetected()) {
                        if (isPanelDragging()) {
                            // While the panel can still collapse down or be dragged up, moves go
                            // to the draggable container only, and stop reaching it once this
                            // gesture has been intercepted.
                            if (isCollapsibleDown(false) || isDragToTopAllowed(false)) {
                                if (!intercepted) {
                                    dispatchTouchToDraggable(event);
                                }
                                break;
                            }

                            ViewStateHelper.Direction dragDirection = this.dragDirection;
                            // Past that point, a move reaches the children only when dragging UP
                            // with the touch overlay shown, or DOWN with downAllowed set; any
                            // other move is dropped.
                            if ((dragDirection != ViewStateHelper.Direction.UP || !hasTouchOverlay)
                                    && (dragDirection != ViewStateHelper.Direction.DOWN || !downAllowed)) {
                                break;
                            }
                            // Once set, later moves of this gesture skip the draggable branch
                            // above; it is cleared on UP or CANCEL.
                            intercepted = true;
                        }

                        dispatchTouchToChildren(event);
                        // Marks that children saw a move, so the matching UP or CANCEL is
                        // forwarded to them as well.
                        isChatOpened = true;
                    }
                    break;
                default:
                    break;
            }

            // baseLayout sees every event whenever touch handling is allowed, whichever way the
            // event was routed.
            baseLayout.handleTouch(event);
        } else if (event != null) {
            dispatchTouchToChildren(event);
        }

        // Always false: this handler never consumes the event.
        return false;
    }

    /**
     * Each step of the order chain ignores its input and returns the next request: payment info,
     * then Google Pay transaction, then preliminary info.
     */
    private p8.v_2 onPaymentInfoLoaded(PaymentInfo info) throws Exception {
        return loadGpayTransaction();
    }

    /**
     * Any NullPointerException inside is swallowed, so a failure part-way skips the callback and
     * the padding update that follow it.
     */
    private void finishOrderContentAnimation(AnimationCallbacks.Listener callback) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            try {
                orderContentView.stopAnimations();
                this.orderContentView.setAnimatingContainerState(SheetState.STATUS);
                this.orderContentView.finishAnimation();
                hasTouchOverlay = false;
                if (callback != null) {
                    callback.onFinished();
                }

                // Map padding is updated only when no panel or sub-view is covering the order
                // controls.
                if (mapView != null && canShowOrderControls()) {
                    mapView.setBottomPadding(getBottomPadding());
                }
            } catch (NullPointerException e) {
                // ignored
            }
        }
    }

    /**
     * Both fields are cleared only when both are set; a handler without a runnable is kept.
     */
    private void cancelPendingTimer() {
        Handler handler = this.handler;
        if (handler != null) {
            Runnable delayedRunnable = this.delayedRunnable;
            if (delayedRunnable != null) {
                handler.removeCallbacks(delayedRunnable);
                this.handler = null;
                this.delayedRunnable = null;
            }
        }
    }

    /**
     * The listener removes itself on the first layout pass, so the height is captured once and
     * later size changes are not passed on.
     */
    private void observeScreenHeight() {
        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenHeight = contentView.getHeight();
                if (SelectCrewActivity.this.orderContentView != null) {
                    SelectCrewActivity.this.orderContentView.setScreenHeight(screenHeight);
                }
            }
        });
    }

    private OrderViewParams buildAnimationParams(MotionEvent event) {
        OrderManager manager = OrderManager.getInstance();
        ActiveOrder activeOrder = manager.getActiveOrder();
        OrderConfig orderConfig = manager.getOrderConfig();
        OrderViewParams params = new OrderViewParams();
        params.rootView = rootLayout;
        params.draggableView = draggableContainer;
        params.interceptView = interceptLayout;
        params.bottomView = mapContainer2;
        params.overlayView = overlayView;
        params.motionEvent = event;
        params.contentView = orderContentView;
        params.controlView = orderControlView;
        params.hasActiveOrder = activeOrder != null;
        // A new order never reports a destination, whatever the manager holds.
        if (isNewOrder()) {
            params.hasDestination = false;
        } else {
            params.hasDestination = manager.hasDestination() || orderConfig != null && orderConfig.getDestination() != null;
        }

        // The view whose alpha is animated: the visible side panel or the order content itself
        MapOrderPanel autoSearchView = this.autoSearchView;
        // The animated view is chosen in this order: the visible auto search panel, then the
        // visible chat panel, then the order content.
        View alphaView;
        if (autoSearchView != null && autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            alphaView = this.autoSearchView;
        } else {
            ChatPanel chatPanel = this.chatPanel;
            alphaView = chatPanel != null && chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE
                    ? this.chatPanel
                    : orderContentView.getViewToAlphaAnimation();
        }
        params.alphaView = alphaView;
        // "new" for a new order; the active order's state only until the order panel has been
        // shown; null otherwise.
        params.orderState = isNewOrder() ? "new" : !orderShown && activeOrder != null ? activeOrder.getState() : null;
        params.controlHeight = savedControlHeight;
        params.contentHeight = savedContentHeight;
        params.orderMode = manager.getOrderMode();
        params.headerCollapsed = orderContentView.isHeaderCollapsed();
        params.routeShown = isRouteShown();
        params.costVisible = manager.isCostVisible();
        params.hasCrew = activeOrder != null && activeOrder.hasCrew();
        return params;
    }

    private void hideOverlay() {
        View overlayView = this.overlayView;
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private p8.v_2 onGpayTransactionLoaded(GpayTransaction transaction) throws Exception {
        return loadPreliminaryInfo();
    }

    private void updateMapInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    /**
     * crewState must be non-null here, since it is compared with equals.
     */
    private void onCrewMovingToSource() {
        hideSearchProgress();
        ScreenRefresher.getInstance().refresh();
        if (!extraInfoShown) {
            ActiveOrder order = OrderManager.getInstance().getActiveOrder();
            if (order != null && (extraInfoShown = order.hasExtraInfo())) {
                orderContentView.showExtraInfo();
            }
        }
        if (!crewState.equals(previousCrewState)) {
            onCrewStateChanged();
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.showMovingState();
        }
        if (!orderShown) {
            orderShown = true;
            showOrderPanel();
        }
        updateOrderInfo();
        // The status is applied once per screen and is skipped for a restored order.
        if (!statusApplied && !OrderManager.getInstance().isRestored()) {
            statusApplied = true;
            setCrewState(OrderSearchType.MOVING_TO_SOURCE_ADDRESS);
            showStatusPanel();
        }
        // Checked again because setCrewState above can change crewState, which then triggers a
        // fresh status view update.
        if (!crewState.equals(previousCrewState)) {
            statusViewsUpdated = false;
            updateStatusViews();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatBadge(false);
            updateChatIcon(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getActiveOrder());
            }
        }
        awaitingUpdate = false;
        if (!movingShown) {
            movingShown = true;
            onCrewMovingFirstTime();
        }
        ChatPanel chatPanel = this.chatPanel;
        if (chatPanel != null && chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            setChatPanelVisible(false);
        }
        SheetState animatingState = orderContentView.getAnimatingState();
        SheetState statusState = SheetState.STATUS;
        // The automatic move to STATUS runs only when no chat, crew info, options or details view
        // is open and the sheet is neither in STATUS nor MAXIMIZED.
        if (animatingState != statusState) {
            MapOrderPanel.DisplayState displayState = this.chatPanel.getDisplayState();
            MapOrderPanel.DisplayState visible = MapOrderPanel.DisplayState.VISIBLE;
            if (displayState != visible && this.chatView.getDisplayState() != visible
                    && crewInfoView.getDisplayState() != visible && !orderContentView.isOptionsShown()
                    && !orderContentView.isDetailsShown() && orderContentView.getAnimatingState() != statusState
                    && orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
                SelectCrewActivity activity = this;
                animateToStatus(buildAnimationParams(null), () -> activity.onStatusAnimationFinished());
            }
        }
        refreshViews();
    }

    /**
     * awaitingUpdate is cleared before the request, so it stays false even if the check fails. The
     * subscription is held in disposables with the others of this screen.
     */
    private void checkOrderState() {
        awaitingUpdate = false;
        SelectCrewActivity activity = this;
        s8.b_2 disposable = OrderManager.getInstance().checkActiveOrder()
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .B(result -> activity.onOrderCheckResult(result), error -> onOrderCheckError(error));
        disposables.a(disposable);
    }

    /**
     * False when there is no active order.
     */
    private boolean isOrderFinished() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            return ActiveOrder.getFinalStates().contains(order.getState());
        }
        return false;
    }

    private String getCurrentOrderText() {
        TaxiOrder taxiOrder = getOrderCostInfo();
        if (taxiOrder == null) {
            return null;
        }
        return taxiOrder.getDisplayText();
    }

    private void showOrderViews() {
        FrameLayout orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        FrameLayout orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.setAlpha(0.0F);
            this.orderControlView.setVisibility(View.VISIBLE);
        }

        ViewGroup mapContainer2 = this.mapContainer2;
        if (mapContainer2 != null) {
            mapContainer2.setVisibility(View.VISIBLE);
        }

        showControls();
    }

    /**
     * Any positive debt aborts the chain with DebtException, which onOrderCreationError turns into
     * the debt dialog; zero passes.
     */
    private void checkDebt(OrderPreliminaryInfo info) throws Exception {
        if (getDebtAmount() > 0.0) {
            throw new OrderErrors.DebtException();
        }
    }

    private void onCloseButtonClick(View view) {
        closeScreen();
    }

    /**
     * The chat is hidden and dialogs dismissed before the order data is cleared, so nothing on
     * screen still refers to the closed order.
     */
    private void onOrderClosed() {
        stopTracking();
        if (chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            hideChat();
        }
        dismissDialogs();
        clearChat();
        clearOrderViews();
        OrderManager.getInstance().resetActiveOrder();
        OrderManager.getInstance().resetOrderConfig();
        OrderManager.getInstance().resetPreliminaryInfo();
        OrderManager.getInstance().clearCrewList();
        OrderManager.getInstance().clearRoutePoints();
        OrderManager.getInstance().clearMessages();
        OrderManager.getInstance().clearPaymentData();
        OrderManager.getInstance().clearTipsData();
        OrderManager.getInstance().clearCostData();
        OrderManager.getInstance().clearOptionsData();
        clearCrews();
        // The setting is read before the map is reset; both branches then clear the route and
        // markers.
        boolean returnToNewOrder = SettingsProvider.getInstance().getSettings().isReturnToNewOrder();
        resetMap();
        if (returnToNewOrder) {
            clearRoute();
            resetMarkers();
            showNewOrderScreen();
        } else {
            resetOrderScreen();
            clearCrews();
            clearRoute();
            CrewController.getInstance().reset();
            resetMarkers();
            orderControlView.resetState();
        }
        // Saved after all clears, so the stored state holds no trace of the closed order.
        OrderManager.getInstance().saveState();
        ScreenRefresher.getInstance().refresh();
        refreshViews();
    }

    private void showSearch() {
        hideSearchProgress();
        showSearchState();
    }

    /**
     * True only when touch is enabled and not blocked, and chatView, crewInfoView and
     * autoSearchView all exist and none is VISIBLE; a missing panel counts as not allowed.
     */
    private boolean isTouchAllowed() {
        if (touchEnabled && !touchBlocked) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                MapOrderPanel.DisplayState visible = MapOrderPanel.DisplayState.VISIBLE;
                if (chatView.getDisplayState() != visible) {
                    CrewInfoPanel crewInfoView = this.crewInfoView;
                    if (crewInfoView != null && crewInfoView.getDisplayState() != visible) {
                        MapOrderPanel autoSearchView = this.autoSearchView;
                        if (autoSearchView != null && autoSearchView.getDisplayState() != visible) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Example: root 1920, header 160, corner radius 32, control 400 gives 1920 - 160 - 32 - 400 =
     * 1328; with the header collapsed the radius is added back, giving 1360.
     */
    private int computeMapBottomPadding() {
        int headerHeight = (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.header_view_height_small);
        int borderRadius = (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);
        // Control height comes from orderControlView while it is attached to the window, otherwise
        // from crewListView.
        int controlHeight = (orderControlView.isAttachedToWindow() ? orderControlView : crewListView).getHeight();
        return rootLayout.getMeasuredHeight() - headerHeight - borderRadius - controlHeight
                + (orderContentView.isHeaderCollapsed() ? borderRadius : 0);
    }

    private void hideAutoSearchView() {
        autoSearchView.setVisibility(View.GONE);
    }

    private static p8.v_2 createOrderAfterInfo(OrderManager manager, OrderPreliminaryInfo info) throws Exception {
        return manager.sendOrder().D(o9.a_2.b());
    }

    private void onErrorSnackbarClick(View view) {
        errorSnackbar.y();
    }

    /**
     * The pending timer is cancelled before the waiting state is shown.
     */
    private void onOrderWaiting() {
        cancelPendingTimer();
        if (OrderManager.getInstance().getOrderConfig() != null) {
            OrderManager.getInstance().getOrderConfig().setChanged(true);
        }
        orderControlView.showWaitingState(isCancelAvailable());
        showOrderState();
        refreshViews();
    }

    /**
     * Only tariff items that are not enabled become options, and they replace the config's tariff
     * list. A null or empty list leaves the config and visibility untouched.
     */
    private void updateOrderRoute(ActiveOrder order, Location location) {
        if (order != null) {
            List<TariffItem> tariffItems = order.getTariffs();
            if (tariffItems != null && !tariffItems.isEmpty()) {
                List<TariffOption> updatedOptions = new ArrayList<>();
                for (TariffItem tariffItem : tariffItems) {
                    if (!tariffItem.isEnabled()) {
                        updatedOptions.add(new TariffOption(tariffItem));
                    }
                }

                OrderConfig orderConfig = OrderManager.getInstance().getOrderConfig();
                if (orderConfig != null) {
                    orderConfig.setTariffs(updatedOptions);
                    OrderManager.getInstance().setOrderConfig(orderConfig);
                }

                OrderManager.getInstance().setOrderVisible(true);
            }
        }

        // The location is stored even when there is no order.
        if (location != null) {
            LocationStore.getInstance().setLocation(location);
        }
    }

    /**
     * False when any of the four views is null; a null display state counts as not visible.
     */
    private boolean canShowOrderControls() {
        OrderContentView orderContentView = this.orderContentView;
        return orderContentView != null && chatView != null && autoSearchView != null && chatPanel != null
                && !orderContentView.isDetailsShown() && !this.orderContentView.isOptionsShown()
                && !this.orderContentView.isRatingShown() && !this.orderContentView.isHeaderCollapsed()
                && !this.orderContentView.isTipsShown() && !this.orderContentView.isCommentShown()
                && !this.orderContentView.isPaymentShown()
                && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(MapOrderPanel.DisplayState.VISIBLE))
                && (crewInfoView.getDisplayState() == null || !crewInfoView.getDisplayState().equals(MapOrderPanel.DisplayState.VISIBLE))
                && (autoSearchView.getDisplayState() == null || !autoSearchView.getDisplayState().equals(MapOrderPanel.DisplayState.VISIBLE))
                && (chatPanel.getDisplayState() == null || !chatPanel.getDisplayState().equals(MapOrderPanel.DisplayState.VISIBLE));
    }

    /**
     * Both actions clear the pending order and finish this screen after starting the next one.
     */
    private InsufficientFundsDialog.Listener createFundsDialogListener() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                SelectCrewActivity.this.closeFundsDialog();
                OrderManager.getInstance().setPendingOrder(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.start(activity, () -> activity.onFundsFilled());
                SelectCrewActivity.this.finish();
            }

            @Override
            public void onCancel() {
                SelectCrewActivity.this.closeFundsDialog();
                OrderManager.getInstance().setPendingOrder(null);
                // Cancelling also switches off and clears crew type selection if it was on.
                if (CrewTypeManager.getInstance().isEnabled()) {
                    CrewTypeManager.getInstance().setEnabled(false);
                    CrewTypeManager.getInstance().clear();
                }
                MainActivity.start(SelectCrewActivity.this);
                SelectCrewActivity.this.finish();
            }
        };
    }

    private void removeOverlay() {
        View overlayView = this.overlayView;
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the order is created; the payment check is the next step in the chain.
     */
    private p8.v_2 onOrderCreated(OrderForCreatingResponse response) throws Exception {
        return checkPayment().y().D(o9.a_2.b());
    }

    private void onInfoSnackbarClick(View view) {
        infoSnackbar.y();
    }

    /**
     * onOrderChanged runs only when a config exists; the views are refreshed either way.
     */
    private void markOrderChanged() {
        if (OrderManager.getInstance().getOrderConfig() != null) {
            OrderManager.getInstance().getOrderConfig().setChanged(true);
            onOrderChanged();
        }
        refreshViews();
    }

    /**
     * Alpha is restored to 1 here because showOrderViews leaves the control view at 0. Nothing
     * changes when the offset is not positive.
     */
    private void showBottomContainer() {
        int offset = animationHelper.computeOffset(mapContainer2);
        if (offset > 0) {
            mapContainer2.setAlpha(1.0F);
            orderControlView.setAlpha(1.0F);
            AnimationUtils.translateBy(mapContainer2, offset);
            mapContainer2.setVisibility(View.VISIBLE);
            orderControlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when there is no active order, so only an existing order without a crew counts.
     */
    private boolean hasNoCrew() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return order != null && order.getCrew() == null;
    }

    /**
     * A refused order in the EXPANDED sheet uses the full measured height, and no active order
     * while showing status falls back to the bottom padding. The control view height is added in
     * every case.
     */
    private int computeOrderHeight() {
        OrderContentView orderContentView = this.orderContentView;
        int height = 0;

        if (orderContentView != null) {
            if (orderContentView.isShowingStatus()) {
                ActiveOrder order = OrderManager.getInstance().getActiveOrder();
                if (order != null) {
                    if (order.getState() != null && order.getState().equals("driver_refused")
                            && this.orderContentView.getAnimatingState() == SheetState.EXPANDED) {
                        height = this.orderContentView.getMeasuredHeight();
                    } else {
                        height = this.orderContentView.getContentHeight();
                    }
                } else {
                    height = getBottomPadding();
                }
            } else {
                height = this.orderContentView.getContentHeight();
            }
        }

        OrderControlView orderControlView = this.orderControlView;
        return orderControlView != null ? height + AnimationUtils.getViewHeight(orderControlView) : height;
    }

    private void showOrderViewsWithoutChat() {
        FrameLayout chatView = this.chatView;
        if (chatView != null) {
            chatView.setVisibility(View.GONE);
        }

        FrameLayout orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        FrameLayout orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.setAlpha(0.0F);
            this.orderControlView.setVisibility(View.VISIBLE);
        }

        ViewGroup mapContainer2 = this.mapContainer2;
        if (mapContainer2 != null) {
            mapContainer2.setVisibility(View.VISIBLE);
        }

        FrameLayout interceptLayout = this.interceptLayout;
        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.VISIBLE);
        }
    }

    private static void ignoreResult(Boolean result) throws Exception {
    }

    private void onNewOrderRequested() {
        showNewOrderScreen();
        refreshScheduled = false;
    }

    private void onCrewAssigned() {
        hideSearchProgress();
        ScreenRefresher.getInstance().refresh();
        if (!extraInfoShown) {
            ActiveOrder order = OrderManager.getInstance().getActiveOrder();
            if (order != null && (extraInfoShown = order.hasExtraInfo())) {
                OrderContentView orderContentView = this.orderContentView;
                if (orderContentView != null) {
                    orderContentView.showExtraInfo();
                }
            }
        }
        // Here the STATUS animation runs before the crew state is checked, unlike the moving path,
        // where it runs near the end.
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            SheetState animatingState = orderContentView.getAnimatingState();
            SheetState statusState = SheetState.STATUS;
            if (animatingState != statusState) {
                MapOrderPanel.DisplayState displayState = chatPanel.getDisplayState();
                MapOrderPanel.DisplayState visible = MapOrderPanel.DisplayState.VISIBLE;
                if (displayState != visible && this.chatView.getDisplayState() != visible
                        && crewInfoView.getDisplayState() != visible && !this.orderContentView.isOptionsShown()
                        && !this.orderContentView.isDetailsShown() && this.orderContentView.getAnimatingState() != statusState
                        && this.orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
                    SelectCrewActivity activity = this;
                    animateToStatus(buildAnimationParams(null), () -> activity.onStatusAnimationFinished());
                }
            }
        }
        if (!crewState.equals(previousCrewState)) {
            onCrewStateChanged();
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.showAssignedState(isCancelAvailable());
        }
        if (!orderShown) {
            orderShown = true;
            showOrderPanel();
        }
        updateOrderInfo();
        // Same once-only rule as the moving path, but it applies the assigned state instead.
        if (!statusApplied && !OrderManager.getInstance().isRestored()) {
            statusApplied = true;
            setCrewState(OrderSearchType.CREW_AVAILABLE_AND_ASSIGNED);
            showStatusPanel();
        }
        if (!crewState.equals(previousCrewState)) {
            statusViewsUpdated = false;
            updateStatusViews();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatBadge(false);
            updateChatIcon(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getActiveOrder());
            }
        }
        awaitingUpdate = false;
        // The first-time hook fires once per screen, however often assignment updates arrive.
        if (!assignedShown) {
            assignedShown = true;
            onCrewAssignedFirstTime();
        }
        refreshViews();
    }

    /**
     * Example: measured height 600 and offset 200 moves the layout by 400. Nothing moves before
     * the layout is measured or when the offset is not positive.
     */
    private void offsetInterceptLayout() {
        int offset = animationHelper.computeOffset(mapContainer2);
        if (offset > 0) {
            int measuredHeight = interceptLayout.getMeasuredHeight();
            if (measuredHeight > 0) {
                AnimationUtils.translateBy(interceptLayout, measuredHeight - offset);
            }
        }
    }

    /**
     * False without client info or for guests; true only when a phone exists and is not yet
     * confirmed.
     */
    private boolean needsPhoneConfirmation() {
        ClientInfo info = ClientInfoHolder.getInstance().getClientInfo();
        return info != null && !info.isGuest() && info.hasPhone() && !info.isPhoneConfirmed();
    }

    private int getStatusBottomPadding() {
        return getBottomPadding();
    }

    private void hideAutoSearchViewIfPresent() {
        FrameLayout autoSearchView = this.autoSearchView;
        if (autoSearchView != null) {
            autoSearchView.setVisibility(View.GONE);
        }
    }

    /**
     * Only debt and rejection errors show a dialog; every error still hides progress, clears the
     * in-progress flag and is logged.
     */
    private void onOrderCreationError(Throwable error) throws Exception {
        if (error instanceof OrderErrors.DebtException) {
            showDebtDialog();
        } else if (error instanceof OrderErrors.RejectedException) {
            showRejectedDialog();
        }
        hideProgress();
        orderCreationInProgress = false;
        CrashLogger.getInstance().log(error);
    }

    private void onRefreshClick(View view) {
        refreshViews();
    }
}
