package ru.zenrenix.taxophone.view.activities;

import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import dialogs.ActionListenerHost;
import dialogs.AlertDialogFragment;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.CrewSelectDialog;
import dialogs.DialogResultHost;
import dialogs.InfoDialog;
import dialogs.ListenerHost;
import dialogs.OrderTimer;
import dialogs.SheetCallbackHost;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import settings.TaxiSettings;

import states.MarkersDisplayType;
import states.OrderDisplayState;
import states.OrderSearchType;
import states.PinPointType;
import states.SheetState;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import crewtypes.CrewTypeManager;
import listeners.ActivityListener;
import logging.CrashLogger;
import modes.SelectCrewMode;
import payments.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentAuthInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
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

import orders.OrderManager;

import ordermodels.ActiveOrder;
import ordermodels.OrderConfig;
import ordermodels.RouteInfo;

import screen.ScreenUtils;
import timers.SecondaryTimer;

/**
 * Screen for choosing a crew and following the order, acting as listener for its panels, map and
 * dialogs.
 */
public class SelectCrewActivity extends BaseOrderActivity
        implements CrewListView.Listener,
        OrderContentView.Listener,
        MapWrapper.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        MapOrderPanel.Listener,
        ChatPanel.CloseListener,
        ChatPanel.Listener,
        CardAuthDialog.Listener,
        DialogResultHost.Listener,
        ChatCallback.Listener,
        ConfirmListenerHost.Listener,
        ActionListenerHost.Listener,
        ListenerHost.Listener,
        ChatView.Listener,
        CrewInfoPanel.Listener,
        ActivityListener,
        ClientHost.Listener {

    /**
     * The card auth dialog is shown under this tag.
     */
    private static final String CARD_AUTH_DIALOG_TAG = "CARD_AUTH_DIALOG_TAG";

    /**
     * These are static, so they are shared by every instance. The weak references do not keep the
     * callbacks reachable.
     */
    private static boolean isCrewScreenOpen;
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;
    private static WeakReference<BaseActivity.Callback> activityRef;
    private TextView ordersCountView;
    private SecondaryTimer orderTimer;
    private Vibrator vibrator;
    private float downX;
    private FooterButtonView footerButton;
    private float bottomOffset;
    private PinView pinView;
    private boolean isDragStarted;
    private View currentLocationButton;
    private boolean isPanelExpanded;
    private TabLayout tabLayout;
    private ViewGroup mapContainer;
    private View errorContainer;
    private boolean isAutoSearchActive;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private boolean isClosePending;
    private TextView actionButton;
    private SelectCrewMode orderMode;
    private boolean isChatOpened;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean isBottomVisible;
    private boolean isCrewStatePending;
    private Snackbar infoSnackbar;
    private boolean isCancelRequested;
    private int currentPosition;
    private Snackbar errorSnackbar;
    private int previousPosition;
    private boolean holdConfirmShown;
    private s8.b_2 orderSubscription;
    private boolean isPaymentPending;
    private s8.b_2 delayedActionDisposable;
    private boolean holdFailShown;
    private s8.b_2 cancelDisposable;
    private boolean driverInfoShown;
    private s8.b_2 crewListSubscription;
    private boolean isDraggingMap;
    private boolean isOrderCreating;
    private boolean isBottomSheetLocked;
    private int availableCrewsCount;
    private s8.b_2 refreshSubscription;
    private int unavailableCrewsCount;
    private boolean errorDialogShown;
    private boolean isBackBlocked;
    private boolean isNavigatingBack;
    private boolean crewAssigned;
    private boolean errorPending;
    private boolean isControlsEnabled;
    private boolean isDialogShown;
    private boolean isMapReady;
    private InfoDialog infoDialog;
    private float dragDistance;
    private CrewSelectDialog crewSelectDialog;
    private OrderSearchType currentCrewState;
    private OrderSearchType previousCrewState;
    private OrderTimer timerDialog;
    private boolean isAwaitingCrewUpdate;
    private MarkersDisplayType markersDisplayType;
    private boolean isBottomSheetOpened;
    private boolean pendingOrder;
    private Handler handler;
    private ViewGroup rootLayout;
    private Runnable delayedRunnable;
    private ViewGroup draggableContainer;
    private Handler backgroundHandler;
    private InterceptableFrameLayout interceptLayout;
    private Runnable delayedErrorRunnable;
    private ViewGroup bottomContainer;
    private boolean intercepted;
    private OrderContentView orderContentView;
    private boolean clientRegistrationChecked;
    private CrewListView crewListView;
    private boolean isPenaltyVisible;
    private OrderControlView orderControlView;
    private boolean isDragHandled;
    private MapOrderPanel autoSearchView;
    private boolean isMapMoved;
    private ChatPanel chatPanel;
    private String orderStateText;
    private ChatView chatView;
    private CrewInfoPanel crewInfoView;
    private ViewStateHelper.Direction dragDirection;
    private MapWrapper mapView;
    private ViewStateHelper viewStateHelper;
    private MapViewTouchableLayer touchableMapLayer;
    private boolean hasTouchOverlay;
    private View blackBackground;
    private AnimatorHelper animationHelper;
    private View ordersButton;
    private ComplexAnimatorController animatorController;
    private final s8.a_2 disposables = new s8.a_2();
    private final s8.a_2 viewDisposables = new s8.a_2();
    private boolean isCrewPanelVisible = true;
    private boolean isCrewListShown = false;
    private boolean downAllowed = false;
    private boolean isAutoSearchEnabled = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isBottomPanelVisible = true;
    private final EmptyMarker syncLock = new EmptyMarker();

    private void subscribeOrderUpdates() {
        // This sends a call request; the outcome goes to showCallRequestSent or
        // handleCallRequestError.
        s8.b_2 disposable = OrderManager.getInstance().sendCallRequest()
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .B(this::showCallRequestSent, this::handleCallRequestError);
        disposables.a(disposable);
    }

    private void setupChatPanel() {
        chatPanel = new ChatPanel(this);
        chatPanel.setViewCloseListener(this);
        chatPanel.setListener(this);
    }

    private void bindFooterAction(Runnable runnable) {
        footerButton.setOnClickListener(view -> onOptionClick(runnable, view));
        // The click listener is bound even when this block is skipped because markersDisplayType
        // or mapView is null.
        if (markersDisplayType != null && mapView != null) {
            // Map touch and long press are off only for RIPPLE_ANIMATION and
            // DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS; every other type turns them back on.
            boolean enable = markersDisplayType != MarkersDisplayType.RIPPLE_ANIMATION && markersDisplayType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            touchableMapLayer.setMapUserInteractionEnabled(enable);
            touchableMapLayer.setLongPressable(enable);
            mapView.setMarkersDisplayingType(markersDisplayType);
            // Selecting an address by moving the map is cleared before the markers are redrawn.
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.updateMarkers();
        }
    }

    private void onOrderFinished(OrderControlView.SuccessCallback listener, long orderID) throws Exception {
        // A null listener skips the whole reset, so no timer, view or payment state is cleared.
        if (listener == null) {
            return;
        }
        listener.onSuccess();
        cancelSecondaryTimer();
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // Single-order and temporary crew types are marked expired once the order ends.
        if (currentCrewType != null && (currentCrewType.isSingleOrder() || currentCrewType.isTemporary())) {
            CrewTypeManager.getInstance().setTypeExpired(true);
        }
        if (orderContentView != null) {
            orderContentView.resetState();
            orderContentView.setVisibility(View.INVISIBLE);
            orderContentView.clearContent();
        }
        if (orderControlView != null) {
            orderControlView.setVisibility(View.INVISIBLE);
        }
        notifyOrderCancel();
        // A transaction id is saved only for a positive order id; 0 or negative is skipped.
        if (orderID > 0) {
            PaymentManager.getInstance().saveTransactionId(String.valueOf(orderID));
        }
        // The payment method and state text are cleared so the next order starts without them.
        PaymentManager.getInstance().setPaymentMethod(null);
        orderStateText = null;
    }

    private void restoreExpandedState() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        orderContentView.showExpandedContent();
        // Leaving the collapsed state turns map touch back on and hides the list overlay.
        downAllowed = false;
        touchableMapLayer.setMapUserInteractionEnabled(true);
        crewListView.setOverlayVisible(false);
    }

    private void showBlackBackground() {
        // Alpha is zeroed before showing so the background appears fully transparent, not at its
        // last opacity.
        blackBackground.setAlpha(0);
        blackBackground.setVisibility(View.VISIBLE);
    }

    private void registerSheetCallbacks() {
        setSheetCallback(new SheetCallbackHost.Listener() {
            @Override
            public void onAccepted() {
                startAutoSearchOrder();
            }

            @Override
            public void onDeclined() {
                declineAutoSearchOrder();
            }
        });
    }

    private void updateOrdersCount(int count) {
        // An active order keeps the badge at least at 1. For example, 0 with an active order gives
        // 1, and an authorized user with 2 extra orders then gets 3.
        if (count <= 0 && OrderManager.getInstance().hasActiveOrders()) {
            count = 1;
        }
        // When the order cannot be modified, the button is hidden whatever the count.
        if (canOrderBeModified()) {
            if (isAuthorized()) {
                count += TaxiSettings.getInstance().getExtraOrdersCount();
            }
            ordersButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            showBadgeCount(count, ordersCountView);
        } else {
            ordersButton.setVisibility(View.GONE);
        }
    }

    private void startRetryDelay() {
        // stopOrderControl is bound to the 10-second timing.
        s8.b_2 disposable = p8.b_2.E(10L, TimeUnit.SECONDS)
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .A(this::stopOrderControl);
        disposables.a(disposable);
    }

    private void onSearchTypeChanged(OrderSearchType searchType) {
        setCrewState(searchType);
        showStatusForOrderState();
        if (orderControlView != null) {
            orderControlView.updateControls();
        }
    }

    private void onCrewsReady(Boolean ready) throws Exception {
        if (orderControlView == null) {
            return;
        }
        // ready must not be null, since unboxing a null Boolean throws. False leaves the loading
        // state untouched.
        if (ready) {
            orderControlView.setLoading(false);
            orderControlView.showActions();
        }
    }

    private void onControlError(OrderControlView.ErrorCallback listener, Throwable error) throws Exception {
        if (listener != null) {
            listener.onError(error);
        }
        // The state text is cleared even when no listener was given.
        orderStateText = null;
    }

    private void onBottomSheetReady() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        }
        // The chat panel is added only when both views exist, but onChatPanelOpened runs either
        // way.
        if (interceptLayout != null && chatPanel != null) {
            showInContainer(interceptLayout, chatPanel);
        }
        onChatPanelOpened();
    }

    private void showDiscountedPrice(double price, String original, String currency) {
        footerButton.setPriceText(currency + formatMinimalCost(price), R.string.fragment_referral_code_checked_button, FooterButtonView.TextMode.DOUBLE_WORD);
        footerButton.setWithoutDiscountPrice(original);
    }

    private void showCrewDeclinedDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(getString(R.string.order_state_crew_declined));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void startPeriodicRefresh() {
        // The handle is kept in a field as well as in disposables, so it can be reached on its
        // own.
        refreshSubscription = p8.b_2.E(1000L, TimeUnit.MILLISECONDS)
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .A(this::subscribeToOrderState);
        disposables.a(refreshSubscription);
    }

    private void hidePinView() {
        if (pinView != null) {
            // The pin is reset to the order-update look, without animation, before hiding, so the
            // next show starts from that state.
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setAnimated(false);
            pinView.setVisibility(View.GONE);
        }
    }

    private void onOrdersButtonClick(View view) {
        requestCurrentLocation();
    }

    private void onOrderStarted() {
        orderControlView.showStartedState();
        resetOrderAndFinish();
    }

    private static p8.p_2 fetchOrderData(OrderManager orderManager, RouteInfo route) throws Exception {
        return orderManager.loadOrder(orderManager.getCurrentOrderId()).G().a0(o9.a_2.b());
    }

    private void showFinalPrice(double price, String original, String currency) {
        // The original price from an earlier discounted display is removed, so only the subtitle
        // form shows.
        footerButton.setWithoutDiscountPrice(null);
        footerButton.setPriceWithSubtitle(currency + formatMinimalCost(price),
                original,
                FooterButtonView.TextMode.DOUBLE_WORD
        );
    }

    private void showCannotCancelDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void updatePinPoint(PinPointType pointType, RouteInfo route) {
        if (route != null && pointType != null) {
            int editedIndex = route.getEditedPointIndex();
            // With 3 route points lastIndex is 2. Editing point 2 gives pin 1, and editing point 1
            // gives pin 2.
            int lastIndex = route.getPointsCount() - 1;
            // Types other than DEPARTURE and ARRIVAL leave the pin as it is; a null route or type
            // does nothing.
            switch (pointType) {
                case DEPARTURE:
                    pinView.setPoint(0);
                    break;
                case ARRIVAL:
                    // the last route point gets the arrival pin, the others the intermediate one
                    if (editedIndex == lastIndex) {
                        pinView.setPoint(1);
                        break;
                    }
                    pinView.setPoint(2);
                    break;
                default:
                    break;
            }
        }
    }

    // Passes the event to the first visible child of the main container
    private void dispatchTouchToVisibleChild(MotionEvent event) {
        // Only the first visible child, in child order, receives the event; any later visible
        // children get nothing. A null event or an empty container sends nothing.
        int childCount = interceptLayout.getChildCount();
        if (event != null && interceptLayout != null && childCount > 0) {
            for (int index = 0; index < childCount; index++) {
                View child = interceptLayout.getChildAt(index);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    child.dispatchTouchEvent(event);
                    return;
                }
            }
        }
    }

    private void updatePlaceholders() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderConfig orderConfig = orderManager.getOrderConfig();
        ActiveOrder activeOrder = orderManager.getCurrentOrder();
        OrderContentView.PlaceHoldersType type;
        // When restoring, crew info wins over a pre-order, which wins over the "new" state. Any
        // other state leaves the placeholders unchanged.
        if (orderMode == SelectCrewMode.RESTORING_EXISTING_ORDER) {
            if (activeOrder == null) {
                return;
            }
            if (activeOrder.getCrewInfo() != null) {
                type = OrderContentView.PlaceHoldersType.ORDER_STATE;
            } else if (activeOrder.isPreOrder()) {
                type = OrderContentView.PlaceHoldersType.PRE_ORDER;
            } else if (activeOrder.getState() != null && activeOrder.getState().equals("new")) {
                type = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                return;
            }
        } else if (orderMode == SelectCrewMode.CREATING_NEW_ORDER
                || orderMode == SelectCrewMode.CREATING_AUTO_SEARCH_ORDER) {
            type = orderConfig.isPreOrder()
                    ? OrderContentView.PlaceHoldersType.PRE_ORDER
                    : OrderContentView.PlaceHoldersType.AUTO_SEARCH;
        } else {
            // Any other mode leaves the placeholders as they are.
            return;
        }
        orderContentView.showPlaceholders(type);
    }

    private void collapseBottomSheet() {
        orderContentView.setAnimatingContainerState(SheetState.COLLAPSED);
        updateMainLayout();
    }

    private void handleCancelError(Throwable error) {
        // The dialog is shown before the error is logged.
        showCannotCancelDialog();
        CrashLogger.getInstance().logException(error);
    }

    private static void checkPreliminaryInfo(OrderPreliminaryInfo info) throws Exception {
    }

    private void handlePaymentResult(PaymentAuthInfo result) {
        if (result == null) {
            return;
        }
        String paymentType = result.getAuthType();
        // Nothing happens without an auth type or when no auth is required. Types other than
        // "amount" and "web_form" are ignored.
        if (paymentType == null || TextUtils.isEmpty(paymentType) || !result.isAuthRequired()) {
            return;
        }

        if (paymentType.equals("amount")) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            // The card dialog cannot be dismissed by back or an outside touch, so the listener
            // gets a result.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), CARD_AUTH_DIALOG_TAG, this);
        } else if (paymentType.equals("web_form")) {
            // A web form without a URL is ignored and the auth screen is not opened.
            if (result.getAuthUrl() == null || TextUtils.isEmpty(result.getAuthUrl())) {
                return;
            }
            // The URL goes through PaymentManager because start receives only the activity.
            PaymentManager.getInstance().setOrderTag(result.getAuthUrl());
            PaymentAuthActivity.start(this);
        }
    }

    private void showCreateOrderError() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        dialog.setMessage(getString(R.string.available_crews_status_create_order_error_message));
        dialog.setButtonText(getString(R.string.app_ok));
        // Confirming the error finishes restoring the order.
        dialog.setOnButtonClickListener(this::finishRestoringOrder);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void updateBottomHeight() {
        int height = ScreenUtils.getBottomContainerHeight();
        ViewGroup.LayoutParams layoutParams = bottomContainer.getLayoutParams();
        // The height from ScreenUtils replaces the current one before layout is requested.
        layoutParams.height = height;
        bottomContainer.setLayoutParams(layoutParams);
        bottomContainer.requestLayout();
        chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    private void dispatchTouchToDraggable(MotionEvent ev) {
        if (ev == null || draggableContainer == null) {
            return;
        }
        draggableContainer.dispatchTouchEvent(ev);
    }

    private void initViewHelper() {
        viewStateHelper = new ViewStateHelper(this) {
            @Override
            public void onDirectionChanged(ViewStateHelper.Direction direction) {
                // The latest drag direction is stored for later drag handling.
                dragDirection = direction;
            }
        };
    }

    private void animateToCrews() {
        animationHelper.animate(buildDragState(null), this::collapseBottomSheet);
    }

    private void onOrderCompleted() {
        orderControlView.showCompletedState();
        resetOrderAndFinish();
    }

    private void showMap() throws Exception {
        if (mapView == null) {
            return;
        }
        mapView.setMapVisible(true);
    }

    private void onPaymentError(Throwable error) {
        CrashLogger.getInstance().logException(error);
        // Only the snackbar depends on visibility; logging and clearing tips always happen.
        if (isActivityVisible()) {
            showSnackbar(rootLayout, R.string.activity_finish_order_payment_error, false);
        }
        ActiveOrder activeOrder = OrderManager.getInstance().getCurrentOrder();
        // With no current order, tips are cleared for id 0.
        PaymentManager.getInstance().clearTipsFor(activeOrder != null ? activeOrder.getId() : 0L);
    }

    private void showCreateOrderDataError() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        dialog.setMessage(getString(R.string.available_crews_status_create_order_data_error_message));
        dialog.setButtonText(getString(R.string.app_ok));
        // Confirming the error finishes restoring the order.
        dialog.setOnButtonClickListener(this::finishRestoringOrder);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void warnIfOrderActive() {
        if (hasPendingReferralLink()) {
            String message = getString(R.string.activity_referral_link_warning_current_order);
            showReferralWarning(message);
        }
    }

    private void resetToAutoSearch() {
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderDisplayState.ORDER_AUTO_SEARCH);
            orderContentView.updateOrderState();
            orderContentView.refresh();
        }
        if (orderControlView != null) {
            replaceContainerContent(R.id.select_crew_activity_bottom_container, orderControlView);
            ActiveOrder activeOrder = OrderManager.getInstance().getCurrentOrder();
            long orderId = activeOrder != null ? activeOrder.getId() : 0L;
            // A current order with a non-zero id searches for that order; no order, or id 0,
            // starts a plain auto search.
            OrderSearchType nextStatus = orderId != 0L
                    ? OrderSearchType.AUTO_SEARCH_FOR_EXISTING_ORDER
                    : OrderSearchType.AUTO_SEARCH;
            setCrewState(nextStatus);
            showStatusForOrderState();
        }
        // The subscription is made only for a current order whose previous state was not a plain
        // auto search.
        if (OrderManager.getInstance().getCurrentOrder() != null && previousCrewState != OrderSearchType.AUTO_SEARCH) {
            subscribeToCurrentOrder();
        }
        if (mapView != null) {
            // When the chat panel is hidden and the content is collapsed, the ripple is applied at
            // once and map touch is switched off. Otherwise the type is only stored, and
            // bindFooterAction applies it later.
            boolean isExpanded = chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN;
            if (isExpanded && !orderContentView.isContentExpanded()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.updateMarkers();
            } else {
                markersDisplayType = MarkersDisplayType.RIPPLE_ANIMATION;
            }
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);

        draggableContainer = findViewById(R.id.draggable_container);
        mapContainer = findViewById(R.id.select_crew_activity_map_container);
        touchableMapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        interceptLayout = findViewById(R.id.select_crew_activity_main_container);
        interceptLayout.setInterceptable(true);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        // This runs before pinView, footerButton and the later views are looked up, so those
        // fields are still unset here.
        checkCrewsAvailability();
        pinView = findViewById(R.id.map_position_pin);
        currentLocationButton = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        ordersButton = findViewById(R.id.orders_button);
        ordersCountView = findViewById(R.id.orders_count);
        blackBackground = findViewById(R.id.transparent_black_background);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        orderContentView = new OrderContentView(this);

        crewListView = new CrewListView(this);
        orderControlView = new OrderControlView(this);
        errorContainer = findViewById(R.id.penalty_background);
        errorTitleView = findViewById(R.id.penalty_header);
        errorMessageView = findViewById(R.id.penalty_msg);
        actionButton = findViewById(R.id.penalty_action);
    }

    private void expandCrewSheet() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        updateMainLayout();
    }

    private void onOrderLoadError(Throwable error) {
        showCannotCancelDialog();
        CrashLogger.getInstance().logException(error);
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
