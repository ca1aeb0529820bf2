package ru.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.CrewSelectDialog;
import dialogs.DialogResultHost;
import dialogs.InfoDialog;
import dialogs.ListenerHost;
import com.google.android.material.tabs.TabLayout;

import models.MapPoint;
import models.MarkersDisplayType;
import models.OrderDisplayState;
import models.OrderSearchType;
import models.PinPointType;
import models.SheetState;

import java.lang.ref.WeakReference;
import java.util.List;

import updates.OrderUpdater;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.MapOrderPanel;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoPanel;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;

import payment.PaymentManager;
import orders.OrderManager;
import orderdata.ActiveOrder;
import orderdata.RouteInfo;
import modes.SelectCrewMode;
import taxiorder.TaxiOrder;
import crewtypes.CrewTypeManager;
import logging.CrashLogger;
import clientinfo.ClientInfoHolder;
import crewstatus.CrewStatusHolder;
import location.LocationProvider;
import tracking.Tracker;
import settings.SettingsHolder;
import cost.CostRepository;
import network.NetworkStatus;
import listeners.ActivityListener;

public class SelectCrewActivity extends BaseOrderActivity implements
        CrewListView.Listener,
        OrderContentView.Listener,
        MapWrapper.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        MapOrderPanel.Listener,
        ChatPanel.OnSendListener,
        ChatPanel.OnCloseListener,
        CardAuthDialog.Listener,
        DialogResultHost.Listener,
        ChatCallback.Listener,
        ConfirmListenerHost.Listener,
        ActionListenerHost.Listener,
        ListenerHost.Listener, ChatView.Listener,
        CrewInfoPanel.Listener,
        ActivityListener, ClientHost.Listener {
    private View contentView;
    private View actionButton2;
    private ViewGroup rootLayout;
    private MapWrapper mapView;
    private CrewStatusHolder animationQueue;
    private ChatPanel chatPanel;
    private MapOrderPanel autoSearchView;
    private ChatView chatView;
    private CrewInfoPanel crewInfoView;
    private TabLayout tabLayout;

    private CrewSelectDialog crewSelectDialog;
    private InfoDialog infoDialog;

    private PinView pinView;
    private MapViewTouchableLayer touchableMapLayer;

    private boolean isChatOpened;

    /**
     * Holds the crew list and cost requests. Payment transaction requests go to
     * compositeDisposable.
     */
    private final s8.a_2 disposables = new s8.a_2();
    private final s8.a_2 compositeDisposable = new s8.a_2();

    private boolean isCrewChosen;

    private SelectCrewMode orderMode;
    private int approximateContentHeight;

    private Handler handler;
    private boolean isCrewChangeNeeded;

    private FooterButtonView footerButton;

    private AnimatorHelper animationHelper;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;

    /**
     * Static, but weak, so it does not keep a listener alive after its activity is gone.
     */
    private static WeakReference<BaseActivity.Listener> activeCallbackRef;
    private boolean isAutoSearchActive;
    private boolean isPanelExpanded;
    private boolean isAwaitingCrewUpdate;
    private boolean errorDialogShown;
    private OrderSearchType currentCrewState;
    private OrderSearchType previousCrewState;

    private s8.b_2 cancelDisposable;
    private MarkersDisplayType markersDisplayType;

    private InterceptableFrameLayout interceptLayout;
    private boolean isClosePending;

    private boolean isBottomSheetLocked;
    private boolean isBottomVisible;

    class EmptyMarker {
    }

    /**
     * Both flags feed setTouchState, and the layer intercepts while either is true.
     */
    private boolean hasTouchOverlay = false;
    private boolean downAllowed = false;

    public void enableActionButton() {
        actionButton2.setEnabled(true);
    }

    public void showAutoSearchOrderState() {
        NetworkStatus networkInfo = NetworkStatus.getInstance();
        if (mapView != null) {
            // chatView and orderContentView are dereferenced without null checks, so they must be
            // set whenever mapView is non-null.
            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN && !orderContentView.isStateChanging()) {
                // During auto search the map only plays the ripple animation and all user
                // interaction, long press included, is turned off.
                mapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                if (canShowOrderControls()) {
                    // Bottom padding is applied only while order controls can be shown.
                    mapView.setBottomPadding(getBottomPadding());
                }
                mapView.refresh();
            } else {
                // While the chat view is shown or the content sheet is changing state, the map is
                // left alone and the wanted marker type is only recorded in markersDisplayType.
                // The same pattern is used in every show* method.
                markersDisplayType = MarkersDisplayType.RIPPLE_ANIMATION;
            }
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderDisplayState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }


        if (orderContentView != null) {
            // Posts a crew status update only when the sheet is settled and not collapsed, neither
            // side panel is visible, and location is off or the internet is unavailable.
            if (
                    orderContentView.getAnimatingState() != SheetState.COLLAPSED &&
                            !orderContentView.isCollapsing() &&
                            !orderContentView.isExpanding() &&
                            autoSearchView.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE &&
                            chatPanel.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE &&
                            (!networkInfo.isLocationEnabled() || !networkInfo.isInternetAvailable())
            ) {
                postUpdateCrewStatus();
            }
        }
    }

    @Override
    public void onCollapseRequested() {
        isBottomVisible = true;

        // Outside the STATUS and MAXIMIZED states the sheet is animated to the drag state and
        // order updates are paused once the animation ends. In those two states only crew
        // availability is refreshed.
        if (!(orderContentView.getAnimatingState() == SheetState.STATUS ||
                orderContentView.getAnimatingState() == SheetState.MAXIMIZED)) {
            animateStatusTransition(buildDragState(null), this::pauseOrderUpdates);
        } else {
            updateCrewAvailabilityOnResume();
        }
    }

    @Override
    public void onCardSelected(String selectedCardId) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Nothing is requested unless the payment options reset succeeds.
        if (!paymentManager.getOptions().resetOptions()) return;

        // A null or empty card id ends here without a request.
        if (selectedCardId == null || TextUtils.isEmpty(selectedCardId)) return;

        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        if (activeOrder == null) return;

        String orderId = paymentManager.getCardTitle(activeOrder.getId());
        // A null or empty value looked up for the active order id also ends without a request.
        if (orderId == null || TextUtils.isEmpty(orderId)) return;

        // The request is held in compositeDisposable. onPaymentTransaction handles the result and
        // onPaymentError handles failures.
        compositeDisposable.a(paymentManager.getTransactionByIds(orderId, selectedCardId)
                .D(o9.a_2.b()).u(r8.a_2.a())
                .B(SelectCrewActivity::onPaymentTransaction, this::onPaymentError));

    }

    public void closeOrderFlow() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        // Captured before the order is cleared, so updateOrderRoute still gets the order and
        // location that were current before the reset below.
        Location lastLocation = LocationProvider.getInstance().getLastLocation();

        saveOrderId();
        Tracker.getInstance().stopTracking();
        OrderManager.clearOrder();
        OrderManager.clearOrderState();

        OrderUpdater.getInstance().stop();

        // Always set to true here, whatever card state there was before.
        PaymentManager.getInstance().setHasCards(true);

        updateOrderRoute(activeOrder, lastLocation);

        // orderMode must be non-null. New and auto-search orders just finish. A restored order
        // also drops the taxi order and any pending crew types, then returns to the main screen.
        if (orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setTaxiOrder(null);

            clearPendingCallback2();

            if (CrewTypeManager.getInstance().isPending()) {
                CrewTypeManager.getInstance().setPending(false);
                CrewTypeManager.getInstance().clear();
            }

            MainActivity.startMain(this);
            finish();
        } else if (orderMode.equals(SelectCrewMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }

        // finish() does not end this method, so the flag is still reset after it.
        isCrewChosen = false;
    }

    public void requestCurrentLocation() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(this::updateUserLocation, true);
    }

    public void showOrderedCrewAndDepartureState() {
        cancelPendingTimer();

        if (mapView != null) {
            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN && !orderContentView.isStateChanging()) {
                // Once a crew is ordered, map interaction is re-enabled and long press follows the
                // user setting.
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean isLongPressable = SettingsHolder.getInstance().isLongPressable();
                touchableMapLayer.setLongPressable(isLongPressable);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        if (orderContentView != null) {
            orderContentView.refresh();
            if (orderContentView.getAnimatingState() != SheetState.SELECTION) {
                // Expands to SELECTION only when the sheet is not already in that state.
                orderContentView.expandSelection();
            }
        }
    }

    @Override
    public void showErrorRes(int resId) {
        showSnackbar(rootLayout, resId, false);
    }

    @Override
    public void updatePaymentOptions(PaymentOptionsSnapshot optionsSnapshot, String formattedPrice) {
        if (footerButton != null) {
            CrewType currentCrewType = OrderManager.getInstance().getCurrentCrewType();
            boolean isCrewCashless = (currentCrewType != null && currentCrewType.isCashless());

            // Falls back to the plain formatted price unless there is a snapshot, payment is
            // allowed and the current crew type is cashless.
            if (optionsSnapshot == null || !OrderManager.getInstance().isPaymentAllowed() || currentCrewType == null || !isCrewCashless) {
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setText(formattedPrice);
                return;
            }

            double originalPrice = optionsSnapshot.getTotalPrice();
            double discountedPrice = optionsSnapshot.getDiscount();

            // The "~" prefix marks an approximate price. It is dropped for free crew types and for
            // totals of zero or below.
            String pricePrefix = (currentCrewType.isFree() || originalPrice <= 0 ? "" : "~");

            double discountAmount;
            String formattedWithoutDiscount;

            // Two discount sources: a positive getDiscount() is taken first, otherwise
            // getDiscountAmount() is used when hasDiscount() is true. Either is subtracted from
            // the total and clamped at zero. For example, 500 - 120 gives 380, and 300 - 400 gives
            // 0.
            if (discountedPrice > 0) {
                discountAmount = Math.max(originalPrice - discountedPrice, 0d);
                formattedWithoutDiscount = String.format("%1$s%2$s", pricePrefix, PaymentManager.getInstance().formatPrice(originalPrice));
            } else if (optionsSnapshot.hasDiscount()) {
                discountAmount = Math.max(originalPrice - optionsSnapshot.getDiscountAmount(), 0d);
                formattedWithoutDiscount = String.format("%1$s%2$s", pricePrefix, PaymentManager.getInstance().formatPrice(originalPrice));
            } else {
                this.showPriceWithoutDiscount(optionsSnapshot.getTotalPrice(), formattedPrice, pricePrefix);
                return;
            }

            this.showPriceWithDiscount(discountAmount, formattedWithoutDiscount, pricePrefix);
        }
    }

    @Override
    public void onOrderChanged(TaxiOrder newOrder) {
        OrderManager.getInstance().setTaxiOrder(newOrder);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void markCrewsForUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    public void cancelOrderWithFinishScreen() {
        // Clearing the order state and refreshing payment options comes before the finish screen
        // opens.
        cancelPendingTimer();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        clearPendingCallback2();
        PaymentManager.getInstance().refreshOptions();
        FinishOrderActivity.startReady(this);
        finish();
    }

    @Override
    public void setTouchState(boolean hasOverlay, boolean downEnabled) {
        hasTouchOverlay = hasOverlay;
        downAllowed = downEnabled;
        // Touches are intercepted while either an overlay is present or down events are allowed.
        interceptLayout.setInterceptable(downAllowed || hasTouchOverlay);
    }

    @Override
    public void onWorkModeChanged() {
        // In DRIVER_LOCATION mode the map shows the driver's position. Any other mode turns driver
        // location off and requests the user's location instead.
        if (crewInfoView.getWorkMode() == CrewInfoPanel.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DRIVER_LOCATION);
                mapView.refresh();
            }
        } else {
            crewInfoView.setDriverLocationEnabled(false);
            requestLocation(this::updateLocation, true);
        }
    }

    public void showDepartureAddressWithCrews() {
        if (mapView != null) {
            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN && !orderContentView.isStateChanging()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void onOrderCancelled() {
        clearPendingCallback2();

        OrderUpdater.getInstance().stop();

        if (orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setTaxiOrder(null);
            if (CrewTypeManager.getInstance().isPending()) {
                CrewTypeManager.getInstance().setPending(false);
                CrewTypeManager.getInstance().clear();
            }

            MainActivity.startMain(this);
            finish();
        } else if (orderMode.equals(SelectCrewMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }

        isCrewChosen = false;
    }

    public void resetOrderAndFinish() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        Location lastLocation = LocationProvider.getInstance().getLastLocation();

        // Unlike closeOrderFlow, the order is cleared before saveOrderId runs here.
        OrderManager.clearOrder();
        OrderManager.clearOrderState();

        saveOrderId();

        OrderUpdater.getInstance().stop();

        updateOrderRoute(activeOrder, lastLocation);

        if (orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER) || orderMode.equals(SelectCrewMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setTaxiOrder(null);

            if (CrewTypeManager.getInstance().isPending()) {
                CrewTypeManager.getInstance().setPending(false);
                CrewTypeManager.getInstance().clear();
            }

            MainActivity.startMain(this);
            finish();
        }

        // Runs after finish(), which does not stop execution of this method.
        clearPendingCallback2();
        isCrewChosen = false;
    }

    @Override
    public void onDialogDismissed() {
        //Do nothing
    }

    public void disableActionButton() {
        actionButton2.setEnabled(false);
    }

    @Override
    public void onDialogCancelled() {
        //Do nothing
    }

    @Override
    public void onAddCard() {
        AddCardActivity.start(this);
    }

    @Override
    public void onCostRequested() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        // Without an active order no cost is requested.
        if (activeOrder != null) {
            disposables.a(CostRepository.getInstance()
                    .getOrderCost(activeOrder.getId())
                    .D(o9.a_2.b())
                    .u(r8.a_2.a())
                    .B(this::onDistanceChanged, this::onOrderFailed));
        }
    }

    public void showUpdatingOrderState() {
        cancelPendingTimer();

        if (mapView != null) {
            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN && !orderContentView.isStateChanging()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean isLongPressable = SettingsHolder.getInstance().isLongPressable();
                touchableMapLayer.setLongPressable(isLongPressable);
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        // The chat panel is hidden on update only while the order has not started.
        if (chatPanel != null && chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE && !OrderManager.getInstance().isOrderStarted()) {
            setChatPanelVisible(false);
        }

        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        TaxiOrder taxiOrder = (activeOrder != null ? activeOrder.getTaxiOrder() : null);

        // The content view switches to the updating state only when the active order has a taxi
        // order.
        if (taxiOrder != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderDisplayState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refresh();
            }
        }
    }

    @Override
    public void onFetchCrewsRequested() {
        // Failures are only logged to the crash logger and show nothing to the user.
        s8.b_2 subscription = (ClientInfoHolder.getInstance().getCrews()
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .B(this::onCrewListLoaded, CrashLogger.getInstance()::logError)
        );

        disposables.a(subscription);
    }

    public void finishRestoringOrder() {
        clearPendingCallback2();

        OrderUpdater.getInstance().stop();

        // The screen always finishes. Only the restoring mode also opens the main screen first.
        if (!orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
            if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setTaxiOrder(null);

                if (CrewTypeManager.getInstance().isPending()) {
                    CrewTypeManager.getInstance().setPending(false);
                    CrewTypeManager.getInstance().clear();
                }

                MainActivity.startMain(this);
            }
        }

        finish();
    }

    @Override
    public void onOrderEditStarted(PinPointType nearestPinPoint, RouteInfo workCopy, Runnable onTransitionFinished) {
        if (mapView != null) {
            // Remembers the marker type in use before switching the map to ORDER_EDIT.
            markersDisplayType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(workCopy);
            mapView.setMarkersDisplayingType(MarkersDisplayType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(nearestPinPoint);
            mapView.refresh();
        }

        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(true);
        }

        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(workCopy);
            updatePinPoint(nearestPinPoint, workCopy);
            pinView.refresh();
        }

        animationHelper.animateTransition(buildDragState(null), createAnimationCallback(onTransitionFinished));
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void finishWithCurrentOrders() {
        List<ActiveOrder> activeOrderList = OrderManager.getInstance().getOrders();
        int contentCount = 0;

        if (activeOrderList != null) {
            contentCount = activeOrderList.size();
        }

        // A single order in the "aborted" state counts as no current orders, so the current orders
        // screen is not opened for it.
        if ((activeOrderList != null) && (activeOrderList.size() == 1)) {
            ActiveOrder firstOrder = activeOrderList.get(0);
            if ((firstOrder != null) && (firstOrder.getState() != null) && (firstOrder.getState().equals("aborted"))) {
                contentCount = 0;
            }
        }

        clearPendingCallback2();

        // Read before the order updater is stopped and the id is saved, then written back
        // afterwards, so the flag keeps its value from before this teardown.
        boolean hasCards = PaymentManager.getInstance().hasCardsFlag();

        OrderUpdater.getInstance().stop();

        saveOrderId();

        if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setTaxiOrder(null);

            if (CrewTypeManager.getInstance().isPending()) {
                CrewTypeManager.getInstance().setPending(false);
                CrewTypeManager.getInstance().clear();
            }

            if (contentCount > 0) {
                CurrentOrdersActivity.start(this, getOrderIds());
            } else {
                MainActivity.startMain(this);
            }
        }

        PaymentManager.getInstance().setHasCards(hasCards);

        if (contentCount > 0) {
            CurrentOrdersActivity.start(this, getOrderIds());
        }

        finish();
    }

    @Override
    public void adjustInputMode() {
        Window window = getWindow();
        if (window != null) {
            // Pans the window instead of resizing it when the soft keyboard opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onAnimationRequested() {
        restoreContainerBackgrounds();

        animationHelper.animateBack(this.buildDragState(null), this::hideCrewDetailInfo);
    }

    @Override
    public void onMapLongPress(MotionEvent e) {
        if (SettingsHolder.getInstance().isLongPressable()) {
            // Screen coordinates of the press are turned into a map point for the road event
            // dialog. Nothing happens when long press is disabled in settings.
            MapPoint point = mapView.screenToMapPoint(e.getX(), e.getY());

            ChatCallback dialog = new ChatCallback();
            dialog.setListener(this);
            dialog.setPoint(point);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    public void finishAndClearOrder() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        Location lastLocation = LocationProvider.getInstance().getLastLocation();

        clearPendingCallback2();
        saveOrderId();
        cancelPendingTimer();
        Tracker.getInstance().stopTracking();
        OrderManager.clearOrder();
        OrderManager.clearOrderState();

        OrderUpdater.getInstance().stop();

        updateOrderRoute(activeOrder, lastLocation);

        // Only a restored order opens the main screen. The other modes just finish.
        if (!orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
            if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setTaxiOrder(null);
                if (CrewTypeManager.getInstance().isPending()) {
                    CrewTypeManager.getInstance().setPending(false);
                    CrewTypeManager.getInstance().clear();
                }

                MainActivity.startMain(this);
            }
        }

        finish();

        isCrewChosen = false;
    }

    public void showOrderedCrewAndArrivalState() {
        cancelPendingTimer();

        if (!isBottomSheetLocked) {
            // The padding is left unchanged while the bottom sheet is locked.
            updateBottomPadding();
        }

        if (orderContentView != null) {
            if (chatPanel != null && chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
                ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
                TaxiOrder taxiOrder = (activeOrder != null ? OrderManager.getInstance().getActiveOrder().getTaxiOrder() : null);
                float contentViewHeight = getResources().getDimension(ru.zenrenix.taxophone.R.dimen.order_content_approximate_view);

                // Raises approximateContentHeight to the dimension only if the dimension is more
                // than 1.75 times the current value. For example, with a current 200 and a
                // dimension of 400, 400 > 350, so it becomes 400; with a dimension of 300 it stays
                // 200.
                if ((taxiOrder != null) && (contentViewHeight > (approximateContentHeight * 1.75F))) {
                    approximateContentHeight = (int) contentViewHeight;
                }

                setChatPanelVisible(false);
            }

            // The sheet is collapsed and the controls shown even when no chat panel was open.
            orderContentView.collapseContent();
            orderControlView.setControlsVisible(true);
        }

        if (mapView != null) {
            if (canShowOrderControls()) {
                mapView.setBottomPadding(getBottomPadding());
            }

            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN && !orderContentView.isStateChanging()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean isLongPressable = SettingsHolder.getInstance().isLongPressable();
                touchableMapLayer.setLongPressable(isLongPressable);
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onFundsFilling() {
        FundsFillingActivity.start(this, this::onFetchCrewsRequested);
    }

    @Override
    public void onResumeOrderState() {
        // Drops the pending request before subscribing to the crew list again.
        disposePendingRequest();
        subscribeToCrewList();
    }

    public void cancelOrderFlow() {
        cancelPendingTimer();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        clearPendingCallback2();
        PaymentManager.getInstance().refreshOptions();
        FinishOrderActivity.startReady(this);
        finish();
    }

    public void animateViewScale(View view, boolean visible) {
        // Scales both axes to 1 or 0 over 250 ms. The property animator starts on its own, so no
        // start() call is needed.
        view.animate()
                .scaleX(visible ? 1f : 0.0f)
                .scaleY(visible ? 1f : 0.0f)
                .setDuration(250);
    }

    @Override
    public void onPanelHidden() {
        //Do nothing
    }

    public void showDepartureAddressWithCrewsQuick() {
        // Clears any wait for a crew update, since available crews are shown immediately.
        isAwaitingCrewUpdate = false;
        cancelPendingTimer();

        if (mapView != null) {
            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN && !orderContentView.isStateChanging()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                // Crews are refreshed before the general map refresh. The pending crew update flag
                // is cleared first.
                mapView.refreshCrews();
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

}
