package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import cache.SessionCache;
import crewdata.TaxiOrder;
import crews.CrewsManager;
import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.DialogResultHost;
import dialogs.ListenerHost;

import dragstate.OrderView;
import events.ServerEvent;

import java.lang.ref.WeakReference;
import java.util.List;

import listeners.ActivityListener;
import modes.SelectCrewMode;
import orderdata.ActiveOrder;
import orderdata.RouteInfo;
import ordermodel.CrewTab;
import ordermodel.GeoPoint;
import ordermodel.MarkersDisplayType;
import ordermodel.OrderDisplayState;
import ordermodel.OrderEvent;
import ordermodel.OrderSearchType;
import ordermodel.SheetState;
import orders.OrderManager;
import roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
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

import screen.ScreenUtils;
import tracking.Tracker;

/*
 * Screen where the client picks a crew and follows the order: order state and
 * control callbacks, map and chat panel handling, and the lifecycle methods
 * that drive them.
 */
public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.Listener,
        OrderContentView.Listener, MapWrapper.Listener, MapViewTouchableLayer.Listener,
        OrderControlView.Listener, MapOrderPanel.Listener, ChatPanel.Listener, ChatPanel.Callback,
        CardAuthDialog.Listener, DialogResultHost.Listener, ChatCallback.Listener,
        ConfirmListenerHost.Listener, ActionListenerHost.Listener, ListenerHost.Listener,
        ChatView.Callback, CrewInfoPanel.Listener, ActivityListener, ClientHost.Listener {

    /**
     * This static flag is shared by every instance and outlives a single activity within the
     * process.
     */
    private static boolean isCrewScreenOpen = false;

    private SelectCrewMode orderMode;

    private CrewListView crewListView;
    private OrderContentView orderContentView;
    private MapWrapper mapView;
    private MapOrderPanel autoSearchView;
    private ChatPanel crewListView2;
    private CrewInfoPanel crewInfoView;
    private ChatView chatView;
    private OrderControlView orderControlView;
    private TextView actionButton;
    private FooterButtonView footerButton;
    private PinView pinView;
    private TabLayout tabLayout;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup mapContainer;
    private ViewGroup mapContainer2;
    private MapViewTouchableLayer touchableMapLayer;
    private View contentView;
    private View blackBackground;
    private ViewGroup.LayoutParams bottomContainerParams;

    private MarkersDisplayType markersDisplayType;
    private boolean isPaused;
    private boolean isCrewChosen;
    private boolean isCancelRequested;
    private boolean isBackBlocked;
    private boolean isBottomSheetLocked;
    private boolean isBottomVisible;
    private boolean isAutoSearchEnabled = true;

    private int bottomPanelHeight;
    private int approximateContentHeight;

    private final s8.a_2 disposables = new s8.a_2();
    private s8.b_2 delayedActionDisposable;
    private s8.b_2 cancelDisposable;

    private boolean clientRegistrationChecked;

    private TextView ordersCountView;

    private Runnable delayedErrorRunnable;
    private boolean errorDialogShown;
    private boolean doneButtonClicked;
    private boolean errorPending;
    private boolean isPenaltyVisible;
    private boolean holdConfirmShown;

    private OrderSearchType orderSearchType;
    private OrderSearchType previousCrewState;

    private AnimatorHelper animationHelper;
    private Runnable delayedRunnable;

    /**
     * The reference is weak, so this static field does not keep the menu action alive on its own.
     */
    private static WeakReference<BaseActivity.MenuAction> activeCallbackRef;
    private int lastSelectedPosition;

    private String orderStateText;

    /**
     * Finishes the expand started in onExpandRequested. isPenaltyVisible is set there and cleared
     * here, so the view work runs once per request; later calls only turn off auto search.
     */
    @Override
    public void onExpandFinished() {
        if (isPenaltyVisible) {
            isPenaltyVisible = false;
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
                // The container height is set before choosing a path, so the expanded path and the
                // header path start from the same bottom padding.
                AnimationUtils.setContainerHeight(interceptLayout, computeMapBottomPadding());

                boolean isOrderActive = OrderManager.getInstance().hasOrder();

                if (!isOrderActive && isOrderEditable()) {
                    orderContentView.animateToExpanded();
                } else {
                    // The header shows only if the animator ended at BOTTOM. setBottomVisible gets
                    // the same flag so the header and the bottom area stay in step.
                    boolean showBottomHeader = animationHelper.getPosition() == AnimatorHelper.Position.BOTTOM;
                    if (showBottomHeader) orderContentView.showBottomHeader();
                    orderContentView.setBottomVisible(showBottomHeader);
                    notifyOrderEditOpen();
                }
            }

            if (crewListView != null) {
                crewListView.setExpanded(false);
            }

            // At most one panel fades back in. autoSearchView wins when both report VISIBLE.
            if (autoSearchView != null
                    && autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
                autoSearchView.animate().alpha(1f).setDuration(150).start();
            } else if (crewListView2 != null
                    && crewListView2.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
                crewListView2.animate().alpha(1f).setDuration(150).start();
            }

            if (blackBackground != null) {
                blackBackground.animate().alpha(1f).setDuration(150).start();
            }
        }

        // This runs even when no expand was pending.
        isAutoSearchEnabled = false;
    }

    @Override
    public void onRouteSelected(RouteInfo routeInfo) {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.canRequestOrder()) {
            if (orderContentView != null) {
                orderContentView.setLoading(true);
            }

            s8.b_2 disposable = orderManager.requestPreliminaryInfo(routeInfo)
                    .D(o9.a_2.b())
                    .u(r8.a_2.a())
                    .B(info -> onPreliminaryInfo(info), e -> onPreliminaryError(e));

            disposables.a(disposable);
        }
    }

    /**
     * orderSearchType must be non-null here, because equals is called on it directly.
     */
    public void showCrewUnavailableState() {
        // Only show for CREW_UNAVAILABLE type
        if (!orderSearchType.equals(OrderSearchType.CREW_UNAVAILABLE)) {
            return;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderDisplayState.SELECTING_AVAILABLE_CREW);
            orderContentView.showListMode();

            // holdConfirmShown makes this setup run at most once per activity instance. Nothing
            // here sets it back to false.
            if (!holdConfirmShown) {
                holdConfirmShown = true;
                isBottomSheetLocked = false;

                orderContentView.showTabs();
                orderContentView.setCurrentTabsState(CrewTab.NEAREST);

                CrewsManager.getInstance().setSelectedFromList(false);

                orderContentView.setListItemSelected(false);
                setWaitingForUpdate(true);

                if (crewListView != null) {
                    addFragment(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
                }

                List<TaxiOrder> crewsList = CrewsManager.getInstance().getCrews();

                // All three branches build the same drag state and differ only in animation. With
                // no selected crew the sheet expands and restores. With a selected crew it runs
                // the selection animation with an end callback. With a null or empty list it runs
                // the selection animation with no callback.
                if (crewsList != null && !crewsList.isEmpty()) {
                    if (!CrewsManager.getInstance().hasSelectedCrew()) {
                        OrderView dragState = buildDragState(null);
                        animateExpandOrder(dragState, this::restoreExpandedState);
                    } else {
                        OrderView dragState = buildDragState(null);
                        animateSelection(dragState, this::onSelectionAnimationEnd);
                    }
                } else {
                    OrderView dragState = buildDragState(null);
                    animateSelection(dragState, null);
                }
            }

            orderContentView.refreshView();
        }

        if (mapView != null) {
            // While the chat is shown or cancel is available, the map is left as is and the marker
            // type is only stored in markersDisplayType.
            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN && !orderContentView.isCancelAvailable()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = RoadEventsManager.getInstance().isEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.refreshView();
            } else {
                markersDisplayType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void onExpandRequested() {
        // This flag is consumed by onExpandFinished.
        isPenaltyVisible = true;
        restoreContainerBackgrounds();
        hideStatusViews();
        stopBlinkingAnimations();
        // The helper is attached to interceptLayout before its position is set.
        animationHelper.attach(interceptLayout);
        orderContentView.prepareExpand();
        orderContentView.hideContent();

        // The threshold is 75% of the screen height, truncated to int. On a 2001 px screen the
        // limit is 1500, so a 1501 px layout starts at TOP and a 1500 px one at BOTTOM.
        if (interceptLayout.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            animationHelper.setPosition(AnimatorHelper.Position.TOP);
        } else {
            animationHelper.setPosition(AnimatorHelper.Position.BOTTOM);
        }
    }

    @Override
    public boolean handleError(Throwable throwable) {
        return processError(throwable);
    }

    @Override
    public void onStateRefresh() {
        super.onStateRefresh();
    }

    public void applyCancelState(OrderSearchType searchType) {
        // Does nothing unless the chat panel exists and an order is in progress.
        if (crewListView2 == null || !OrderManager.getInstance().isOrderInProgress()) {
            return;
        }

        crewListView2.setCancelState(searchType);
        // Heights are read from the current layout before the animation starts. They are 0 if the
        // views have not been laid out yet.
        bottomPanelHeight = mapContainer2.getHeight();
        approximateContentHeight = interceptLayout.getHeight();

        OrderView dragState = buildDragState(null);
        animateCancelExpand(dragState, this::onBottomSheetReady);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. Cancelled results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 421) {
                if (orderContentView != null) {
                    orderContentView.clearSelection();
                }
            }
        }
    }

    /**
     * The back steps are checked in order and the first match wins: blocked, auto search, chat
     * panel, crew info, chat view, done state, order creation, active order, then exit.
     */
    @Override
    public void onBackPressed() {
        OrderManager manager = OrderManager.getInstance();
        ActiveOrder activeOrder = manager.getActiveOrder();

        if (isBackBlocked) {
            return;
        }

        if (autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            onBackToMap();
            return;
        }

        if (crewListView2.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            showOrderControls(false);
            return;
        }

        if (crewInfoView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            hideChatView();
            return;
        }

        if (chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            onChatClosed();
            return;
        }

        if (orderContentView.isDoneVisible()) {
            isCancelRequested = false;
            orderContentView.setDoneButtonClicked(false);
            orderContentView.resetContent();
            return;
        }

        if (orderContentView.isOrderCreating()) {
            if (activeOrder != null && activeOrder.getRouteInfo() != null) {
                animateBackToOrder(buildDragState(null), null);
            } else {
                collapseOrderContent(null);
            }
            return;
        }

        // With an active order, clearing it is deferred into pendingExitAction and the base class
        // handles the back press.
        if (activeOrder != null) {
            pendingExitAction = () -> manager.clearActiveOrder();
            super.onBackPressed();
            return;
        }

        // With no active order the session is cleared and the screen finishes without calling
        // super.
        OrderManager.clearSession();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMenuScreen(MenuActivity.Screen.SELECT_CREW_ACTIVITY);

        // The mode must be known before the layout is set, because a null mode skips all view
        // setup below.
        determineOrderMode();
        setContentLayout(ru.zenrenix.taxophone.R.layout.activity_select_crew);
        baseHelper = createBaseHelper();

        bindViews();

        initAnimators();

        subscribeToSelectionState();
        subscribePreliminaryInfo();

        // Setup views only if mode is valid
        if (orderMode == null) {
            // With no mode, only the empty state and the launch type dialog appear. The
            // subscriptions made above stay active.
            prepareEmptyState();
            showLaunchTypeDialog();
            return;
        }

        createAutoSearchView();
        createChatView();
        createInfoView();
        setupChatPanel();
        setupOrdersButton();
        initMapLayer();
        setupOrderContent();
        attachCrewList();
        setupOrderControl();

        warnIfOrderActive();
        hidePinView();
        setupLocationButton();

        initViewHelper();

        // Touch listeners are installed after the view helper and the views they drive exist.
        setDraggableTouchListener();
        setInterceptTouchListener();
        setOverlayTouchListener();

        initServicesOnCreate();

        subscribeClientState();

        updateOrdersCount(OrderManager.getInstance().getOrdersCount());
    }

    @Override
    protected void onDestroy() {
        // Subscriptions and pending runnables are stopped first, so no callback reaches views that
        // are released and nulled below.
        disposables.f();
        cancelPendingRunnable();
        cancelTimeout();
        if (orderContentView != null) {
            orderContentView.release();
            orderContentView = null;
        }
        if (orderControlView != null) {
            orderControlView.release();
            orderControlView = null;
        }
        if (mapView != null) {
            mapView.release();
            // The listener is removed after release, so the map cannot call back into this
            // finished activity.
            mapView.setListener(null);
            mapView = null;
        }
        if (chatView != null) {
            chatView.release();
            chatView = null;
        }
        if (crewInfoView != null) {
            crewInfoView = null;
        }
        Glide.d(this).c();
        clearState();
        // super is called last, after this class's own cleanup.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.d(this).c();
        // System.gc is only a request to the runtime.
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // recreate does not stop this method. The lines below still run on this instance.
        if (OrderManager.getInstance().isRecreateNeeded()) {
            recreate();
        }

        warnIfOrderActive();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        pauseMapLayer();
        hideMapView();
        disposePendingRequest();
        // The flag is set before super.onPause.
        isPaused = true;
        setAdjustResizeInput();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order state is subscribed only when payment is available.
        if (isPaymentAvailable()) {
            subscribeToOrderState();
        }

        // Only refresh if mode is valid
        if (orderMode != null) {
            subscribeToCrewList();
            refreshMarkers();
            refreshOrderViews();
        }

        // isPaused is cleared after the refresh calls, so they run while the flag still reads
        // true.
        isPaused = false;
        startPollingTimer();
        sendScreenEvent();

        if (isOrderStatusNotNew()) {
            showFragmentIfNeeded();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        observeScreenHeight();
        // mapView is null after onDestroy and when setup was skipped, hence the null checks here
        // and in onStop.
        if (mapView != null) {
            mapView.resumeMap();
        }
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.pauseMap();
            mapView.stopMap();
        }
        super.onStop();
    }

    @Override
    public void onCrewCleared() {
    }

    @Override
    public void onChatClosed() {
        // The dark background comes back only when the order content is hidden.
        if (!orderContentView.isContentVisible()) {
            if (blackBackground != null) {
                blackBackground.setVisibility(View.VISIBLE);
            }
        }

        if (mapContainer2 != null) {
            // Puts back the saved bottomContainerParams.
            mapContainer2.setLayoutParams(bottomContainerParams);
            mapContainer2.requestLayout();
        }

        if (chatView != null) {
            chatView.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
        }

        OrderView state = buildDragState(null);
        animateStatusTransition(state, this::restoreViewsAfterAnimation);

        // The chat icon and message count refresh only when a crew is selected.
        if (OrderManager.getInstance().isCrewSelected()) {
            updateChatIcon(true);
            updateMsgCount(true);
        }
    }

    @Override
    public void onOrderAction(OrderControlView.Mode action, OrderControlView.Callback callback) {
        orderStateText = getOrderStateName();

        // orderId stays -1 without an active order. A negative id with a callback takes the full
        // reset and finish path. With a null callback, the id is sent to requestOrderState as
        // "-1".
        long orderId = -1;
        if (OrderManager.getInstance().getActiveOrder() != null) orderId = OrderManager.getInstance().getActiveOrder().getId();

        if (orderId < 0 && callback != null) {
            hideStatusViews();
            if (chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) onChatClosed();
            OrderManager.getInstance().resetOrder();
            SessionCache.getInstance().clear();
            OrderManager.getInstance().resetCrew();
            OrderManager.getInstance().resetRoute();
            OrderManager.getInstance().resetMap();
            OrderManager.getInstance().resetTimers();
            OrderManager.getInstance().resetFilters();
            OrderManager.getInstance().resetState();
            OrderManager.getInstance().resetSettings();
            OrderManager.getInstance().resetPayment();
            OrderManager.getInstance().resetClient();
            OrderManager.getInstance().resetAll();
            hideFooterViews();
            orderStateText = null;
            finish();
        } else {
            // The lambda below needs a copy that is effectively final.
            long finalOrderId = orderId;
            s8.b_2 disposable = OrderManager.getInstance()
                    .requestOrderState(String.valueOf(orderId))
                    .k(response -> validateOrderResponse(response))
                    .j(response -> getOrderForState(response))
                    .D(o9.a_2.b())
                    .e(p8.b_2.i(() -> resolvePaymentSource()))
                    .u(r8.a_2.a())
                    .D(o9.a_2.b())
                    .B(() -> onOrderFinished(action, finalOrderId), e -> onControlError(callback, e));
            disposables.a(disposable);
        }
    }

    @Override
    public void onBottomSheetClosed(CrewTab tab) {
        if (mapView != null) {
            mapView.setSelectedListTab(tab);
            mapView.refreshView();
        }
    }

    @Override
    public void onBackToMap() {
        OrderView state = buildDragState(null);
        animateChatExpand(state, this::resetToIdleState);
    }

    @Override
    public void collapseBottomBlock() {
        OrderView state = buildDragState(null);
        animateExpandBottomBlock(state, null);
    }

    @Override
    public void setMainContainerDraggingState(final boolean state) {
        interceptLayout.setInterceptable(state);
    }

    public void showKey(View view) {
        showSoftKeyboard(view);
    }

    @Override
    public void onCrewInfoUpdated() {
        if (OrderManager.getInstance().isCrewSelected()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                updateChatLayout();
            }
        }
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        // The touch is forwarded to mapContainer before any local state changes.
        mapContainer.dispatchTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // isBottomVisible stays true from finger down to finger up, and onLocationChanged
            // skips crew info updates meanwhile.
            isBottomVisible = true;

            if (crewInfoView != null
                    && chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
                crewInfoView.setFinishButtonEnabled(false);
            }

            // A pending delayed action is cancelled when a new touch begins.
            if (delayedActionDisposable != null && !delayedActionDisposable.k()) {
                delayedActionDisposable.e();
            }

            mapView.setUserInteracted(true);

            if (orderContentView != null && orderContentView.isPinMode()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    // Geocoding starts only if none is in progress, so repeated touch-downs do not
                    // restart it.
                    if (pinView != null && !pinView.isGeocodeInProgress()) {
                        pinView.setGeocodeInProgress(true);
                        pinView.showPinState(true);
                    }
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // scheduleFinishCheck runs once the finger lifts.
            isBottomVisible = false;

            scheduleFinishCheck();
        }
    }

    @Override
    public void disableFooterButton() {
        footerButton.setEnabled(false);
    }

    @Override
    public void onOrderEvent(OrderEvent event) {
        List<TaxiOrder> crews = CrewsManager.getInstance().getCrews();

        // Runs only when the driver refused, crews are present and the event code is positive. The
        // code is matched against crew ids.
        if (isDriverRefused() && crews != null && !crews.isEmpty() && event != null) {
            Integer orderCode = event.getCode();
            if (orderCode != null && event.getCode() > 0) {
                // The loop does not break. If several crews share the id, each is selected,
                // animated and tracked in turn, and the last one stays selected.
                for (TaxiOrder crew : crews) {
                    if (crew != null && crew.getId() == orderCode.intValue()) {
                        orderContentView.setListItemSelected(true);
                        OrderManager.getInstance().selectCrew(crew);
                        crewListView.resetFilters();

                        orderContentView.applySelection();
                        orderContentView.refreshView();
                        mapView.refreshView();

                        isCrewChosen = true;

                        OrderView state = buildDragState(null);
                        animateSelection(state, null);

                        Tracker.getInstance().trackCrewSelected();
                        logCrewSelectOnMap();
                    }
                }
            }
        }

        // This check is separate from the one above. The dialog needs stored road events, the
        // feature enabled and this exact code.
        if (!RoadEventsManager.getInstance().getRoadEvents().isEmpty() && event != null
                && event.getCode() != null && event.getCode() == -105
                && RoadEventsManager.getInstance().isEnabled()) {
            showRoadEventDialog(event);
        }
    }

    @Override
    public void onServerEvent(ServerEvent serverEvent) {
    }

    @Override
    public void onLocationChanged(GeoPoint location) {
        if (location != null && location.isValid()) {
            Location deviceLocation = new Location("");
            deviceLocation.setLatitude(location.getLatitude());
            deviceLocation.setLongitude(location.getLongitude());
            OrderManager.getInstance().setLocation(deviceLocation);

            // The location is passed on and the finish button re-enabled only while no map touch
            // is in progress. A touch-down disables the button when the chat is visible.
            if (crewInfoView != null && !isBottomVisible) {
                crewInfoView.setLocation(deviceLocation);
                crewInfoView.setFinishButtonEnabled(true);
            }
        }
    }

    public void updateChatLayout() {
        if (chatView != null) {
            bottomPanelHeight = mapContainer2.getHeight();
            approximateContentHeight = interceptLayout.getHeight();

            // When isCrewScreenOpen is set, sizes update and the sheet expands at once. Otherwise
            // expansion waits for the chat-open animation.
            if (isCrewScreenOpen) {
                updateBottomHeight();
                expandBottomSheet();
            } else {
                OrderView state1 = buildDragState(null);
                animateChatOpen(state1, this::expandBottomSheet);
            }
        }
    }

    @Override
    public void applyInputMode() {
        Window window = getWindow();
        if (window != null) {
            // ADJUST_RESIZE shrinks the window to make room for the soft keyboard.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onOrderStateChanged() {
        // The control view is added only when neither chat panel nor chat view is visible and the
        // crew screen is not open.
        if (orderControlView != null
                && crewListView2.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE
                && chatView.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE
                && !isCrewScreenOpen) {
            addFragment(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
        }

        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        boolean hasRouteInfo = activeOrder != null && activeOrder.getRouteInfo() != null;

        // The content switches to the updating state only when the active order has route info.
        if (hasRouteInfo) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderDisplayState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refreshView();
            }
        }
    }

    @Override
    public void setTabLayoutVisible(boolean state) {
        // INVISIBLE keeps the tab bar's layout space, unlike GONE.
        tabLayout.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    public void runMenuAction(BaseActivity.MenuAction action) {
        OrderView state = buildDragState(null);
        // The menu action runs only after the chat-expand animation ends.
        animateChatExpand(state, () -> hideAndRunCallback(action));
    }

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    class EmptyMarker {
    }
}
