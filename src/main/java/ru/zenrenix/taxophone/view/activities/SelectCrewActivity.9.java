package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import crew.CrewInfo;
import crewtypes.CrewTypeManager;
import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.CrewSelectDialog;
import dialogs.DialogResultHost;
import dialogs.InfoDialog;
import dialogs.ListenerHost;
import dialogs.OrderAbortedDialog;
import formatting.TextFormatter;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import listeners.ActivityListener;
import location.LocationProvider;
import locator.Locator;
import maps.MapProvider;
import models.ActiveOrder;
import models.OrderConfig;
import models.RouteInfo;
import modes.SelectCrewMode;
import order.OrderManager;
import payment.PaymentManager;
import repository.OrderRepository;
import route.RouteManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizer;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.MapOrderPanel;
import ru.zenrenix.taxophone.view.view.PinView;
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
import sharing.ShareHelper;
import states.MarkersDisplayType;
import states.OrderSearchType;
import states.SheetState;
import taxi.TaxiOrder;
import tracking.StateHolder;
import viewstate.OrderView;

/**
 * Hosts the order screen: the order content sheet, crew list, map with pin, chat and crew info
 * panels, and implements the listener interfaces of each. Every subscription it starts is added to
 * disposables.
 */
public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.CrewListener, OrderContentView.ContentListener, MapWrapper.MapListener, MapViewTouchableLayer.TouchListener, OrderControlView.ControlListener, MapOrderPanel.PanelListener, ChatPanel.SendListener, ChatPanel.CloseListener, CardAuthDialog.Listener, DialogResultHost.Listener, ChatCallback.Listener, ConfirmListenerHost.Listener, ActionListenerHost.Listener, ListenerHost.Listener, ChatView.ChatViewListener, CrewInfoPanel.Listener, ActivityListener, ClientHost.Listener {
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;
    private StateHolder stateHolder;
    private Vibrator vibrator;
    private FooterButtonView footerButton;
    private PinView pinView;
    private boolean clientRegistrationChecked;
    private View pinShadowView;
    private boolean infoDialogDismissed;
    private TabLayout tabLayout;
    private boolean isCrewChangeNeeded;
    private TextView titleView;
    private boolean isBackBlocked;
    private TextView subtitleView;
    private SelectCrewMode orderMode;
    private boolean isAutoLoadPending;
    private boolean isBottomSheetLocked;
    private boolean errorDialogShown;
    private Snackbar errorSnackbar;
    /**
     * Holds a height in pixels, not a crew state. It is saved in onOrderMapExpanded and restored
     * in finishCollapseAnimation.
     */
    private int previousCrewState;
    private int approximateContentHeight;
    private boolean isNavigatingBack;
    private boolean holdFailShown;
    private s8.b_2 timerDisposable;
    private int lastSelectedPosition;
    private boolean doneButtonClicked;
    private boolean isOrderCreating;
    private boolean isClosePending;
    private InfoDialog infoDialog;
    /**
     * Map zoom saved by showMapMode before the zoom is reset, and restored by hideChatView.
     */
    private float cropZoom;
    private OrderSearchType crewState;
    private CrewSelectDialog crewSelectDialog;
    private boolean isPenaltyVisible;
    private boolean paymentUsed;
    private ViewGroup draggableContainer;
    private Handler backgroundHandler;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup mapContainer2;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private MapOrderPanel autoSearchView;
    private ChatPanel crewListView2;
    private String orderStateText;
    private ChatView chatView;
    private CrewInfoPanel crewInfoView;
    private MapWrapper mapView;
    private ViewStateHelper baseLayout;
    private MapViewTouchableLayer touchableMapLayer;
    private View blackBackground;
    private AnimatorHelper animationHelper;
    private View menuButton;
    private final s8.a_2 disposables = new s8.a_2();
    private boolean isInitialState = true;
    private boolean touchTimer = false;
    private boolean hasTouchOverlay = false;
    private boolean isCrewPanelVisible = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isAutoSearchEnabled = true;

    @Override
    public void startOrderLoading() {
        // The state name is captured before subscribing, so it reflects the order as it was when
        // loading began.
        orderStateText = getOrderStateName();

        s8.b_2 disposable = OrderManager.getInstance()
            .observeState()
            .D(o9.a_2.b())
            .e(p8.b_2.i(() -> resolvePaymentSource()))
            .u(r8.a_2.a())
            .D(o9.a_2.b())
            .B(
                () -> resetAndRefreshStatus(),
                throwable -> onOrderError2(throwable)
            );
        disposables.a(disposable);
    }

    public void sendOrderUpdate() {
        // Nothing is sent for an order that can no longer be edited.
        if (!isOrderEditable()) {
            return;
        }

        // Pending timers are stopped before the content is cleared, so they cannot refresh the
        // view while the recalculation is in flight.
        disposePendingTimer();
        cancelSecondaryTimer();

        if (orderContentView != null) {
            orderContentView.clearContent();
            orderContentView.setEditable(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.updateViews();
        }

        s8.b_2 disposable = PaymentManager.getInstance()
            .calculateOrder(false, false)
            .D(o9.a_2.b())
            .u(r8.a_2.a())
            .B(
                () -> onOrderActionCompleted(),
                throwable -> onCancelOrderError(throwable)
            );
        disposables.a(disposable);
    }

    @Override
    public void onGeocodeFinished() {
        // The footer is re-enabled even when the pin is hidden. Only a visible pin is animated
        // away, and stopPinAnimation runs once that animation ends.
        pinView.setGeocodeInProgress(false);

        footerButton.setEnabled(true);
        if (pinView.isPinVisible()) {
            pinView.animateAway(() -> stopPinAnimation());
        }
    }

    @Override
    public void onOrderControlAction(OrderControlView.Action action, OrderControlView.Callback callback) {
        s8.b_2 disposable = OrderRepository.getInstance()
            .observeAction()
            .D(o9.a_2.b())
            .u(r8.a_2.a())
            .B(
                () -> runDisplayCallback(action),
                throwable -> notifyErrorCallback(callback, throwable)
            );

        disposables.a(disposable);
    }

    @Override
    public void onOrderChanged() {
        if (!isOrderEditable()) {
            return;
        }

        final OrderManager orderManager = OrderManager.getInstance();
        final boolean hasChanges = orderManager.hasRouteSection(RouteInfo.Section.ALL);
        // This returns only when the route has no changes and no info view is open. An open info
        // view forces the update path, and that view is closed below.
        if (!hasChanges || !orderManager.isOrderChanged()) {
            if (!isInfoViewShown()) {
                return;
            }
        }

        // Back navigation stays blocked from here, before the confirmation request is sent.
        isBackBlocked = true;
        // Captured now so the result handler sees the address state from before the request, not
        // from after it.
        final boolean sectionChanged = orderManager.hasRouteSection(RouteInfo.Section.ADDRESSES);
        orderContentView.setEditable(true);
        orderContentView.setOrderUpdatedNow(true);
        cancelSecondaryTimer();

        if (isInfoViewShown()) {
            closeInfoView();
        }
        disposePendingTimer();

        s8.b_2 disposable = orderManager.confirmOrderUpdate()
            .D(o9.a_2.b())
            .u(r8.a_2.a())
            .B(
                check -> handleOrderCheckResult(sectionChanged, orderManager, check),
                throwable -> onOrderCheckError(throwable)
            );
        disposables.a(disposable);
    }

    @Override
    public boolean isOrderAwaitingDriver() {
        final ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }

        final String orderState = order.getState();
        // This is true only for a non-editable order in the "waiting_confirm" or "driver_refused"
        // state. A missing order or a null state gives false.
        return !isOrderEditable() && orderState != null
            && (orderState.equals("waiting_confirm") || orderState.equals("driver_refused"));
    }

    @Override
    public void onRetryClicked() {
        retryOrderUpdate();
    }

    @Override
    public boolean isUpdatingOrder() {
        // doneButtonClicked is cleared at the end of every setBottomButtonState call, so this is
        // true only between a done tap and the next button state change.
        return doneButtonClicked;
    }

    @Override
    public void showMapMode(MarkersDisplayType mode) {
        setOverlayVisible(false);
        if (mapView != null) {
            mapView.setBottomPadding(0);
            touchableMapLayer.setMapUserInteractionEnabled(true);

            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(mode);
            mapView.setMapVisible(false);
            mapView.refresh();
            // The current zoom is stored before resetZoom, so hideChatView can bring the map back
            // to the same zoom.
            cropZoom = mapView.getCurrentZoom();
            // The zoom is reset for every map type except DOUBLE_GIS_VECTOR, which keeps its
            // current zoom.
            if (MapProvider.getInstance().getType() != MapProvider.MapType.DOUBLE_GIS_VECTOR) {
                mapView.resetZoom();
            }
            mapView.updateBounds();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }

        touchableMapLayer.setMapUserInteractionEnabled(true);
        blackBackground.setVisibility(View.GONE);
        if (crewInfoView != null) {
            // Modes other than CHAT and DRIVER_LOCATION keep the panel's previous title and work
            // mode, but the panel is still attached and shown.
            if (mode == MarkersDisplayType.CHAT) {
                crewInfoView.setTopBarTitle(R.string.chat_msg_map_header);
                crewInfoView.setWorkMode(CrewInfoPanel.WorkMode.CHAT);
                crewInfoView.refresh();
            } else if (mode == MarkersDisplayType.DRIVER_LOCATION) {
                crewInfoView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                crewInfoView.setWorkMode(CrewInfoPanel.WorkMode.DRIVER_LOCATION);
                crewInfoView.refresh();
            }
            attachView(mapContainer2, crewInfoView);
            mapContainer2.setBackground(null);
            crewInfoView.setDisplayState(MapOrderPanel.DisplayState.VISIBLE);
        }
    }

    @Override
    public void onMapReady() {
        // stopMapUpdates runs 100 ms after the map reports ready, on the looper of the calling
        // thread.
        new Handler().postDelayed(() -> stopMapUpdates(), 100L);
    }

    @Override
    public void onChatShown() {
        // hideChatView attaches chatView to the container, so the messages are set after that
        // call.
        hideChatView();
        if (chatView != null) {
            chatView.setMessages(OrderManager.getInstance().getChatMessages());
        }
    }

    @Override
    public void hideChatView() {
        setOverlayVisible(true);
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.clearMarkers();

            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.refresh();
            mapView.setZoom(cropZoom);
        }
        mapContainer2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        blackBackground.setVisibility(View.VISIBLE);
        if (chatView != null) {
            attachView(mapContainer2, chatView);
            crewInfoView.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
        }

        // The order callback is cleared whenever the map mode is left.
        OrderManager.getInstance().setOrderCallback(null);
    }

    @Override
    public void animateHideViews(Runnable endCallback) {
        if (mapView != null) {
            mapView.clearMarkers();
            // Geocoding is switched off before the pin fades, so map movement during the animation
            // does not start a geocode.
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }

        ViewAnimations.fadeView(pinView, false, null);
        ViewAnimations.fadeView(pinShadowView, false, null);
        animationHelper.animateOut(buildDragState(null), createAnimationCallbackAe(endCallback));
    }


    @Override
    public void onSelectionCleared() {

    }

    @Override
    public void onOrderMapExpanded() {
        if (autoSearchView == null || !isOrderWithoutDriver()) {
            return;
        }

        // The container height is saved here and restored by finishCollapseAnimation when either
        // panel is still visible.
        previousCrewState = mapContainer2.getHeight();
        // The content height is updated only when the content is shown and not being edited.
        // Otherwise the last measured value is kept.
        if (!orderContentView.isInEditMode() && !orderContentView.isContentEmpty()) {
            approximateContentHeight = interceptLayout.getHeight();
        }

        // The expand animation is chosen by the panel's current expansion state.
        if (autoSearchView.isExpanded()) {
            animateContainerExpand(buildDragState(null), () -> expandOrderContainer());
        } else {
            animateAcceleratedExpand(buildDragState(null), () -> expandOrderPanel());
        }
    }

    @Override
    public void onMapResume() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void clearContainerBackgrounds() {
        interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    public void restoreContainerBackgrounds() {
        interceptLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Finishes the collapse animation and restores the panels' default state
     */
    @Override
    public void finishCollapseAnimation() {
        // The flag is cleared first, so the restore below runs once per request even if this
        // method is called again.
        if (isCrewChangeNeeded) {
            isCrewChangeNeeded = false;
            orderContentView.stopAnimations();

            // Status with selection gives SELECTION, status alone gives STATUS, and no status
            // gives COLLAPSED. The state is set between stopAnimations and endAnimations.
            if (orderContentView.isStatusShown()) {
                if (orderContentView.isSelectionShown()) {
                    orderContentView.setAnimatingContainerState(SheetState.SELECTION);
                    orderContentView.showSelectionState();
                } else {
                    orderContentView.setAnimatingContainerState(SheetState.STATUS);
                    orderContentView.showStatusState();
                }
            } else {
                orderContentView.setAnimatingContainerState(SheetState.COLLAPSED);
                orderContentView.showCollapsedState();
            }

            orderContentView.endAnimations();
            orderContentView.refresh();

            int crewPanelHeight = getCrewPanelHeight();
            // A non-positive panel height leaves the layout at its current size.
            if (crewPanelHeight > 0) {
                ViewSizer.setSize(interceptLayout, crewPanelHeight);
            }

            OrderView orderView = buildDragState(null);
            View mainView = orderView.mainView;
            if (mainView != null) {
                mainView.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start();
            }

            if (autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE
                || crewListView2.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
                // Restores the map container height saved in onOrderMapExpanded and moves the
                // order content back into interceptLayout.
                ViewSizer.setSize(mapContainer2, previousCrewState);
                mapContainer2.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);

                attachView(interceptLayout, orderContentView);
                autoSearchView.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
                crewListView2.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
            }

            crewListView.setExpanded(hasCrewDescription());
            touchTimer = false;

            blackBackground.animate()
                .alpha(0f)
                .setDuration(150)
                .withEndAction(() -> hideTouchOverlay())
                .start();

            footerButton.setVisibility(View.GONE);
            orderControlView.hideDivider();
            tabLayout.setVisibility(View.GONE);

            if (draggableContainer.getVisibility() == View.GONE) {
                // A gone container comes back with the corner-radius dimension as its size and
                // full opacity.
                int defaultSize = (int) getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
                ViewSizer.setSize(draggableContainer, defaultSize);
                draggableContainer.setAlpha(1f);
                draggableContainer.setVisibility(View.VISIBLE);
            }

            if (mapContainer2.getVisibility() == View.GONE) {
                animateOrderViews();
            }
        }

        if (crewListView != null) {
            final OrderConfig orderConfig = OrderManager.getInstance().getOrderConfig();
            // The crew list is refreshed and expanded only when the order config has a route.
            if (orderConfig != null && orderConfig.getRoute() != null) {
                crewListView.refresh();
                crewListView.setExpanded(true);
            }
        }

        // Cleared on every call, whether or not the collapse restore ran.
        isInitialState = false;
    }

    @Override
    public void onRetry() {
        closeScreen();
    }

    @Override
    public void setOrderFlag(boolean show) {
        final OrderView orderView = buildDragState(null);
        orderView.flag = show;
        // The background restore runs only after the animation ends, which reverses
        // clearContainerBackgrounds.
        animationHelper.animateIn(orderView, this::restoreContainerBackgrounds);
    }

    @Override
    public void onOrderEdited() {

    }

    @Override
    public void onCancelOrderClicked() {
        runAcceleratedCollapse(buildDragState(null), () -> hideOverlayView2());
    }

    @Override
    public void onOrderButtonClicked() {
        final OrderManager orderManager = OrderManager.getInstance();
        // An active order opens its details. Otherwise order creation starts.
        if (orderManager.hasActiveOrder()) {
            orderContentView.prepareOrder();
            showOrderDetails();
            return;
        }

        openOrderCreation();
    }

    @Override
    public void showOrderAbortedDialog() {
        // Guards against a second dialog. Nothing in this class resets the flag, so the dialog
        // appears at most once per activity instance.
        if (isClosePending) {
            return;
        }

        isClosePending = true;
        stopOrderUpdates();

        final ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        // With no active order the dialog is shown with empty text.
        String text = "";
        if (activeOrder != null) {
            text = activeOrder.getAbortMessage();
        }

        final OrderAbortedDialog dialog = new OrderAbortedDialog();
        // The dialog cannot be cancelled, so the flow continues only through the close callback.
        dialog.setCancelable(false);
        dialog.setOrderText(text);
        dialog.setOnClose(() -> resumeOrderFlow());
        dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
    }

    @Override
    public void onAccelerationChoice() {
        final ClientHost.AccelerationState aceState = getAccelerationState();
        // Any other acceleration state does nothing.
        if (aceState == ClientHost.AccelerationState.ACCELERATION_USED) {
            onOrderMapExpanded();
            sendAccelerateButtonEvent();
        } else if (aceState == ClientHost.AccelerationState.ACCELERATION_NOT_USED) {
            skipAcceleration();
        }
    }

    /**
     * Emulates a tap by dispatching a down and an up event
     */
    @Override
    public void simulateTouch(MotionEvent event) {
        // The same event object is reused, so when this returns the caller's event holds
        // ACTION_UP.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);

        event.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    @Override
    protected void onInternetLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        // The offline message is shown only once, however many times the connection drops.
        if (!isOfflineMessageShown()) {
            showOfflineMessage();
        }

        cancelSecondaryTimer();
    }

    @Override
    public void closeOrderPanel(boolean show) {
        animateCollapseBottomBlock(buildDragState(null), () -> restoreAfterOrderClose(show));
    }

    @Override
    public void onOrderCompleted() {
        final OrderManager orderManager = OrderManager.getInstance();
        // The active order, last location and config are read before the order data is cleared.
        // After clearing they are no longer available.
        final ActiveOrder activeOrder = orderManager.getActiveOrder();
        final Location location = LocationProvider.getInstance().getLastLocation();
        final OrderConfig processingConfig = orderManager.getOrderConfig();
        OrderManager.clearOrderData();
        OrderManager.clearRoute();
        RouteManager.getInstance().reset();
        clearPendingCallback2();

        if (activeOrder != null) {
            updateOrderRoute(activeOrder, location);
        } else if (processingConfig != null) {
            // The route info of the finished config is copied onto the config that OrderManager
            // holds after clearing.
            final OrderConfig orderConfig = OrderManager.getInstance().getOrderConfig();
            if (orderConfig != null) {
                orderConfig.setRouteInfo(processingConfig.getRouteInfo());
                OrderManager.getInstance().setOrderConfig(orderConfig);
            }
        }

        // The creating modes just finish and return to the previous screen. Restoring mode also
        // drops the active order, disables crew types and opens the main screen. Any other mode
        // stays on this screen.
        if (orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)
            || orderMode.equals(SelectCrewMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
            return;
        }

        if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setActiveOrderData(null);
            if (CrewTypeManager.getInstance().isEnabled()) {
                CrewTypeManager.getInstance().setEnabled(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.openMainScreen(this);
            finish();
        }
    }

    @Override
    protected void onInternetRestored() {
        // Resubscribing is delayed by 2000 ms after the connection returns. The offline message is
        // hidden at once.
        new Handler().postDelayed(() -> subscribeToOrderState(), 2000L);
        hideOfflineMessage();

        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.resumeUpdates();
        }
    }

    /**
     * Keeps the soft keyboard hidden for this window
     */
    public void setAdjustResizeInput() {
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void loadPaymentInfo() {
        s8.b_2 disposable = OrderManager.getInstance()
            .observeFinish()
            .D(o9.a_2.b())
            .u(r8.a_2.a())
            .B(
                () -> resetOrderControl(),
                throwable -> logErrorSafely(throwable)
            );

        disposables.a(disposable);
    }

    public void startOrderCreation() {
        // The action button is disabled before the chain starts. The chain runs card details,
        // payment method, GPay, preliminary cost check, preliminary info, creation response and
        // crew availability in that order, and any failure goes to onCrewLoadError.
        disableActionButton();
        final s8.b_2 disposable = PaymentManager.getInstance()
            .getCardDetails(PaymentManager.getInstance().getCurrency(this))
            .l(card -> resolvePaymentMethod(card))
            .l(transaction -> resolveGpayPayment(transaction))
            .h(info -> validatePreliminaryCost(info))
            .l(info -> loadPreliminaryInfo(info))
            .e(500L, TimeUnit.MILLISECONDS)
            .u(r8.a_2.a())
            .D(o9.a_2.b())
            .h(response -> handleOrderCreatingResponse(response))
            .u(r8.a_2.a())
            .l(response -> loadCrewAvailability(response))
            .D(o9.a_2.b())
            .u(r8.a_2.a())
            .B(
                success -> resetCrewSelection(success),
                throwable -> onCrewLoadError(throwable)
            );
        disposables.a(disposable);
    }

    public void startOrderPolling() {
        // Both flags are set before subscribing, so state updates arriving during polling see the
        // order as being created.
        isOrderCreating = true;
        isAutoLoadPending = false;

        s8.b_2 disposable = OrderManager.getInstance()
            .observeStateUpdates()
            .D(o9.a_2.b())
            .u(r8.a_2.a())
            .e(2000L, TimeUnit.MILLISECONDS)
            .B(
                currentCrew -> onCrewAvailabilityResult(currentCrew),
                throwable -> onPaymentError2(throwable)
            );
        disposables.a(disposable);
    }

    @Override
    public void onScrolledToTop(boolean show) {
        if (orderControlView != null) {
            // When scrolled to the top the divider is shown fully transparent. Otherwise it is
            // hidden and set to half opacity.
            if (show) {
                orderControlView.showDivider();
                orderControlView.topDivider.setAlpha(0f);
            } else {
                orderControlView.hideDivider();
                orderControlView.topDivider.setAlpha(0.5f);
            }
        }
    }

    public void startAutoSearchOrder() {
        isOrderCreating = true;
        disableActionButton();

        // The manager is read once and shared by the whole auto-search chain.
        final OrderManager orderManager = OrderManager.getInstance();
        final s8.b_2 disposable = PaymentManager.getInstance()
            .getCardDetails(PaymentManager.getInstance().getCurrency(this))
            .l(card -> resolveAutoSearchPaymentMethod(card))
            .l(transaction -> resolveAutoSearchGpayPayment(transaction))
            .h(info -> validateAutoSearchPreliminaryCost(info))
            .l(info -> loadAutoSearchPreliminaryInfo(orderManager, info))
            .e(500L, TimeUnit.MILLISECONDS)
            .u(r8.a_2.a())
            .h(response -> handleCrewResponse(response))
            .D(o9.a_2.b())
            .l(response -> loadAutoSearchCrewAvailability(response))
            .u(r8.a_2.a())
            .B(
                    success -> ignoreBooleanResult(success),
                    throwable -> handleOrderError(throwable)
            );
        disposables.a(disposable);
    }

    @Override
    public void handleOrderState() {
        final TaxiOrder taxiOrder = OrderManager.getInstance().getTaxiOrder();
        // Acceleration with an existing taxi order takes priority over sharing. Text mode is
        // checked before share mode, and with neither mode nothing is shared.
        if (orderControlView.canAccelerate() && taxiOrder != null) {
            subscribeOrderUpdates();
        } else {
            String sharedContent;
            if (orderControlView.isTextMode()) {
                sharedContent = getCurrentOrderText();
                ShareHelper.share(this, sharedContent);
            } else if (orderControlView.isShareMode()) {
                final CrewInfo crewInfo = Locator.getInstance().getCrewInfo();
                sharedContent = TextFormatter.getInstance().format(crewInfo);
                ShareHelper.share(this, sharedContent);
            }
        }

        // This check also runs after the subscription above, so starting acceleration also clears
        // it and starts the retry delay.
        if (orderControlView.canAccelerate()) {
            orderControlView.clearAcceleration();
            startRetryDelay();
        }

        final ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        if (activeOrder != null) {
            final String orderState = activeOrder.getState();
            if (orderState != null) {
                // The state "new" sends a call event. Any other non-null state notifies the driver
                // call, and a null state does neither.
                if ("new".equals(orderState)) {
                    sendCallEvent();
                } else {
                    notifyDriverCall();
                }
            }
        }
    }

    @Override
    public void setBottomButtonState(boolean show, Runnable doneAction,
        boolean shiftState, boolean hasChanges) {
        footerButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (doneAction != null) {
            footerButton.setOnClickListener(view -> onDoneClick(doneAction, view));
        } else {
            // A null action removes any listener set earlier, so an old done action cannot run.
            footerButton.setOnClickListener(null);
        }

        if (!show) {
            if (mapView != null) {
                mapView.refresh();
            }

            // Only when the button is hidden: after a done tap with changes the order is
            // recalculated, a shift or done tap confirms the update, and otherwise unsynced edits
            // are saved locally and passed to the map and pin.
            if (hasChanges && doneButtonClicked) {
                sendOrderUpdate();
            } else if (shiftState || doneButtonClicked) {
                onOrderChanged();
            } else if (orderContentView != null) {
                if (!orderContentView.isOrderSynced()) {
                    OrderManager.getInstance().saveOrderChanges();

                    orderContentView.applyChanges();
                    orderContentView.updateViews();
                    orderContentView.setOrderUpdatedNow(false);
                }

                if (mapView != null) {
                    mapView.setUpdatedOrderWorkCopy(orderContentView.getWorkCopy());
                    mapView.refresh();
                }
                if (pinView != null) {
                    pinView.setUpdatedOrderWorkCopy(orderContentView.getWorkCopy());
                    pinView.refresh();
                }
            }
        }

        // Reset after use, so one done tap affects only one hide of the button.
        doneButtonClicked = false;
    }

    @Override
    public void setWaitingForUpdate(boolean waiting) {
        isCrewPanelVisible = waiting;
    }

    public void setOverlayVisible(boolean visible) {
        // Only buttons that are currently visible are animated. Gone or invisible buttons are left
        // as they are.
        if (backButton.getVisibility() == View.VISIBLE) {
            animateViewScale(backButton, visible);
        }
        if (menuButton.getVisibility() == View.VISIBLE) {
            animateViewScale(menuButton, visible);
        }
    }

}
