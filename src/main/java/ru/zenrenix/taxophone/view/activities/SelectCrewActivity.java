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
import payment.PaymentManager;
import paymentapi.TransactionApi;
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

import models.ActiveOrder;
import models.OrderConfig;
import orderdata.RouteInfo;

import screen.ScreenUtils;
import timers.SecondaryTimer;

import analytics.Analytics;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import animation.AnimationStep;
import cache.SessionCache;
import clients.ClientInfoHolder;
import com.bumptech.glide.Glide;
import cost.CostCalculator;
import cost.CostRepository;
import crew.Crew;
import crew.CrewInfo;
import crews.CrewController;
import crews.CrewsManager;
import crews.CrewsProvider;
import crewstate.RoadEventInfo;
import crewstatus.CrewStatusHolder;
import crewtypes.CrewTypeHolder;
import crewtypes.CrewTypesProvider;
import dialogs.CancelConfirmDialog;
import dialogs.InsufficientFundsDialog;
import dialogs.MessageDialog;
import dialogs.OrderAbortedDialog;
import dialogs.OrderActionHost;
import dialogs.OrderCostChangedDialog;
import dialogs.OrderDialogHost;
import dialogs.PenaltyDialog;
import dialogs.PreorderDialog;
import dialogs.RoadEventDialog;
import events.ServerEvent;
import formatting.TextFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import location.LocationProvider;
import location.LocationSettings;
import location.LocationStore;
import locator.Locator;
import maps.MapFactory;
import maps.MapProvider;
import models.GeoPoint;
import models.MapPoint;
import network.NetworkStatus;
import notifications.ChatEventManager;
import ordermodel.CrewTab;
import ordermodel.OrderEvent;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;
import penalty.PenaltyProvider;
import preliminary.PreliminaryInfoSource;
import refresh.ScreenRefresher;
import regions.RegionProvider;
import repository.OrderRepository;
import requirements.RequirementsProvider;
import results.Result;
import roadeventmodels.RoadEvent;
import roadevents.RoadEvents;
import roadevents.RoadEventsManager;
import route.RouteManager;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.ActiveOrderHolder;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderEditInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFlowException;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayPaymentData;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationSequence;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizer;
import ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import screen.OrderViewParams;
import services.ServiceHub;
import session.TaxiSession;
import settings.AppSettings;
import settings.Prefs;
import settings.SettingsHolder;
import settings.SettingsProvider;
import sharing.ShareHelper;
import tariffs.TariffItem;
import tariffs.TariffOption;
import taxi.TaxiOrder;
import tracking.ScreenNames;
import tracking.StateHolder;
import tracking.Tracker;
import tracking.TripTracker;
import updates.OrderUpdater;
import user.UserSession;
import viewstate.OrderView;

/**
 * Screen for choosing a crew and following the order, acting as listener for its panels, map and
 * dialogs.
 *
 * Hosts the order screen: the order content sheet, crew list, map with pin, chat and crew info
 * panels, and implements the listener interfaces of each. Every subscription it starts is added to
 * disposables.
 *
 * Screen where the client picks a crew and follows the order: order state and
 * control callbacks, map and chat panel handling, and the lifecycle methods
 * that drive them.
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
     *
     * Static fields are shared by every instance of this screen.
     *
     * Static, so the flag is shared by every instance of this screen rather than held per
     * activity.
     *
     * Static, so it is shared by all instances of this screen. updateChatVisibility reads it.
     *
     * This static flag is shared by every instance and outlives a single activity within the
     * process.
     */
    private static boolean isCrewScreenOpen;
    /**
     * Held weakly and statically, so a pending callback does not keep its owner alive across
     * activity instances.
     *
     * Static, so one callback reference is shared by all instances. The weak reference does not
     * keep the callback reachable.
     *
     * Static, but weak, so it does not keep a listener alive after its activity is gone.
     *
     * The reference is weak, so this static field does not keep the menu action alive on its own.
     */
    private static WeakReference<BaseActivity.Callback> deactivateCallbackRef;
    private static WeakReference<BaseActivity.Callback> finishCallbackRef;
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
    private ViewGroup.LayoutParams bottomContainerParams;
    private boolean isBottomVisible;
    private boolean isCrewStatePending;
    private Snackbar infoSnackbar;
    private boolean isCancelRequested;
    private int currentPosition;
    private Snackbar errorSnackbar;
    private int previousPosition;
    private boolean holdConfirmShown;
    private Disposable orderSubscription;
    private boolean isPaymentPending;
    private Disposable delayedActionDisposable;
    private boolean holdFailShown;
    private Disposable cancelDisposable;
    private boolean driverInfoShown;
    private Disposable crewListSubscription;
    private boolean isDraggingMap;
    private boolean isOrderCreating;
    private boolean isBottomSheetLocked;
    private int availableCrewsCount;
    private Disposable refreshSubscription;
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
    /**
     * Created on the first show of the error dialog, together with delayedErrorRunnable.
     */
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
    /**
     * Both flags feed setTouchState, and the layer intercepts while either is true.
     */
    private boolean hasTouchOverlay;
    private View blackBackground;
    private AnimatorHelper animationHelper;
    private View ordersButton;
    private ComplexAnimatorController animatorController;
    // Структуры данных и состояние
    /**
     * Holds the crew list and cost requests. Payment transaction requests go to
     * compositeDisposable.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable viewDisposables = new CompositeDisposable();
    private boolean isCrewPanelVisible = true;
    private boolean isCrewListShown = false;
    private boolean downAllowed = false;
    /**
     * Defaults: auto search on, no touch overlay, crew panel visible.
     */
    private boolean isAutoSearchEnabled = true;
    /**
     * Starts as UNKNOWN until a choice is recorded.
     *
     * Starts as UNKNOWN and is fixed by the first checkCrewsAvailability call.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isBottomPanelVisible = true;
    private final EmptyMarker syncLock = new EmptyMarker();

    private boolean isCrewChosen;

    private boolean ignoreStateUpdates;

    private boolean doneButtonClicked;

    private Snackbar holdSuccessSnackbar;

    private Snackbar paymentChangedSnackbar;

    private boolean isCrewChangeNeeded;

    private CrewStatusHolder animationQueue;

    private boolean isPenaltySnackbarShown;
    private boolean isQueueSnackbarShown;
    private boolean searchHelpShown;
    private boolean wasContentExpanded;
    private CancelConfirmDialog cancelConfirmDialog;
    private PenaltyDialog penaltyDialog;

    private boolean isCrewSelected;
    private boolean isMapLoaded;
    private boolean isOrderRestored;
    private boolean isPanelShown;
    private View dimView;

    private static WeakReference<BaseActivity.Callback> callbackRef;
    private boolean touchBlocked;
    private boolean awaitingUpdate;
    private int savedContentHeight;
    private int savedControlHeight;
    private boolean initialStateShown;
    private boolean statusViewsUpdated;
    private boolean orderCreationInProgress;
    private boolean orderShown;
    private boolean refreshScheduled;
    private boolean statusApplied;
    private boolean extraInfoShown;
    private boolean assignedShown;
    private boolean restoreRequested;
    private boolean movingShown;
    private View overlayView;
    private boolean touchEnabled = true;

    /**
     * Static fields are shared by all instances of this activity and outlive each one. The weak
     * reference lets its callback be garbage collected.
     */
    private static boolean panelCollapsed;
    private View hintOverlay;
    private TextView hintTitleView;
    private TextView hintMessageView;
    private TextView hintButtonView;
    private boolean isHintShown;
    private boolean isMapInitialized;
    /**
     * Holds a height in pixels, not a crew state. It is saved in onOrderMapExpanded and restored
     * in finishCollapseAnimation.
     */
    private int bottomPanelHeight;
    private boolean isCrewViewUpdated;
    private boolean isCrewChooseRequest;
    private ViewGroup overlayContainer;
    private Handler hintHandler;
    private Runnable hintRunnable;
    private boolean statusInitialized;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private View waitingView;

    private int lastSelectedPosition;
    private boolean isAutoLoadPending = true;

    private int bottomContainerHeight;

    private StateHolder stateHolder;
    private View pinShadowView;
    private boolean infoDialogDismissed;
    private TextView titleView;
    private TextView subtitleView;
    private int approximateContentHeight;
    private Disposable timerDisposable;

    /**
     * Map zoom saved by showMapMode before the zoom is reset, and restored by hideChatView.
     */
    private float cropZoom;
    private boolean paymentUsed;
    private View menuButton;
    private boolean isInitialState = true;
    private boolean touchTimer = false;

    private boolean isPaused;

    private void subscribeOrderUpdates() {
        // This sends a call request; the outcome goes to showCallRequestSent or
        // handleCallRequestError.
        Disposable disposable = OrderManager.getInstance().sendCallRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCallRequestSent, this::handleCallRequestError);
        disposables.add(disposable);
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
        Disposable disposable = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::stopOrderControl);
        disposables.add(disposable);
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
        refreshSubscription = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::subscribeToOrderState);
        disposables.add(refreshSubscription);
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

    private static ObservableSource fetchOrderData(OrderManager orderManager, RouteInfo route) throws Exception {
        return orderManager.loadOrder(orderManager.getCurrentOrderId()).toObservable().subscribeOn(Schedulers.io());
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
        overlayView = waitingView = blackBackground;
        menuButton = findViewById(R.id.menu_button);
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

    /**
     * Handles the three outcomes of an order check. A ready result and any unrecognised code both
     * end in the shared tail at the bottom: subscribe, restore, refresh, and clear
     * isCrewChangeNeeded. A waiting result returns early and does its own follow-up in the
     * callback.
     */
    private void handleOrderCheckResult(boolean isNewSearch, OrderManager orderManager, RouteInfo.Result result) throws Exception {
        if (result.code == RouteInfo.STATE_READY) {
            PaymentManager.getInstance().refreshOptions();
            crewAssigned = true;
            final Tracker tracker = Tracker.getInstance();
            tracker.flush();
            if (isNewSearch) {
                // The current route is cleared only for a new search, so a check on an existing
                // order keeps its route.
                orderManager.clearCurrentRoute(null);
            }
            isBackBlocked = true;
            isNavigatingBack = true;
            autoSearchView.reset();
            autoSearchView.setListenOrderStateUpdate(true);
            orderContentView.showContent();
            // The map may not exist yet. The route is reset and redrawn only when one is present.
            if (mapView != null && orderManager.hasRoute()) {
                orderManager.resetRoute();
                mapView.refresh();
            }
        } else if (result.code == RouteInfo.STATE_WAITING) {
            final OrderEditInfo orderInfo = OrderManager.getInstance().getActiveOrderInfo();
            // Read once when the check result arrives. onFailure below reads isEditing() again at
            // the moment of failure, so the two values can differ.
            boolean hasPendingUpdate = (orderInfo != null) && orderInfo.isEditing();
            setOrderFlag(result.data, hasPendingUpdate, true, new OrderActionHost.Callback() {
                @Override
                public void updateProgress(int progress) {
                    SelectCrewActivity.this.updateProgress(progress);
                }

                @Override
                public void onSuccess() {
                    RouteInfo route = orderManager.getRoute();
                    if (route != null) {
                        final CrewType crewTypeName = route.getCrewType();
                        CrewTypeHolder.getInstance().setCrewType(crewTypeName);
                    }
                    SelectCrewActivity.this.subscribeToOrderState();
                    orderContentView.setOrderUpdatedNow(false);
                    startPeriodicRefresh();
                    orderContentView.setLoading(false);
                    orderContentView.setOrderUpdatedNow(false);
                    restoreState();
                }

                @Override
                public void onFailure() {
                    restoreState();
                    // Only an order that is being edited gets its route-started flag rolled back.
                    // A plain failure leaves the route as it is.
                    if (orderInfo != null && orderInfo.isEditing()) {
                        RouteInfo route = orderManager.getRoute();
                        if (route != null) {
                            route.setRouteStarted(false);
                            OrderManager.getInstance().updateRoute(route);
                            refreshRoute();
                        }
                    }
                }
            });
            // Skips the shared tail below, because onSuccess already subscribes and starts the
            // periodic refresh itself.
            return;
        } else {
            showUpdateOrderErrorDialog();
        }
        // Also runs after the error dialog, so updates keep arriving even when the check failed.
        subscribeToOrderState();
        restoreState();
        orderContentView.setOrderUpdatedNow(false);
        startPeriodicRefresh();
        isCrewChangeNeeded = false;
    }

    /**
     * Does nothing while ignoreStateUpdates is set, which pauseOrderUpdates does. Payment notices
     * and the error dialog are checked before the state is dispatched. A null state, or one not
     * listed here, dispatches nothing.
     */
    private void showStatusForOrderState() {
        if (ignoreStateUpdates) {
            return;
        }

        checkPaymentOptions();

        showErrorDialog();

        setStartTimeIfUnset();
        // A wait that is too long takes precedence, and the fragment is not shown in that case.
        if (isWaitingTooLong()) {
            showClientNotRegisteredDialog();
        } else if (isOrderStatusNotNew()) {
            showFragmentIfNeeded();
        }

        if (currentCrewState != null) {
            if (currentCrewState.equals(OrderSearchType.ORDER_STATE_WAITING_HOLD)) {
                showWaitingHoldState();
            }
            else if (currentCrewState.equals(OrderSearchType.AUTO_SEARCH)) {
                onCrewReady();
            }
            else if (currentCrewState.equals(OrderSearchType.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                finishCrewSelection();
            }
            else if (currentCrewState.equals(OrderSearchType.NEW)) {
                OrderManager orderManager = OrderManager.getInstance();
                // A restored order is not requested again. Only a fresh one triggers the request.
                if (!orderManager.isRestoringOrder()) {
                    orderManager.requestOrder(null);
                }
                refreshDisplayState();
            }
            else if (currentCrewState.equals(OrderSearchType.AUTO_SEARCH_CANCELED)) {
                reloadOrderData();
            }
            else if (currentCrewState.equals(OrderSearchType.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                reloadOrderOnError();
            }
            else if (currentCrewState.equals(OrderSearchType.CREW_UNAVAILABLE)) {
                showCrewUnavailableState();
            }
            else if (currentCrewState.equals(OrderSearchType.CREW_AVAILABLE)) {
                onOrderUpdated();
            }
            // the states below are shown through showOrderThen
            else if (currentCrewState.equals(OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                showOrderThen(this::refreshAfterUpdate);
            }
            else if (currentCrewState.equals(OrderSearchType.MOVING_TO_SOURCE_ADDRESS)) {
                showOrderThen(this::refreshCrewState);
            }
            else if (currentCrewState.equals(OrderSearchType.CREW_AVAILABLE_AND_ASSIGNED)) {
                showOrderThen(this::onRestoreOrder);
            }
            else if (currentCrewState.equals(OrderSearchType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                showOrderThen(this::updateOrderState);
            }
            else if (currentCrewState.equals(OrderSearchType.CREW_IS_ON_THE_WAY)) {
                showOrderThen(this::onResumeOrderState);
            }
            else if (currentCrewState.equals(OrderSearchType.ORDER_CALCULATION_COMPLETED)) {
                restoreDefaultState();
            }
            else if (currentCrewState.equals(OrderSearchType.PAY_TYPE_DEFINED)) {
                resetOrderScreen();
            }
            else if (currentCrewState.equals(OrderSearchType.TRIP_COMPLETED)) {
                finishOrder();
            }
            else if (currentCrewState.equals(OrderSearchType.ORDER_ABORTED)) {
                reinitializeScreen();
            }
            else if (currentCrewState.equals(OrderSearchType.ORDER_CANCELED)) {
                restoreFullScreenState();
            }
            else if (currentCrewState.equals(OrderSearchType.RESTORE_EXISTING_ORDER)) {
                resetState();
            } else if (currentCrewState.equals(OrderSearchType.IN_QUEUE)) {
                onOrderInQueue();
            }
        }
    }

    private void showErrorDialog() {
        // The reference check works because the states are enum constants. The texts are reapplied
        // on every call. The animations, the hold check and the timer start only on the first
        // show, guarded by errorDialogShown.
        if (!isOrderEditable() && !getFamilyMemberOrderInfo().isEmpty()
                && currentCrewState != previousCrewState
                && !orderContentView.isDisplayed()
                && !orderContentView.isLoading()
                && !currentCrewState.equals(OrderSearchType.ORDER_ABORTED)
                && !currentCrewState.equals(OrderSearchType.ORDER_CANCELED)) {

            errorTitleView.setText(R.string.dialog_alert_title);
            errorMessageView.setText(getFamilyMemberOrderInfo());
            actionButton.setText(R.string.app_error_dialog_btn);
            actionButton.setOnClickListener(this::onClosePressed);
            if (!errorDialogShown) {
                errorDialogShown = true;
                ViewAnimations.animate(errorContainer, true, null);
                ViewAnimations.animate(errorTitleView, true, null);
                ViewAnimations.animate(errorMessageView, true, null);
                ViewAnimations.animate(actionButton, true, null);
                OrderManager.getInstance().startHoldCheck();
                // The no-argument Handler posts to the looper of the calling thread.
                backgroundHandler = new Handler();
                delayedErrorRunnable = this::hideStatusViews;
                // The status views are hidden 10 seconds (10000 ms) after the dialog first
                // appears.
                backgroundHandler.postDelayed(delayedErrorRunnable, 10000L);
            }
        }
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // A single 250 ms pulse, skipped on devices without a vibrator.
            vibrator.vibrate(250L);
        }
    }

    /**
     * Same shape as pauseOrderUpdates, except that it neither pauses state handling nor starts
     * polling or auto search. It only resets the screen to an availability check and adjusts the
     * map.
     */
    private void updateCrewAvailabilityOnResume() {
        if (isCrewChosen) {
            isCrewChosen = false;
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderDisplayState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshLayout();
        }
        if (orderControlView != null) {
            final boolean isNewOrderSearch = OrderManager.getInstance().isRestoringOrder();
            final ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
            // A missing active order maps to id 0, and id 0 takes the branch for a new order.
            final long orderId = activeOrder != null ? activeOrder.getId() : 0;
            if (orderId != 0) {
                setCrewState(OrderSearchType.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // Controls are left untouched when the server state is null or one of the four
                // listed states.
                if (activeOrder.getState() != null
                        && !activeOrder.getState().equals("crew_assigned") && !activeOrder.getState().equals("moving_to_source_address")
                        && !activeOrder.getState().equals("crew_at_place") && !activeOrder.getState().equals("in_queue")) {
                    orderControlView.setControls(hasPendingStateChange(), isNewOrderSearch);
                }

                if (OrderManager.getInstance().getCurrentRoute() != null) {
                    // Clearing the flag forces availability to be checked again for this route.
                    OrderManager.getInstance().getCurrentRoute().setAvailabilityChecked(false);
                }
            } else {
                setCrewState(OrderSearchType.CHECKING_CREW_AVAILABILITY);
                orderControlView.setControls(hasPendingStateChange(), isNewOrderSearch);

                if (OrderManager.getInstance().getCurrentRoute() != null) {
                    OrderManager.getInstance().getCurrentRoute().setAvailabilityChecked(false);
                }
            }
            updateControlView();
            replaceContainer(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) {
            if (canShowOrderControls()) {
                // The bottom padding is applied only while the order controls are shown. Otherwise
                // the map keeps its current padding.
                mapView.setBottomPadding(measureContainersWidth());
            }
            mapView.refresh();
        }
    }

    private void postUpdateCrewStatus() {
        runOnLayoutReady(this::animateToCrews);
    }

    private void collapseContainer() {
        orderContentView.setAnimatingContainerState(SheetState.COLLAPSED);
        updateMainLayout();
    }

    private void setAwaitingArrivalState() {
        setCrewState(OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        showStatusForOrderState();
    }

    private void onOrderUpdateError(Throwable ex) throws Exception {
        orderContentView.setLoading(false);
        autoSearchView.showError(ex);
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderErrorDialog();
        subscribeToOrderState();
        CrashLogger.getInstance().logError(ex);
        startPeriodicRefresh();
        isCrewChangeNeeded = false;
    }

    private void sendAccelerationEvent() {
        Bundle params = new Bundle();
        params.putDouble("value", autoSearchView.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", params);
    }

    private void showPaymentTypeChangedDialog() {
        infoDialog = new InfoDialog();
        infoDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        infoDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        infoDialog.setPositiveButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        infoDialog.setPositiveClickListener(this::loadOrderInfo);
        infoDialog.setCancelable(false);
        infoDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Stops showStatusForOrderState from reacting until the flag is cleared elsewhere.
     */
    private void pauseOrderUpdates() {
        ignoreStateUpdates = true;

        // The crew choice is reported once and the flag is then cleared, so a second pause does
        // not report it again.
        if (isCrewChosen) {
            Analytics.getInstance().flush();
            reportCrewChoice();
            isCrewChosen = false;
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderDisplayState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshLayout();
        }
        if (orderControlView != null) {
            final boolean isNewOrderSearch = OrderManager.getInstance().isRestoringOrder();
            final ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
            final long orderId = activeOrder != null ? activeOrder.getId() : 0;
            if (orderId != 0) {
                setCrewState(OrderSearchType.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (activeOrder.getState() != null
                        && !activeOrder.getState().equals("crew_assigned") && !activeOrder.getState().equals("moving_to_source_address")
                        && !activeOrder.getState().equals("crew_at_place") && !activeOrder.getState().equals("in_queue")) {
                    orderControlView.setControls(hasPendingStateChange(), isNewOrderSearch);
                }

                if (OrderManager.getInstance().getCurrentRoute() != null) {
                    OrderManager.getInstance().getCurrentRoute().setAvailabilityChecked(false);
                }
                // An existing order is polled. A new one (see the else branch) starts auto search
                // instead.
                startOrderPolling();
            } else {
                setCrewState(OrderSearchType.CHECKING_CREW_AVAILABILITY);
                orderControlView.setControls(hasPendingStateChange(), isNewOrderSearch);

                if (OrderManager.getInstance().getCurrentRoute() != null) {
                    OrderManager.getInstance().getCurrentRoute().setAvailabilityChecked(false);
                }
                startAutoSearchOrder();
            }
            updateControlView();
            replaceContainer(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void postCrewChoiceUpdate() {
        runOnLayoutReady(this::showCrewChoiceDialog);
    }

    /**
     * With CrewsChoice.UNKNOWN, the starting value, neither animation runs.
     */
    private void showCrewChoiceDialog() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationHelper.animateExpand(buildDragState(null), this::expandCrewSheet);
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationHelper.animateCollapse(buildDragState(null), this::collapseContainer);
        }
    }

    private void resetAndRefreshStatus() throws Exception {
        cancelSecondaryTimer();
        cancelCurrentOrder();
        restoreDefaultState();
    }

    private void onOrderActionCompleted() throws Exception {
        orderContentView.setLoading(false);
        orderContentView.setOrderUpdatedNow(false);
        subscribeToOrderState();
    }

    private void sendAutoSearchOpenEvent() {
        Analytics.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    private void showPaymentChangedSnackbar() {
        dismissDialog();
        if (isOrderEditable()) {
            // LENGTH_INDEFINITE keeps this notice up until it is acted on. The hold-success notice
            // instead uses LENGTH_LONG and goes away by itself.
            paymentChangedSnackbar = Snackbar.make(rootLayout,
                    R.string.select_crew_status_view_payment_type_changed_msg,
                    Snackbar.LENGTH_INDEFINITE);
            paymentChangedSnackbar.setAction(R.string.app_error_dialog_btn, this::showWarningSnackbar);
            final View view = paymentChangedSnackbar.getView();
            TextView textView = view.findViewById(R.id.snackbar_text);
            // Allows more lines than the Snackbar default, so longer payment messages are not cut
            // off.
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.hold_fail_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
            paymentChangedSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            // The cast requires the Snackbar's parent to lay it out with FrameLayout params. Any
            // other parent makes this throw ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Moves the Snackbar from its usual bottom position to the top of the screen.
            params.gravity = Gravity.TOP;
            view.setLayoutParams(params);
            paymentChangedSnackbar.show();
            vibrate();
        }
    }

    private void hideCrewSelection() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(SheetState.COLLAPSED);
            orderContentView.resetContent();
        }
        hasTouchOverlay = false;
        if (crewListView != null) {
            crewListView.setListEnabled(false);
        }
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
        }
        animateOrderViews();
        if (orderControlView != null) {
            orderControlView.reset();
        }
    }

    private void postShowCrewUpdate() {
        runOnLayoutReady(() -> postShowCrewStatus());
    }

    /**
     * The selection sheet is shown only when selection is allowed and an existing order is not
     * being restored. Every other case shows the status sheet.
     */
    private void showCrewSelectionOrStatus() {
        if (OrderManager.getInstance().isSelectionAllowed()
                && orderMode != SelectCrewMode.RESTORING_EXISTING_ORDER) {
            orderContentView.setAnimatingContainerState(SheetState.SELECTION);
        } else {
            orderContentView.setAnimatingContainerState(SheetState.STATUS);
        }
        updateMainLayout();
    }

    private void onFinishOrderError(Throwable ex) throws Exception {
        CrashLogger.getInstance().logError(ex);
        if (isActive()) {
            showSnackbar(rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    /**
     * Both loading flags are always cleared. Only a card error gets the snackbar, the log entry
     * and the resubscription.
     */
    private void onCancelOrderError(Throwable ex) throws Exception {
        orderContentView.setLoading(false);
        orderContentView.setOrderUpdatedNow(false);
        if (PaymentManager.getInstance().isCardError(ex)) {
            showSnackbar(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
            CrashLogger.getInstance().logError(ex);
            subscribeToOrderState();
        }
    }

    private void sendAccelerateButtonEvent() {
        Analytics.getInstance().logEvent("on_accelerate_btn_click", new Bundle());
    }

    /**
     * The failed and pending hold notices are each shown at most once per activity, tracked by
     * holdFailShown and holdConfirmShown, and never for delayed orders or pre-orders. The success
     * notice is gated by the order manager's hold-started mark and skips only delayed orders.
     * clientRegistrationChecked suppresses the failed and success notices but not the pending one.
     */
    private void checkPaymentOptions() {
        if (isOrderEditable()) {
            final OrderManager orderManager = OrderManager.getInstance();
            ActiveOrder order = orderManager.getActiveOrder();
            if (order != null && order.getState() != null) {
                PaymentOptions options = PaymentManager.getInstance().getOptions();
                if (!clientRegistrationChecked && options.isHoldFailed()) {
                    if (!holdFailShown && !order.isDelayed() && !order.isPreOrder()) {
                        holdFailShown = true;
                        showPaymentChangedSnackbar();
                    }
                } else if (options.isHoldConfirmationPending()) {
                    if (!holdConfirmShown && !order.isDelayed() && !order.isPreOrder()) {
                        holdConfirmShown = true;
                        showPaymentTypeChangedDialog();
                    }
                } else if (!clientRegistrationChecked && options.isHoldSucceeded() && !order.isDelayed() && !orderManager.isHoldStarted()) {
                    orderManager.markHoldStarted();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }

    /**
     * The callback runs at most once: the reference is cleared right after it runs. If the
     * callback has already been collected, nothing runs and the reference is kept.
     */
    private void runDeactivateCallback() {
        if (deactivateCallbackRef != null) {
            final BaseActivity.Callback callback = deactivateCallbackRef.get();
            if (callback != null) {
                callback.run();
                deactivateCallbackRef.clear();
            }
        }
    }

    /**
     * The previous layout params are saved before the container is stretched to full screen, so
     * the earlier size can be put back later. The drawer stays locked closed while the sheet is
     * maximised.
     */
    private void expandBottomSheet() {
        addViewTo(bottomContainer, chatView);
        // The crew info is filled in 300 ms after the chat view is added.
        chatView.postDelayed(this::showCrewInfoView, 300);
        bottomContainer.setClickable(false);
        bottomContainer.setFocusable(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerHandled = false;
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        bottomContainerParams = bottomContainer.getLayoutParams();
        bottomContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void postShowCrewStatus() {
        animationHelper.animateToPoint(buildDragState(null), this::showCrewSelectionOrStatus);
    }

    private void refreshOrderContent() {
        orderContentView.refreshLayout();
    }

    private void handleIntentData(Intent intent) {
        // A null intent, or an intent without data, loads nothing.
        if (intent == null) {
            return;
        }
        final Uri data = intent.getData();
        if (data == null) {
            return;
        }
        // load in the background, deliver on the main thread
        Disposable disposable = OrderManager.getInstance().loadOrderByUri(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setOrderContentText, CrashLogger.getInstance()::logError);
        // Kept with the activity's other subscriptions so it can be disposed with them.
        disposables.add(disposable);
    }

    private void sendCallEvent() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    private void showHoldSuccessSnackbar() {
        dismissDialog();
        if (isOrderEditable()) {
            holdSuccessSnackbar = Snackbar.make(rootLayout,
                    R.string.success_hold_dialog_msg,
                    Snackbar.LENGTH_LONG);
            holdSuccessSnackbar.setAction(R.string.app_error_dialog_btn, this::showInfoSnackbar);
            final View view = holdSuccessSnackbar.getView();
            TextView textView = view.findViewById(R.id.snackbar_text);
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.hold_success_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
            holdSuccessSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.TOP;
            view.setLayoutParams(params);
            holdSuccessSnackbar.show();
        }
    }

    private void initServicesOnCreate() {
        if (Prefs.getInstance().isEnabled()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        // getSystemService can return null, which vibrate() checks for before using it.
        vibrator = (Vibrator) SelectCrewActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
        OrderManager.getInstance().initOrder();
        ServiceHub.getInstance().init();
    }

    private boolean isInfoViewShown() {
        return autoSearchView != null && autoSearchView.isExpanded();
    }

    private void showCrewInfoView() {
        // Not when the chat was closed in the 300 ms before (expandBottomSheet posts this).
        if (chatView != null && chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(MapOrderPanel.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
            chatView.refreshLayout();
        }
    }

    /**
     * The flag is set on both the activity and the content view before the callback runs, so the
     * callback already sees the click as done.
     */
    private void onDoneClick(final Runnable callback, final View view) {
        doneButtonClicked = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        callback.run();
    }

    private void hideMapView() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void notifyCrewAssigned() {
        Analytics.getInstance().sendEvent("on_status_crew_assigned", new Bundle());
    }

    /**
     * A positive penalty opens the penalty dialog. Zero or a negative value skips it, going to
     * payment when that is required and to a plain cancel confirmation otherwise.
     */
    private void handleCancelPenalty(double penalty) {
        if (penalty > 0.0) {
            showPenaltyDialog(getCancelReason());
        } else if (PenaltyProvider.getInstance().isPaymentRequired()) {
            payPenalty(getCancelReason());
        } else {
            showCancelConfirmDialog(getCancelReason());
        }
    }

    private void notifyStartCallback() {
        // Reads the static reference into a local so the null check and get() use the same object.
        // The callback fires at most once, because the reference is cleared right after it runs.
        WeakReference<BaseActivity.Callback> callbackRef = finishCallbackRef;
        if (callbackRef != null) {
            BaseActivity.Callback callback = callbackRef.get();
            if (callback != null) {
                callback.onComplete();
                finishCallbackRef.clear();
            }
        }
    }

    private boolean isNewOrderWithoutCrew() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // Before any crew state is known, the order's own state string must be "new". After that,
        // NEW plus any non-null order state is enough.
        if (currentCrewState == null) {
            return order != null && order.getCrew() == null && order.getState() != null
                    && order.getState().equals("new");
        }
        return currentCrewState.equals(OrderSearchType.NEW) && order != null && order.getCrew() == null
                && order.getState() != null;
    }

    private void setOrderStatusText(String text) throws Exception {
        if (orderContentView != null) {
            orderContentView.setStatusText(text);
        }
    }

    private void hideAccelerationPanel() {
        hideOrderContent(interceptLayout, orderContentView);
        restoreMapInteraction();
        autoSearchView.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
        onPanelsHidden();
        hasTouchOverlay = false;
    }

    private void notifyCrewAtPlace() {
        Analytics.getInstance().sendEvent("on_status_crew_at_place", new Bundle());
    }

    private void showOrderCostChangedDialog() {
        DialogFragment dialog = new OrderCostChangedDialog(getCostDifference(), new OrderCostChangedDialog.Listener() {
            @Override
            public void onAccept() {
                // Both answers cancel and drop the timer, so it cannot fire after the user has
                // decided.
                if (SelectCrewActivity.this.costChangeTimer != null) {
                    SelectCrewActivity.this.costChangeTimer.cancel();
                    SelectCrewActivity.this.costChangeTimer = null;
                }
                // The cost the user just saw becomes the confirmed cost, which later cost checks
                // compare against.
                SelectCrewActivity.this.confirmedCost = SelectCrewActivity.this.getCurrentCost();
                OrderManager.getInstance().setNewCostAccepted(true);
                SelectCrewActivity.this.onOrderCostAccepted();
            }

            @Override
            public void onDecline() {
                if (SelectCrewActivity.this.costChangeTimer != null) {
                    SelectCrewActivity.this.costChangeTimer.cancel();
                    SelectCrewActivity.this.costChangeTimer = null;
                }
                SelectCrewActivity.this.onOrderCostDeclined();
            }
        });
        // Not cancelable, so the dialog can only be closed through accept or decline.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        trackDialog(dialog, this::onOrderCostDeclined);
    }

    private void expandAccelerationPanel(OrderView orderView, AnimationCallbacks.Callback callback) {
        autoSearchView.setDisplayState(MapOrderPanel.DisplayState.VISIBLE);
        prepareForAnimation();
        // The collapse of any open content and the accelerate expansion go to the animation queue
        // together with the caller's callback.
        Queue<AnimationStep> collapseQueue = animatorController.buildCollapseQueue(orderView, true, null);
        Queue<AnimationStep> expandQueue = animatorController.buildQueue(orderView,
                ComplexAnimatorController.Animation.ACCELERATE_EXPAND, this::onAccelerationExpandStarted,
                this::onAccelerationExpanded);
        animationQueue.enqueue(expandQueue, collapseQueue, callback);
    }

    /**
     * The limit is the item height when a crew is selected, and the info text height otherwise.
     * Collapsing needs a downward drag, a layout taller than that limit, and either the top
     * position or downward movement not yet allowed.
     */
    private boolean isCollapsibleDown(boolean isTop) {
        int visibleHeight = (OrderManager.getInstance().getSelectedCrew() != null)
                ? orderContentView.getItemHeight()
                : orderContentView.getInfoTextHeight();

        ViewGroup.LayoutParams params = interceptLayout.getLayoutParams();
        return (isTop || !downAllowed)
                && dragDirection == ViewStateHelper.Direction.DOWN
                && params.height > visibleHeight;
    }

    private void resetPin() {
        pinView.reset();
    }

    private void hideAndRunCallback(BaseActivity.Callback callback) {
        hideOrderContent(interceptLayout, orderContentView);
        autoSearchView.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
        onPanelsHidden();

        // The no-argument Handler posts to the calling thread's looper. The callback runs 1000 ms
        // after the panels start hiding.
        Handler handler = new Handler();
        handler.postDelayed(() -> invokeCallback(callback), 1000L);
    }

    private void expandChat(OrderView orderView, AnimationCallbacks.Callback callback) {
        // A maximized sheet is left alone, so repeated requests do not enqueue the chat expansion
        // again.
        if (orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            Queue<AnimationStep> collapseQueue;
            // A collapse is built only when the content is neither half nor fully expanded.
            // Otherwise an empty queue is paired with the expansion.
            if (!orderContentView.isHalfExpanded() && !orderContentView.isExpanded()) {
                prepareForAnimation();
                collapseQueue = animatorController.buildCollapseQueue(orderView, true, null);
            } else {
                collapseQueue = animatorController.emptyQueue();
            }
            Queue<AnimationStep> expandQueue = animatorController.buildQueue(orderView,
                    ComplexAnimatorController.Animation.CHAT_EXPAND, this::showChatView, this::onChatExpanded);
            animationQueue.enqueue(expandQueue, collapseQueue, callback);
        }
    }

    private void notifyCrewOnTheWay() {
        Analytics.getInstance().sendEvent("on_status_crew_on_the_way", new Bundle());
    }

    private void showOrderInQueueSnackbar() {
        // Shown at most once: skipped while the penalty is visible, after it was shown on this
        // screen, or when the order manager reports the notice as already shown.
        if (isPenaltyVisible || isQueueSnackbarShown || OrderManager.getInstance().isQueueNoticeShown()) {
            return;
        }
        errorTitleView.setText(ru.zenrenix.taxophone.R.string.dialog_alert_title);
        errorMessageView.setText(ru.zenrenix.taxophone.R.string.order_in_queue_snackbar_msg);
        actionButton.setText(ru.zenrenix.taxophone.R.string.app_error_dialog_btn);
        actionButton.setOnClickListener(this::onRefreshClick);
        actionButton.setTextColor(ContextCompat.getColor(this, ru.zenrenix.taxophone.R.color.accent));
        if (isQueueSnackbarShown) {
            return;
        }
        // The flag is set before the animations start, and the order manager is told so that the
        // notice is not repeated.
        isQueueSnackbarShown = true;
        ViewAnimations.animateVisibility(errorContainer, true, null);
        ViewAnimations.animateVisibility(errorTitleView, true, null);
        ViewAnimations.animateVisibility(errorMessageView, true, null);
        ViewAnimations.animateVisibility(actionButton, true, null);
        OrderManager.getInstance().onSnackbarShown();
    }

    private void animateExpandBottomBlock(OrderView orderView, AnimationCallbacks.Callback callback) {
        // Runs only while the bottom block is not visible, and needs no collapse step, hence the
        // empty queue.
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            Queue<AnimationStep> stepQueue = animatorController.emptyQueue();
            Queue<AnimationStep> expandQueue = animatorController.buildQueue(orderView,
                    ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, this::onBottomBlockExpandStarted,
                    this::onBottomBlockExpanded);

            animationQueue.enqueue(expandQueue, stepQueue, callback);
        }
    }

    // True when the point lies within 30 px of the recorded touch-down position
    private boolean isTouchNear(float x, float y) {
        // A coordinate of -1 marks that no touch-down is recorded, and then no point counts as
        // near. The 30 px limit is exclusive on each axis: with a touch-down at (100, 200), the
        // point (120, 229) is near but (100, 230) is not.
        if (bottomOffset != -1 && downX != -1) {
            float diffY = Math.abs(bottomOffset - y);
            float diffX = Math.abs(downX - x);
            return diffY < 30.0f && diffX < 30.0f;
        }
        return false;
    }

    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1.0F);
        }
    }

    private static void invokeCallback(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Returns false when either state is unknown. A return to NEW from awaiting arrival, restoring
     * an order or crew arrival is not counted as a change; any other difference is.
     */
    private boolean hasPendingStateChange() {
        if (previousCrewState != null && currentCrewState != null) {
            if ((previousCrewState == OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                    || previousCrewState == OrderSearchType.RESTORE_EXISTING_ORDER) &&
                    currentCrewState == OrderSearchType.NEW) {
                return false;
            }
            if (previousCrewState == OrderSearchType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS &&
                    currentCrewState == OrderSearchType.NEW) {
                return false;
            }
            return !previousCrewState.equals(currentCrewState);
        }
        return false;
    }

    private void notifyDriverCall() {
        Bundle params = new Bundle();
        String eventName = "on_driver_call";
        Analytics.getInstance().sendEvent(eventName, params);
    }

    private void showUpdateOrderError() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(ru.zenrenix.taxophone.R.string.dialog_alert_title));
        dialog.setMessage(getString(ru.zenrenix.taxophone.R.string.update_order_error_message));
        dialog.setButtonText(getString(ru.zenrenix.taxophone.R.string.app_ok));
        dialog.setOnButtonClickListener(dialog::dismiss);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void expandCancelView(OrderView orderView, AnimationCallbacks.Callback callback) {
        chatPanel.setDisplayState(MapOrderPanel.DisplayState.VISIBLE);
        // Remembered so that collapseCancelView can put the expanded content back once the cancel
        // panel closes.
        wasContentExpanded = orderContentView.getVisibility() == View.VISIBLE && orderContentView.isExpanded();
        prepareForAnimation();
        Queue<AnimationStep> collapseQueue = animatorController.buildCollapseQueue(orderView, true,
                this::onContentCollapsedForCancel);
        Queue<AnimationStep> expandQueue = animatorController.buildQueue(orderView,
                ComplexAnimatorController.Animation.CANCEL_EXPAND, this::onCancelExpandStarted,
                this::onCancelExpanded);
        animationQueue.enqueue(expandQueue, collapseQueue, callback);
    }

    private boolean hasAssignedCrew() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return order != null && order.getCrew() != null;
    }

    /**
     * Alpha is reset to 1 while hiding, so the next time the views are shown they start opaque.
     */
    private void onChatExpanded() {
        if (orderContentView != null) {
            orderContentView.setAlpha(1.0F);
            orderContentView.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setVisibility(View.GONE);
            orderControlView.setAlpha(1.0F);
        }
        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.GONE);
        }
        if (chatView != null) {
            chatView.setDisplayState(MapOrderPanel.DisplayState.VISIBLE);
        }
    }

    private void collapseCancelView(boolean closeScreen) {
        hideOrderContent(interceptLayout, orderContentView);
        // Map interaction comes back only while no crew is assigned to the order.
        if (!hasAssignedCrew()) {
            restoreMapInteraction();
        }
        if (autoSearchView != null) {
            autoSearchView.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
        }
        if (chatPanel != null) {
            chatPanel.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
        }
        onPanelsHidden();
        hasTouchOverlay = false;
        // Closing the screen takes precedence over restoring the content.
        if (closeScreen) {
            MapOrderPanel.CloseCallback closeCallback = getCloseCallback();
            if (closeCallback != null) {
                closeCallback.onClose();
            }
        } else if (wasContentExpanded) {
            // Restore the order content that was expanded before the cancel panel opened
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
                LayoutAnimations.setHeight(interceptLayout, getExpandedContentHeight());
                // Order info is shown when no edit was requested and the order is editable.
                // Otherwise the editor opens, aligned to the bottom when the animation helper is
                // on the bottom side.
                if (!OrderManager.getInstance().isEditRequested() && isOrderEditable()) {
                    orderContentView.showOrderInfo();
                } else {
                    boolean atBottom = animationHelper.getPosition() == AnimatorHelper.Position.BOTTOM;
                    if (atBottom) {
                        orderContentView.alignToBottom();
                    }
                    orderContentView.showEditor(atBottom);
                    notifyOrderEditOpen();
                }
                orderContentView.refresh();
            }
            if (blackBackground != null) {
                blackBackground.setVisibility(View.VISIBLE);
                blackBackground.setAlpha(1.0F);
            }
            // Cleared so that a later cancel close does not restore the content again.
            wasContentExpanded = false;
        } else if (orderContentView != null) {
            // The panel's EXPANDED (onBottomSheetReady) goes with it: the sheet is back at its status.
            orderContentView.setAnimatingContainerState(SheetState.STATUS);
        }
    }

    private boolean canStartOrderRequest() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // A request may start only with an active order, and only when there is no subscription or
        // the existing one's k() check is true.
        return order != null && (orderSubscription == null || orderSubscription.isDisposed());
    }

    private void notifyMovingToSourceAddress() {
        String eventName = "on_status_moving_to_source_address";
        Analytics.getInstance().sendEvent(eventName, new Bundle());
    }

    private void showPenaltyDialog(OrderSearchType state) {
        if (penaltyDialog == null) {
            penaltyDialog = new PenaltyDialog();
        }
        // The instance is reused, and the listener is attached on every call, so it takes the
        // state passed on this call.
        penaltyDialog.setListener(new PenaltyDialog.Listener() {
            @Override
            public void onConfirm() {
                if (PenaltyProvider.getInstance().isPaymentRequired()) {
                    SelectCrewActivity.this.payPenalty(state);
                } else {
                    SelectCrewActivity.this.cancelOrder(state);
                }
            }

            @Override
            public void onDismiss() {}
        });
        // The penalty amount is refreshed on every call, including when the existing dialog is
        // reused.
        penaltyDialog.setPenalty(PenaltyProvider.getInstance().getPenalty());
        // The same fragment instance must not be added twice, which would throw, so it is shown
        // only when neither showing nor added.
        if (!penaltyDialog.isShowing() && !penaltyDialog.isAdded()) {
            penaltyDialog.showDialog(getSupportFragmentManager(), null, this);
            notifyPenaltyDialogShown();
        }
    }

    private void expandOrderContent(OrderView orderView, AnimationCallbacks.Callback callback) {
        if (orderContentView != null && orderContentView.getAnimatingState() != SheetState.EXPANDED) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            prepareForAnimation();
            Queue<AnimationStep> collapseQueue = animatorController.buildCollapseQueue(orderView, true, null);
            Queue<AnimationStep> expandQueue = animatorController.buildQueue(orderView,
                    ComplexAnimatorController.Animation.EXPAND);
            animationQueue.enqueue(expandQueue, collapseQueue, callback);
        }
    }

    private boolean isOrderRefusedOrMissing() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // Operator precedence makes this "no order, or a non-null state equal to driver_refused";
        // a missing order counts as refused.
        return order == null || order.getState() != null && order.getState().equals("driver_refused");
    }

    private SingleSource toGpayTransaction(GpayPaymentData paymentData) throws Exception {
        return createGpayTransaction();
    }

    private static void doNothing() throws Exception {}

    private boolean canAcceptOffer() {
        OrderManager orderManager = OrderManager.getInstance();
        return orderManager.isOfferAvailable() && !OrderManager.getInstance().isOfferAccepted();
    }

    private void notifyOrderCancel() {
        // The event is sent and the analytics session reset only when a non-empty state text is
        // known.
        if (orderStateText != null && !orderStateText.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("order_state", orderStateText);
            Analytics.getInstance().sendEvent("on_order_cancel", bundle);
            Analytics.getInstance().resetSession();
        }
    }

    private void showPenaltySnackbar() {
        // The penalty notice applies only to editable orders, and it follows the same show-once
        // rules as the queue notice.
        if (!isOrderEditable() || isPenaltyVisible || isPenaltySnackbarShown
                || OrderManager.getInstance().isPenaltyNoticeShown()) {
            return;
        }

        errorTitleView.setText(ru.zenrenix.taxophone.R.string.dialog_alert_title);
        errorMessageView.setText(ru.zenrenix.taxophone.R.string.penalty_snackbar_msg);
        actionButton.setText(ru.zenrenix.taxophone.R.string.app_error_dialog_btn);
        actionButton.setTextColor(ContextCompat.getColor(this, ru.zenrenix.taxophone.R.color.penalty_sneck_action_color));
        actionButton.setOnClickListener(this::onViewClick);

        if (isPenaltySnackbarShown) {
            return;
        }
        isPenaltySnackbarShown = true;
        ViewAnimations.animateVisibility(errorContainer, true, null);
        ViewAnimations.animateVisibility(errorTitleView, true, null);
        ViewAnimations.animateVisibility(errorMessageView, true, null);
        ViewAnimations.animateVisibility(actionButton, true, null);
        OrderManager.getInstance().onSnackbarShown();

        // The penalty snackbar hides itself after 10 seconds
        backgroundHandler = new Handler();
        delayedErrorRunnable = this::hideStatusViews;
        backgroundHandler.postDelayed(delayedErrorRunnable, 10000L);
    }

    /**
     * The order's own crew type takes priority, looked up only for ids above 0. Any non-empty
     * requirement list means acceleration is used; otherwise the selected crew type is checked the
     * same way.
     */
    private ClientHost.AccelerationState getAccelerationState() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        CrewType orderCrewType = null;
        if (order != null) {
            int crewTypeId = order.getCrewTypeId();
            if (crewTypeId > 0) {
                orderCrewType = CrewTypesProvider.getInstance().getCrewType(crewTypeId);
            }
        }
        if (orderCrewType != null) {
            List<Requirement> requirements = RequirementsProvider.getInstance().getRequirements(orderCrewType);
            if (requirements != null && !requirements.isEmpty()) {
                return ClientHost.AccelerationState.ACCELERATION_USED;
            }
        }
        CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        List<Requirement> requirements = RequirementsProvider.getInstance().getRequirements(selectedCrewType);
        if (requirements != null && !requirements.isEmpty()) {
            return ClientHost.AccelerationState.ACCELERATION_USED;
        }
        return ClientHost.AccelerationState.ACCELERATION_NOT_USED;
    }

    private boolean isDragDirectionDetected() {
        return dragDirection != null && dragDirection != ViewStateHelper.Direction.NOT_DETECTED;
    }

    private SingleSource toPreliminaryInfo(GpayTransaction transaction) throws Exception {
        return calculatePreliminaryInfo();
    }

    /**
     * A null result shows the creation error and false does nothing. On true, the pending timer is
     * stopped before subscribing to the order state.
     */
    private void onCrewStatusChanged(Boolean result) throws Exception {
        if (result == null) {
            showCreateOrderError();
        } else if (result) {
            cancelPendingTimer();
            updateCrewListVisibility();
            subscribeToOrderState();
            showStatusForOrderState();
        }
    }

    private boolean isPaymentMethodMissing() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return order != null && order.getPaymentMethod() == null;
    }

    private void notifyOrderEditOpen() {
        Analytics.getInstance().sendEvent("on_order_edit_open", new Bundle());
    }

    private void showCancelConfirmDialog(OrderSearchType state) {
        if (cancelConfirmDialog == null) {
            cancelConfirmDialog = new CancelConfirmDialog();
            // As with the penalty dialog, the confirm action keeps the state from the call that
            // created the dialog.
            cancelConfirmDialog.setOnConfirmListener(() -> onCancelConfirmed(state));
        }
        if (!cancelConfirmDialog.isShowing() && !cancelConfirmDialog.isAdded()) {
            cancelConfirmDialog.showDialog(getSupportFragmentManager(), null, this);
        }
    }

    private int getDefaultPeekHeight() {
        // 40% of the screen height, truncated by the int cast: 2000 px gives 800, and 1999 px
        // gives 799.
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private boolean isOrderStatusNotNew() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // Evaluates as "state other than NEW, or an order that already has a crew".
        return currentCrewState != OrderSearchType.NEW || order != null && order.getCrew() != null;
    }

    private void checkCostNotChanged(OrderPreliminaryInfo info) throws Exception {
        // Any positive difference aborts the chain with CostChangedException. Zero or a negative
        // difference lets it continue.
        if (getCostDifference() > 0.0) {
            throw new OrderErrors.CostChangedException();
        }
    }

    private static void logError(Throwable error) throws Exception {
        CrashLogger.getInstance().log(error);
    }

    private boolean hasOrderOptions() {
        OrderConfig config = OrderManager.getInstance().getOrderConfig();
        return config != null && config.getOptions() != null;
    }

    private void notifyPenaltyDialogShown() {
        Analytics.getInstance().sendEvent("on_penalty_dialog_show", new Bundle());
    }

    /**
     * Resets the open flag and keeps the callback weakly, so holding it here does not keep the
     * caller alive. A later start() replaces the stored callback.
     */
    public static void start(Context context, BaseActivity.Callback callback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isCrewScreenOpen = false;
        finishCallbackRef = new WeakReference<>(callback);
        context.startActivity(intent);
    }

    private Crew getAssignedCrew() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order == null) {
            return null;
        }
        return order.getCrew();
    }

    // Search help is offered once a new order has waited longer than the configured delay without a crew
    private boolean shouldShowSearchHelp() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null && order.getCrew() != null) {
            return false;
        }
        if (order != null && order.isPreorder()) {
            return false;
        }
        if (OrderManager.getInstance().isSearchHelpDisabled()) {
            return false;
        }
        // Converts the configured minutes to milliseconds, e.g. 3 minutes gives 3 * 1000 * 60 =
        // 180000. A configured value of 0 turns search help off entirely.
        int delayMillis = OrderManager.getInstance().getSearchHelpDelayMinutes() * 1000 * 60;
        if (delayMillis == 0) {
            return false;
        }
        long orderCreationTime = OrderManager.getInstance().getOrderCreationTime();
        long currentTimeMillis = System.currentTimeMillis();
        // All conditions must hold: the state is NEW, the delay has elapsed since creation, help
        // is available, it has not yet been shown on this screen, and the screen is in the
        // foreground.
        return currentCrewState == OrderSearchType.NEW && currentTimeMillis >= orderCreationTime + delayMillis
                && OrderManager.getInstance().isSearchHelpAvailable() && !searchHelpShown && isInForeground();
    }

    private static SingleSource toOrderUpdate(OrderPreliminaryInfo info) throws Exception {
        return OrderManager.getInstance().updateOrder().subscribeOn(Schedulers.io());
    }

    private void showAccelerationPanel() {
        if (autoSearchView != null) {
            autoSearchView.setVisibility(View.VISIBLE);
            autoSearchView.setAlpha(1.0F);
        }
    }

    private void sendScreenEvent() {
        final Bundle params = new Bundle();
        final Class<?> activityClass = getClass();
        Analytics.getInstance().sendScreenView(this, ScreenNames.SELECT_CREW, activityClass, params);
    }

    /**
     * Starts the screen with isCrewScreenOpen reset to false. The callbacks are kept in static
     * weak references, so the screen does not keep them alive, and a later call replaces the
     * callbacks of an earlier one.
     */
    public static void startWithCallbacks(Context context, BaseActivity.Callback finishCallback,
                                          BaseActivity.Callback deactivateCallback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);

        isCrewScreenOpen = false;

        finishCallbackRef = new WeakReference<>(finishCallback);
        deactivateCallbackRef = new WeakReference<>(deactivateCallback);
        context.startActivity(intent);
    }

    private MapOrderPanel.ActionCallback buildCancelCallback() {
        return chatPanel.getCancelState() != null ? this::handleCancelState : null;
    }

    /**
     * Проверяет возможность изменения заказа.
     */
    private boolean canOrderBeModified() {
        boolean determined = OrderManager.getInstance().canEditOrder()
                && OrderManager.getInstance().isEditFeatureEnabled();
        return determined || isEditModeEnabled();
    }

    private SingleSource<Boolean> loadCrewAvailability(OrderForCreatingResponse response) throws Exception {
        return checkCrewAvailability().firstOrError()
                .subscribeOn(Schedulers.io());
    }

    private void hideCrewViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }

        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }

        if (orderControlView != null) {
            orderControlView.setAlpha(1.0F);
            orderContentView.setAlpha(1.0F);
        }
    }

    private void logCrewSelectOnMap() {
        Analytics.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    /**
     * Unlike startWithCallbacks, this sets isCrewScreenOpen to true and leaves the static callback
     * references as they were.
     */
    public static void startForOrder(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isCrewScreenOpen = true;
        context.startActivity(intent);
    }

    /**
     * Получение размера панели
     * */
    private int getCrewPanelHeight() {
        // Height depends on order state. With no active order, it is the selection item height
        // when a zone catalog exists, otherwise the info text height. A "new" order not being
        // created uses the info text height. Any other state uses the state item height if a taxi
        // order is selected, otherwise the selection height.
        final ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        final OrderConfig orderConfig = OrderManager.getInstance().getOrderConfig();
        if (activeOrder == null) {
            if (orderConfig != null && orderConfig.getZoneCatalog() != null) {
                return orderContentView.getItemHeightForSelection();
            } else {
                return orderContentView.getInfoTextHeight();
            }
        } else {
            final String state = activeOrder.getState();
            final boolean isOrderCreation = OrderManager.getInstance().isOrderCreating();
            if (state != null && state.equals("new") && !isOrderCreation) {
                return orderContentView.getInfoTextHeight();
            } else {
                if (OrderManager.getInstance().getSelectedTaxiOrder() != null) {
                    return orderContentView.getItemHeightForState();
                } else {
                    return orderContentView.getItemHeightForSelection();
                }
            }
        }
    }

    /** Получение состояния Заказа */
    private boolean isOrderEditable() {
        final ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        return activeOrder == null || activeOrder.isEditable();
    }

    private void resetCrewSelection(Boolean success) throws Exception {
        clearPendingTimer();
        toggleDriverMode();
        enableActionButton();  // for its next use (a declined crew's new pick, the sheet's done), as the error paths do
        errorPending = false;
    }

    private void showCrewPanel(OrderManager manager) {
        orderControlView.resetControls();
        orderContentView.getItemHeightForState();

        final ActiveOrder activeOrder = manager.getActiveOrder();

        // The new-order view is shown unless there are active orders, an active order exists and
        // its id, as a string, is registered as active. Only a restored order has its id saved.
        if (!manager.hasActiveOrders() || activeOrder == null || !manager.isActiveOrder(String.valueOf(activeOrder.getId()))) {
            showNewOrderState();
        } else {
            restoreActiveOrderState();
            saveOrderId();
        }
        isCrewPanelVisible = true;

        if (crewListView != null) {
            OrderConfig config = manager.getOrderConfig();
            if (config != null && config.getZoneCatalog() != null) {
                crewListView.refreshList();
                crewListView.setListVisible(true);
            }

        }
    }

    private void logCrewScreenOpen() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void subscribeToSelectionState() {
        // Only one selection subscription is made while cancelDisposable holds a value.
        if (cancelDisposable != null) {
            return;
        }

        Flowable<List<TaxiOrder>> orderObservable = null;
        final ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        final TaxiSession session = TaxiSession.getInstance();

        // Picks the crew stream. While crew search is active and the order is not a new one
        // awaiting a crew, it uses the active order's crews, or all crews when there is no active
        // order. Otherwise it uses default crews, but only when online. When offline with no
        // search, nothing subscribes and cancelDisposable stays null, so a later call can try
        // again.
        if (session.isCrewSearchActive() && !isNewOrderAwaitingCrew()) {
            if (activeOrder != null) {
                orderObservable = session.observeActiveOrderCrews();
            } else {
                orderObservable = session.observeCrews();
            }
        } else if (!session.isOffline()) {
            orderObservable = session.observeDefaultCrews();
        }

        if (orderObservable != null) {
            Disposable d = cancelDisposable = orderObservable
                    .retryWhen(orders -> mapSelectionEvent(orders))
                    .subscribeOn(Schedulers.io())
                    // выходим в главный поток
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> onCrewsLoaded(list),
                            error -> logErrorSilently(error));
            disposables.add(d);
        }
    }

    /** Получение форматированной минимальной стоимости заказа */
    private String formatMinimalCost(double minimalCost) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();

        // In fixed-cost mode "%s" leaves the formatted price unchanged. Otherwise the "from"
        // format wraps it.
        String fetchFormat = orderManager.isFixedCostMode()
                ? "%s"
                : this.getString(R.string.available_crew_minimal_cost_format_from);

        // Negative costs are clamped to zero, so -15.0 is shown as 0. A known final cost is
        // formatted as an amount with no template.
        return orderManager.isFinalCostKnown()
                ? PaymentManager.getInstance().formatAmount(Math.max(minimalCost, 0.0))
                : String.format(fetchFormat, paymentManager.formatPrice(Math.max(minimalCost, 0.0)));
    }

    /** Проверка возможности использования перетаскиваемой панели вверх по направлению экрана */
    private boolean isDragToTopAllowed(boolean isMoved) {
        int mapBottomPadding = computeMapBottomPadding();
        ViewGroup.LayoutParams params = interceptLayout.getLayoutParams();
        // Dragging up requires direction UP and a height below the map bottom padding. It also
        // requires either an actual move or no touch overlay.
        return (isMoved || !hasTouchOverlay) && dragDirection == ViewStateHelper.Direction.UP && params.height < mapBottomPadding;
    }

    private void onCrewLoadError(Throwable error) throws Exception {
        // All three error kinds end the same way: the button is enabled again, the error is logged
        // and errorPending is cleared.
        if (error instanceof OrderFlowException.CostChangedException) {
            showOrderCostChangedDialog();
        } else if (error instanceof OrderFlowException.CrewUnavailableException) {
            registerSheetCallbacks();
        } else {
            showCreateOrderError();
        }

        enableActionButton();

        CrashLogger.getInstance().log(error);
        errorPending = false;
    }

    /** Вызов метода показа нижней панели с заданной задержкой */
    private void scheduleCrewPanelShow() {
        OrderManager manager = OrderManager.getInstance();

        handler = new Handler();
        delayedRunnable = () -> showCrewPanel(manager);
        // The panel appears 2000 ms later, using the manager instance captured now.
        handler.postDelayed(delayedRunnable, 2000L);
    }

    /**
     * Обновляет главный лэйаут драг-контейнера.
     */
    private void updateMainLayout() {
        ConstraintLayout mainLayout = (ConstraintLayout) rootLayout;
        ConstraintSet set = new ConstraintSet();
        set.clone(mainLayout);
        set.clear(R.id.select_crew_activity_main_container, ConstraintSet.TOP);
        set.clear(R.id.draggable_container, ConstraintSet.TOP);
        set.applyTo(mainLayout);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) draggableContainer.getLayoutParams();
        layoutParams.topMargin = 0;
        draggableContainer.setLayoutParams(layoutParams);
        draggableContainer.requestLayout();
        interceptLayout.requestLayout();
        bottomContainer.requestLayout();

        // The existing order is restored only after the container margins are reset and layout is
        // requested.
        if (orderMode == SelectCrewMode.RESTORING_EXISTING_ORDER && orderContentView != null) {
            orderContentView.restoreExistingOrder();
        }
    }

    private void subscribeToOrderState() {
        // Markers are reset before the early return below. Pending crew state therefore clears the
        // map even when the existing order subscription is kept.
        if (mapView != null && isCrewStatePending) {
            mapView.resetCrewMarkers();
        }

        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        PreliminaryInfoSource preliminaryInfoSource = PreliminaryInfoSource.getInstance();

        // Steps run in this order: load the active order after the delay, handle it, load its
        // preliminary info, keep only info that passes shouldSavePreliminaryInfo, save it, then
        // report. An error at any step goes to onOrderStateError.
        Disposable d = orderSubscription = delayObservable()
                .flatMap(delay -> loadActiveOrder(orderManager, delay))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(activeOrder -> onActiveOrderLoaded(orderManager, activeOrder))
                .flatMap(activeOrder -> loadPreliminaryInfo(activeOrder))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(info -> shouldSavePreliminaryInfo(info))
                .flatMapSingle(info -> savePreliminaryInfo(preliminaryInfoSource, info))
                .subscribe(result -> onPreliminaryInfoSaved(result),
                        error -> onOrderStateError(error));
        disposables.add(d);
    }

    /**
     * Отмена текущего заказа
     */
    private void cancelCurrentOrder() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();

        if (activeOrder != null) {
            OrderManager.getInstance().cancelOrder(activeOrder.getId());
        }
    }

    private Single<GpayTransaction> loadGpayTransaction() {
        if (OrderManager.getInstance().isGpayEnabled()) {
            return PaymentManager.getInstance().getGpayTransaction();
        }

        // With Gpay disabled, GpayTransaction.EMPTY_TRAN is emitted instead of asking
        // PaymentManager.
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    //проверяем идет ли драг
    private boolean isPanelDragging() {
        // A null direction counts as not dragging. Only DOWN and UP count.
        return dragDirection != null && (dragDirection == ViewStateHelper.Direction.DOWN || dragDirection == ViewStateHelper.Direction.UP);
    }

    private void hideTouchOverlay() {
        blackBackground.setVisibility(View.GONE);
    }

    private void hideTouchOverlayIfSet() {
        if (blackBackground != null) {
            blackBackground.setVisibility(View.GONE);
        }
    }

    /**
    * метод для обработки ответов на запрос наличия экипажа/подачи заказа
    */
    private void handleCrewResponse(OrderForCreatingResponse response) {
        // The button is enabled and errorPending is cleared before branching. Every response kind,
        // including unrecognised ones, leaves them reset.
        enableActionButton();
        errorPending = false;

        // Branch order decides the outcome. A response matching several flags takes the first
        // match, with crew availability checked before confirmation, no crews or busy, payment,
        // unavailability and fraud.
        if (response.isCrewAvailable()) {
            OrderManager.getInstance().setCrewUnavailable(false);
            setCrewState(OrderSearchType.CREW_AVAILABLE);
            showStatusForOrderState();
            subscribeToPayment();  // as in onOrderCreationResponse
            disposables.add(Single.just(response).flatMap(this::onOrderCreated).subscribe(hold -> { }, CrashLogger.getInstance()::log));
        } else if (response.needsClientConfirmation()) {
            hideFooterViews();
            hideAllPanels();
            showClientInfoDialog(false, hasActiveClientInfo(), createOrderCallbacks());
        } else if (response.isNoCrews() || response.isCrewsBusy()) {
            // No crews or busy crews: the pending timer is cleared and the order is marked
            // crew-unavailable before the state switches to choosing another available crew.
            clearPendingTimer();
            OrderManager.getInstance().setCrewUnavailable(true);
            orderContentView.setOrderState(OrderDisplayState.SELECTING_AVAILABLE_CREW);
            setCrewState(OrderSearchType.CREW_UNAVAILABLE);
            showStatusForOrderState();
        } else if (response.needsPaymentConfirmation()) {
            showClientInfoDialog(true, hasActiveClientInfo(), createOrderCallbacks());
        } else if (response.isCrewUnavailable()) {
            showCrewUnavailableState();
        } else if (response.hasFraudWarning()) {
            // The response is saved before the holder is read. The retry callback then reuses this
            // same holder.
            OrderManager.getInstance().saveCreateOrderResponse(response);

            final ActiveOrderHolder orderHolder = OrderManager.getInstance().getActiveOrderHolder();
            final boolean haveCreationFrauds = orderHolder != null && orderHolder.hasCreationFrauds();

            OrderDialogHost.DialogCallback callback = new OrderDialogHost.DialogCallback() {
                @Override
                public void onError(int errorCode) {
                    SelectCrewActivity.this.handleError(errorCode);
                }

                @Override
                public void onExit() {
                    // Exit drops the selected order, turns crew types off and resets them only if
                    // they were enabled, then opens the main screen and finishes this one.
                    OrderManager.getInstance().setSelectedTaxiOrder(null);
                    runCallerCallbacks();
                    if (CrewTypeManager.getInstance().isEnabled()) {
                        CrewTypeManager.getInstance().setEnabled(false);
                        CrewTypeManager.getInstance().reset();
                    }
                    MainActivity.start(SelectCrewActivity.this);
                    finish();
                }

                @Override
                public void onRetry() {
                    // The confirmation flag is cleared before the captured holder is applied
                    // again.
                    OrderManager.getInstance().setConfirmationRequired(false);
                    applyOrderSelection(orderHolder);
                }
            };
            showOrderErrorDialog(response.getErrorMessage(), haveCreationFrauds, false, callback);
        } else {
            showCreateOrderError();
        }
    }

    private void subscribeToStateUpdates() {
        Disposable d = OrderManager.getInstance().observeStateUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ignored -> doNothing(),
                        CrashLogger.getInstance()::log
                );

        disposables.add(d);
    }

    private void subscribeToCrewList() {
        if (!UserSession.getInstance().isRoadEventsEnabled()) {
            return;
        }

        RoadEvents roadEvents = RoadEvents.getInstance();
        if (!roadEvents.isAvailable()) {
            return;
        }
        if (crewListSubscription == null) {
            Disposable d = crewListSubscription = roadEvents.loadEvents().ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(roadEvents.observeEvents())
                    .retryWhen(events -> mapRoadEvents(events))
                    .subscribeOn(Schedulers.io())
                    // выходим в главный поток
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(events -> onRoadEventsLoaded(events), CrashLogger.getInstance()::log);

            disposables.add(d);
        }
    }

    /**
     * Проверка причины отмены выбора экипажа
     */
    private OrderSearchType getCancelReason() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        TaxiOrder taxiOrder = OrderManager.getInstance().getSelectedTaxiOrder();

        boolean waitConfirm = activeOrder != null && activeOrder.getState() != null
                && activeOrder.getState().equals("waiting_confirm");

        // Priority rule: an active order with no selected taxi order counts as an auto-search
        // cancel even when its state is "waiting_confirm".
        if (activeOrder != null && taxiOrder == null) {
            return OrderSearchType.AUTO_SEARCH_CANCELED;
        } else if (waitConfirm) {
            return OrderSearchType.CHECKING_CREW_AVAILABILITY_CANCELED;
        } else {
            return OrderSearchType.ORDER_CANCELED;
        }
    }

    private void clearOrderContent() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        if (activeOrder == null && orderContentView != null) {
            orderContentView.resetContent();
        }
    }

    private static void onPaymentTransaction(PaymentTransaction transaction) throws Exception {

    }

    /**
     * Действия в конце анимации выезда панели
     * **/
    private void onSelectionAnimationEnd(AnimationSequence.Completion completion) {
        if (orderContentView != null) {
            orderContentView.onSelectionShown();
            orderContentView.setAnimatingContainerState(SheetState.SELECTION);
        }

        if (OrderManager.getInstance().isCrewSelectionMode()) {
            if (orderContentView != null) {
                orderContentView.showCrewList();
            }

            if (crewListView != null) {
                OrderConfig config = OrderManager.getInstance().getOrderConfig();
                if (config != null && config.getZoneCatalog() != null) {
                    crewListView.refreshList();
                    crewListView.setListVisible(true);
                }
            }
        } else {
            if (crewListView != null) {
                crewListView.setListVisible(false);
            }

            if (orderContentView != null) {
                orderContentView.hideCrewList();
                orderContentView.showInfoText();
            }
        }

        // The overlay flag is cleared and map interaction re-enabled before the completion runs,
        // so the completion sees the unlocked state.
        hasTouchOverlay = false;

        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
        }

        if (completion != null) {
            completion.onComplete();
        }
    }

    private void applyOrderSelection(ActiveOrderHolder orderHolder) {
        // The empty state is shown whenever the holder or its taxi order is null. Otherwise the
        // crew is marked selected and auto search starts.
        if (orderHolder != null && orderHolder.getTaxiOrder() == null || orderHolder == null || orderHolder.getTaxiOrder() == null) {
            crewListView.showEmptyState();
        } else {
            TaxiSession.getInstance().setCrewSelected(true);
            OrderManager.getInstance().setSelectedTaxiOrder(orderHolder.getTaxiOrder());
            orderContentView.onCrewApplied();
            startAutoSearchOrder();
        }
    }

    private void saveOrderId() {
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
        // Ids of zero or below are not saved.
        if (activeOrder != null && activeOrder.getId() > 0L) {
            OrderManager.getInstance().saveActiveOrderId(String.valueOf(activeOrder.getId()));
        }
    }

    private void setOverlayTouchListener() {
        blackBackground.setOnTouchListener((view, motionEvent) -> onOverlayTouch(view, motionEvent));
    }

    /**
     * Возвращает строку с информацией о заказе для члена семьи, если заказ
     * создан для члена семьи.
     */
    private String getFamilyMemberOrderInfo() {
        String info = getResources().getString(R.string.family_member_order_info_msg);

        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // The family member's name fills the string resource only when a non-empty family member
        // id exists. Otherwise the result is "".
        if (order != null && order.getFamilyMemberId() != null && !order.getFamilyMemberId().isEmpty()) {
            return String.format(info, order.getFamilyMemberName());
        }

        return "";
    }

    private boolean onOverlayTouch(View v, MotionEvent event) {
        if (event == null) {
            return false;
        }

        // While back is blocked, the overlay ignores touches.
        if (isBackBlocked) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                MapOrderPanel.DisplayState autoState = autoSearchView.getDisplayState();
                MapOrderPanel.DisplayState visibleState = MapOrderPanel.DisplayState.VISIBLE;

                // A down press closes the first open layer in this priority: auto-search panel,
                // chat panel, selection with a chosen crew, done mode, plain selection, and
                // otherwise the content collapses. The listener returns false, so the event is not
                // consumed.
                if (autoState.equals(visibleState)) {
                    hideAutoSearchPanel();
                } else if (chatPanel.getDisplayState().equals(visibleState)) {
                    showOrderControls(false);
                } else if (orderContentView.isSelectionOpen() && orderContentView.hasSelectedCrew()) {
                    animateSelection(buildDragState(null), null);
                } else if (orderContentView.isDoneMode()) {
                    doneButtonClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.closeDoneMode();
                } else if (orderContentView.isSelectionOpen()) {
                    animateStatusTransition(buildDragState(null), null);
                } else {
                    collapseOrderContent(() -> clearOrderContent());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both call performClick, as Android expects from touch listeners
                // that handle taps.
                blackBackground.performClick();
                break;
        }

        return false;
    }

    private void onCrewAvailabilityResult(Boolean result) throws Exception {
        // A null result is shown as an order creation error. errorPending is cleared on both
        // paths.
        if (result == null) {
            showCreateOrderError();
        } else {
            setCrewState(result ? OrderSearchType.CREW_AVAILABLE : OrderSearchType.CREW_UNAVAILABLE);
            showStatusForOrderState();
        }
        errorPending = false;
    }

    private void hideTouchOverlayOnce() {
        if (blackBackground != null) {
            blackBackground.setVisibility(View.GONE);
        }
    }

    private void showRoadEventDialog(RoadEventInfo roadEventInfo) {
        // An id of -1 means no road event, so no dialog is shown.
        if (roadEventInfo == null || roadEventInfo.getRoadEventId() == -1L) {
            return;
        }

        List<RoadEvent> roadEvents = RoadEvents.getInstance().getEvents();
        if (roadEvents.isEmpty()) {
            return;
        }

        for (RoadEvent roadEvent : roadEvents) {
            if (roadEvent != null && roadEvent.getId() == roadEventInfo.getRoadEventId()) {
                RoadEventDialog dialog = new RoadEventDialog();
                dialog.setRoadEvent(roadEvent);
                dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private void cancelTimeout() {
        // Removal happens only when both the handler and the runnable are set. Both are nulled, so
        // a second call does nothing.
        if (backgroundHandler != null && delayedErrorRunnable != null) {
            backgroundHandler.removeCallbacks(delayedErrorRunnable);
            backgroundHandler = null;
            delayedErrorRunnable = null;
        }
    }

    private void setDraggableTouchListener() {
        draggableContainer.setOnTouchListener((draggableView, event) -> onDraggableTouch(draggableView, event));
    }

    private Completable resolvePaymentSource() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction gpayTransaction = paymentManager.getOptions().getPendingTransaction();

        // The Gpay check runs only when Gpay is supported, an order is active, card payment is off
        // and a pending transaction exists.
        if (paymentManager.getOptions().isGpaySupported() && orderManager.getActiveOrder() != null
                && !paymentManager.isCardPaymentEnabled() && gpayTransaction != null) {
            return paymentManager.checkGpay().ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    /**
     * Действие по отслеживанию касаний драг-контейнера.
     */
    private boolean onDraggableTouch(View view, MotionEvent event) {
        // Blocked or null events are consumed here and never reach viewStateHelper.
        if (!isTouchAllowed() || event == null) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isAutoSearchEnabled = true;
                animationHelper.onDrag(buildDragState(event), this);
                break;
            case MotionEvent.ACTION_MOVE:
                // onPanelDragStarted runs once per gesture. Up and cancel reset the flag.
                if (!isDragStarted) {
                    isDragStarted = true;
                    onPanelDragStarted(orderContentView);
                }
                if (isAutoSearchEnabled) {
                    // Move events reach the animation helper only while dragging up is allowed or
                    // the panel can collapse down.
                    if (isDragToTopAllowed(true) || isCollapsibleDown(true)) {
                        animationHelper.onDrag(buildDragState(event), this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                isAutoSearchEnabled = true;
                isDragStarted = false;
                // The helper is released before the final drag state is passed on.
                animationHelper.release(interceptLayout);
                animationHelper.onDrag(buildDragState(event), this);
                break;
            case MotionEvent.ACTION_CANCEL:
                isAutoSearchEnabled = true;
                isDragStarted = false;
                animationHelper.release(interceptLayout);
                animationHelper.onDrag(buildDragState(event), this);
                break;
        }

        // Every allowed event also reaches viewStateHelper after the switch.
        viewStateHelper.onTouchEvent(event);
        return true;
    }

    private void onOrderPollingError(Throwable throwable) throws Exception {
        CrashLogger.getInstance().log(throwable);
        errorPending = false;
    }

    private void showTextInfo() {
        if (orderContentView != null) {
            // The text info view may be absent, in which case the NullPointerException is ignored.
            try {
                AnimationUtils.clearAnimation(orderContentView.getTextInfoView());
                orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                orderContentView.getTextInfoView().setAlpha(1.0F);
            } catch (NullPointerException ignored) {
                // текстовое поле может отсутствовать
            }
        }
    }

    private void removeCurrentOrder() {
        TaxiOrder taxiOrder = OrderManager.getInstance().getSelectedTaxiOrder();
        List<TaxiOrder> taxiOrders = TaxiSession.getInstance().getTaxiOrders();

        // The selected order is removed from the session list only when both exist. The selection
        // is cleared in every case.
        if (taxiOrders != null && !taxiOrders.isEmpty() && taxiOrder != null) {
            taxiOrders.remove(taxiOrder);
        }
        OrderManager.getInstance().setSelectedTaxiOrder(null);
    }

    private void setInterceptTouchListener() {
        interceptLayout.setOnTouchListener((view, event) -> onCrewTouch(view, event));
    }

    private void subscribeToPayment() {
        Disposable disposable = resolvePaymentSource()
                .subscribeOn(Schedulers.io())
                // выходим в главный поток
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onPaymentSourceResolved(),
                        CrashLogger.getInstance()::log
                );
        disposables.add(disposable);
    }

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
                    if (isChatOpened || isTouchNear(event.getRawX(), event.getRawY())) {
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

            // viewStateHelper sees every event whenever touch handling is allowed, whichever way the
            // event was routed.
            viewStateHelper.handleTouch(event);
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
    private SingleSource onPaymentInfoLoaded(PaymentInfo info) throws Exception {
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
    private void clearPendingTimer() {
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
        params.bottomView = bottomContainer;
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

    private SingleSource onGpayTransactionLoaded(GpayTransaction transaction) throws Exception {
        return loadPreliminaryInfo();
    }

    private void updateMapInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    /**
     * currentCrewState must be non-null here, since it is compared with equals.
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
        if (!currentCrewState.equals(previousCrewState)) {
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
        // Checked again because setCrewState above can change currentCrewState, which then triggers a
        // fresh status view update.
        if (!currentCrewState.equals(previousCrewState)) {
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
                animateToStatus(buildAnimationParams(null), () -> onStatusAnimationFinished());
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
        Disposable disposable = OrderManager.getInstance().checkActiveOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderCheckResult(result), error -> onOrderCheckError(error));
        disposables.add(disposable);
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

        ViewGroup bottomContainer = this.bottomContainer;
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.VISIBLE);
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

    private static SingleSource createOrderAfterInfo(OrderManager manager, OrderPreliminaryInfo info) throws Exception {
        return manager.sendOrder().subscribeOn(Schedulers.io());
    }

    private void onErrorSnackbarClick(View view) {
        errorSnackbar.dismiss();
    }

    /**
     * The pending timer is cancelled before the waiting state is shown.
     */
    private void onOrderWaiting() {
        clearPendingTimer();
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
    protected InsufficientFundsDialog.Listener createFundsDialogListener() {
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
    private SingleSource<?> onOrderCreated(OrderForCreatingResponse response) throws Exception {
        return checkPayment().firstOrError().subscribeOn(Schedulers.io());
    }

    private void onInfoSnackbarClick(View view) {
        infoSnackbar.dismiss();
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
        int offset = animationHelper.computeOffset(bottomContainer);
        if (offset > 0) {
            bottomContainer.setAlpha(1.0F);
            orderControlView.setAlpha(1.0F);
            AnimationUtils.translateBy(bottomContainer, offset);
            bottomContainer.setVisibility(View.VISIBLE);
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

        ViewGroup bottomContainer = this.bottomContainer;
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.VISIBLE);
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
                    animateToStatus(buildAnimationParams(null), () -> onStatusAnimationFinished());
                }
            }
        }
        if (!currentCrewState.equals(previousCrewState)) {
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
        if (!currentCrewState.equals(previousCrewState)) {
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
        int offset = animationHelper.computeOffset(bottomContainer);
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
        Disposable subscription = refreshSubscription;
        if (subscription != null) {
            subscription.dispose();
            refreshSubscription = null;
        }
    }

    private void hideBlackBackground() {
        View blackBackground = this.blackBackground;
        if (blackBackground != null) {
            // 8 is View.GONE.
            blackBackground.setVisibility(View.GONE);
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
        // The notifications are removed by the active order's id, so before it is cleared.
        clearOrderNotifications();
        clearCrewNotifications();
        OrderManager.getInstance().clearActiveOrder();
        runOrderAction(() -> onOrderFinishedSuccess(), error -> onOrderFinishedError(error));
    }

    private void showControlsForOrderState() {
        if (orderContentView.isExpanded() && !config.AppConfig.getInstance().isPanelPinned()) {
            orderContentView.collapse();
        }
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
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
    private Single<OrderPreliminaryInfo> getPreliminaryInfo() {
        if (needsPreliminaryCost()) {
            return OrderManager.getInstance().loadPreliminaryInfo();
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    private void onAnimationReset(AnimationListeners.OnEnd listener) {
        resetAnimationState();
        if (listener != null) {
            listener.onEnd();
        }
    }

    private static void logOrderError(Throwable error) throws Exception {
        CrashLogger.getInstance().log(error);
    }

    private void onCrewStateReceived(OrderSearchType state) {
        applyCrewState(state);
    }

    /**
     * Clears more than onOrderReset: cost, route, crew, payment, review, chat messages and the
     * active order as well.
     */
    private void cancelOrderAndClear() {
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
        runOrderAction(() -> onOrderCancelledSuccess(), error -> onOrderCancelledError(error));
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
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            notifications.OrderNotifications.getInstance().removeStatusNotification(order.getId());
            notifications.OrderNotifications.getInstance().removeChatNotification(order.getId());
            notifications.OrderNotifications.getInstance().removeCrewNotification(order.getId());
        }
    }

    private AnimationListeners.OnEnd createExpandEndListener(Runnable runnable) {
        return () -> onExpandAnimationEnd(runnable);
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
        draggableContainer.setVisibility(View.GONE);
    }

    private Publisher retryOnConnectionError(Flowable errors) throws Exception {
        // 3000L with TimeUnit.MILLISECONDS is a three-second interval. An error isConnectionError
        // accepts is retried after it; any other one ends the stream with that error.
        return errors.flatMap((Function<Throwable, Publisher>) error -> isConnectionError(error)
                ? Flowable.just(error).delay(3000L, TimeUnit.MILLISECONDS) : Flowable.error(error));
    }

    /**
     * Unlike onOrderFinished and cancelOrderAndClear, this neither stops order updates nor clears the
     * stored order data.
     */
    private void closeOrderAndPanels() {
        closeDetailPanels();
        alerts.AlertPlayer.getInstance().stop();
        clearOrderNotifications();
        clearCrewNotifications();
        runOrderAction(() -> onOrderClosedSuccess(), error -> onOrderClosedError(error));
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
        return () -> onCollapseAnimationEnd(runnable);
    }

    private void showCallRequestSent() throws Exception {
        if (isActivityVisible()) {
            showMessage(rootLayout, ru.zenrenix.taxophone.R.string.select_crew_activity_call_request_send, false);
        }
    }

    private void restoreContentBackground() {
        overlayContainer.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(ru.zenrenix.taxophone.R.drawable.crew_group_detail_info_background);
        interceptLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        // enableActionButton runs 500 ms after the background is restored, on the looper of the
        // current thread.
        new Handler().postDelayed(this::enableActionButton, 500L);
    }

    private void onOrderCreationResponse(OrderForCreatingResponse response) {
        hideOrderProgress();
        // Cleared before branching, so refreshCrewViews stops skipping its content and map
        // refreshes whatever the outcome.
        isOrderCreating = false;
        if (response.isCreated()) {
            refreshOrderInfo();
            subscribeToPayment();  // a Google Pay transaction opened before the order is bound to it
            disposables.add(Single.just(response).flatMap(this::onOrderCreated).subscribe(hold -> { }, CrashLogger.getInstance()::log));  // a card order's hold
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
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            return order.getState();
        }
        // An empty string means there is no active order; an existing order may still return a
        // null state.
        return "";
    }

    private void clearActiveOrderNotification() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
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
        CrashLogger.getInstance().log(error);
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
            controlLayout.setVisibility(View.VISIBLE);
        }
        FrameLayout contentLayout = this.orderContentView;
        if (contentLayout != null) {
            contentLayout.setVisibility(View.VISIBLE);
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
        CrashLogger.getInstance().log(error);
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
            if (chatState != visible && !orderContentView.isAnimating() && !orderContentView.isDragging() && chatPanel.getDisplayState() != visible) {
                collapseToStatus(buildOrderView(null), () -> onStatusAnimationEnd());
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
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order != null) {
            notifications.OrderNotifications.getInstance().removeArrivalNotification(order.getId());
            notifications.OrderNotifications.getInstance().removeCostNotification(order.getId());
        }
    }

    /**
     * When no notification check is needed, the result is TRUE without asking.
     */
    private Single<Boolean> checkNotificationPermission() {
        if (OrderManager.getInstance().isNotificationCheckNeeded()) {
            return notifications.OrderNotifications.getInstance().requestPermission();
        }
        return Single.just(Boolean.TRUE);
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
     * Rule: a message that reads as an int is a server error code. Code 104 returns false and any
     * other code returns true; any other message (null, empty or plain text such as a network
     * failure's) retries only when the error is not a connection error.
     */
    private boolean shouldRetry(Throwable error) throws Exception {
        String message = error.getMessage();
        boolean retry = false;
        // A numeric message is a server error code; code 104 stops the retries
        if (message != null && message.matches("-?\\d+")) {
            return Integer.parseInt(error.getMessage()) != 104 ? true : retry;
        }
        return !isConnectionError(error);
    }

    private void announceCrewAssigned() {
        // When restoring an existing order, the assigned animation and the 2-second delayed step
        // are skipped and the state jumps straight to awaiting arrival.
        if (orderMode != modes.SelectCrewMode.RESTORING_EXISTING_ORDER) {
            OrderControlView orderControlView = this.orderControlView;
            if (orderControlView != null) {
                orderControlView.showCrewAssigned();
            }
            alerts.AlertPlayer.getInstance().stop();
            // Held in disposables, so a screen left within the 2 s drops it at destroy.
            disposables.add(Completable.timer(2000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> onCrewAssignedDelayed()));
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
        InfoDialog infoDialog = this.infoDialog;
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
            panel.setVisibility(View.VISIBLE);
            this.autoSearchView.setAlpha(1.0F);
        }
    }

    private static void notifyError(OrderControlView.ErrorCallback callback, Throwable error) throws Exception {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private Publisher pollOrderState(OrderManager orderManager, Long tick) throws Exception {
        // Each error from observeOrder is passed to shouldRetry.
        return orderManager.observeOrder().retry(error -> shouldRetry(error)).subscribeOn(Schedulers.io());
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
        Queue<animation.AnimationStep> showQueue = animatorController.buildShowQueue(orderView, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
                () -> onAccelerateStart(), () -> onAccelerateEnd());
        animationQueue.run(showQueue, hideQueue, listener);
    }

    private void dismissSnackbars() {
        dismissInfoDialog();
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        Snackbar snackbar = errorSnackbar;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        Snackbar infoBar = infoSnackbar;
        if (infoBar != null) {
            infoBar.dismiss();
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

    private void hideOrderViewsAndContainer() {
        FrameLayout contentLayout = this.orderContentView;
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
            this.orderContentView.setAlpha(1.0F);
        }
        ViewGroup container = draggableContainer;
        if (container != null) {
            container.setVisibility(View.GONE);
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
    private void onOrderChanged(OrderManager orderManager, ActiveOrder order) throws Exception {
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
        ActiveOrder activeOrder = orderManager.getActiveOrder();
        if (activeOrder != null) {
            onOrderStateChanged(activeOrder);
        }
        // The chat shows the polled order (each poll stores a new one).
        if (chatView != null) {
            chatView.setCreatedOrder(orderManager.getCreatedOrder());
        }
        // The cancel fee the polled order carries is told once.
        if (PenaltyProvider.getInstance().getPenalty() > 0) {
            showPenaltySnackbar();
        }
        // The panel of the driver's location gets the crew's.
        if (crewInfoView != null) {
            crewInfoView.setCrewLocation(orderManager.getCrewLocation());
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
            MapOrderPanel.DisplayState displayState = chatPanel.getDisplayState();
            MapOrderPanel.DisplayState visible = MapOrderPanel.DisplayState.VISIBLE;
            if (displayState != visible && chatView.getDisplayState() != visible && !orderContentView.isAnimating()
                    && !orderContentView.isBeingDragged()) {
                animateStatusTransition(getAnimationAnchor(null), () -> onStatusShown());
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
        return () -> onCrewUnavailableShown();
    }

    /**
     * In auto-search mode the background queue is empty, so only the foreground collapse steps
     * run.
     */
    private void runAcceleratedCollapse(OrderView anchor, AnimationRunner.Callback callback) {
        Queue backgroundQueue;
        if (isAutoSearchActive) {
            backgroundQueue = animatorController.createEmptyQueue();
        } else {
            backgroundQueue = animatorController.createBackgroundQueue(anchor, false, () -> onCollapseBackgroundAnimated());
        }
        Queue<AnimationStep> foregroundQueue = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE, () -> onAcceleratedCollapseStarted(), () -> onAcceleratedCollapseFinished());
        // The foreground queue is passed first, then the background queue, then the completion
        // callback.
        animationQueue.start(foregroundQueue, backgroundQueue, callback);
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
        ViewGroup container = bottomContainer;
        if (container != null) {
            container.removeAllViews();
            bottomContainer.setVisibility(View.VISIBLE);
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
    private Publisher fetchWithTimeout(Flowable source) throws Exception {
        return source.filter(error -> resumeOnError(error)).delay(3000L, TimeUnit.MILLISECONDS);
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
        OrderContentView contentView = this.orderContentView;
        if (contentView != null && contentView.getAnimatingState() != SheetState.SELECTION) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue backgroundQueue = animatorController.createBackgroundQueue(anchor, false, () -> onSelectionBackgroundAnimated());
            Queue foregroundQueue = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.SELECT);
            animationQueue.start(foregroundQueue, backgroundQueue, () -> onSelectionAnimated(callback));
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
     * Nothing happens while bottomContainer is GONE, and then the callback is not invoked either.
     */
    private void animateCollapseBottomBlock(OrderView anchor, AnimationRunner.Callback callback) {
        if (bottomContainer.getVisibility() != View.GONE) {
            Queue<AnimationStep> backgroundQueue = animatorController.createEmptyQueue();
            Queue<AnimationStep> foregroundQueue = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueue.start(foregroundQueue, backgroundQueue, callback);
        }
    }

    /**
     * Runs only while the banner is shown, and also restores the crew views.
     */
    private void hideStatusViews() {
        if (errorContainer.getVisibility() == View.VISIBLE) {
            AnimationHelper.fadeVisibility(errorContainer, false, null);
            AnimationHelper.fadeVisibility(errorTitleView, false, null);
            AnimationHelper.fadeVisibility(errorMessageView, false, null);
            AnimationHelper.fadeVisibility(actionButton, false, null);
            restoreCrewViews();
        }
    }

    private void attachOrderViews() {
        addViewToContainer(bottomContainer, orderControlView);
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

    private Publisher requestOrderInfo(ActiveOrder order) throws Exception {
        return buildPreliminaryInfoSource().retryWhen(source -> fetchWithTimeout(source)).subscribeOn(Schedulers.io());
    }

    private void updateControlView() {
        OrderControlView controlView = orderControlView;
        if (controlView != null) {
            controlView.showDefaultState(canCancelOrder());
        }
    }

    /**
     * The background steps run only while waitingView is not GONE. Otherwise an empty queue keeps
     * the start call uniform.
     */
    private void animateStatusTransition(OrderView anchor, AnimationRunner.Callback callback) {
        OrderContentView contentView = orderContentView;
        if (contentView != null && contentView.getAnimatingState() != SheetState.STATUS) {
            Queue backgroundQueue;
            if (waitingView.getVisibility() != View.GONE) {
                backgroundQueue = animatorController.createBackgroundQueue(anchor, false, () -> onStatusBackgroundAnimated());
            } else {
                backgroundQueue = animatorController.createEmptyQueue();
            }
            Queue foregroundQueue = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.STATUS, () -> onStatusAnimationStarted());
            animationQueue.start(foregroundQueue, backgroundQueue, () -> onStatusAnimated(callback));
        }
    }

    /**
     * The field is cleared only when k() returns false. Otherwise it keeps its reference until the
     * next call.
     */
    private void cancelPendingTimer() {
        Disposable disposable = cancelDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            cancelDisposable.dispose();
            cancelDisposable = null;
        }
    }

    /**
     * The background steps are skipped while the sheet is being dragged or is animating, so they
     * do not fight the user's gesture.
     */
    private void runAcceleratedExpand(OrderView anchor, AnimationRunner.Callback callback) {
        Queue backgroundQueue;
        if (orderContentView.isBeingDragged() || orderContentView.isAnimating()) {
            backgroundQueue = animatorController.createEmptyQueue();
        } else {
            backgroundQueue = animatorController.createBackgroundQueue(anchor, false, () -> onExpandBackgroundAnimated());
        }
        Queue<AnimationStep> foregroundQueue = animatorController.createQueue(anchor, ComplexAnimatorController.Animation.ACCELERATE_EXPAND, () -> onAcceleratedExpandStarted(), () -> onAcceleratedExpandFinished());
        animationQueue.start(foregroundQueue, backgroundQueue, callback);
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
            animateStatusTransition(getAnimationAnchor(null), () -> onStatusShown());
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
            animateSelection(getAnimationAnchor(null), () -> onQueueSelectionShown());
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
        Disposable disposable = orderSubscription;
        if (disposable != null) {
            disposable.dispose();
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
            Queue backgroundQueue = animatorController.createBackgroundQueue(getAnimationAnchor(null), false, () -> onCollapseBackgroundFinished());
            Queue foregroundQueue = animatorController.createQueue(getAnimationAnchor(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueue.start(foregroundQueue, backgroundQueue, () -> onCollapseAnimated(callback));
        }
    }

    /**
     * waitingView is shown while every other container is hidden.
     */
    private void hideAllPanels() {
        bottomContainer.setVisibility(View.GONE);
        interceptLayout.setVisibility(View.GONE);
        draggableContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
        waitingView.setVisibility(View.VISIBLE);
    }

    private void showAutoSearchView() {
        if (chatPanel != null) {
            chatPanel.setVisibility(View.VISIBLE);
            chatPanel.setAlpha(1f);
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
    private static SingleSource getOrderCostSingle(CostCalculator calculator, OrderPreliminaryInfo info) throws Exception {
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
    private Flowable<OrderPreliminaryInfo> buildPreliminaryInfoSource() {
        if (isCrewChangeNeeded) {
            isCrewChangeNeeded = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.calculatePreliminaryInfo(orderManager.getOrderRequest()).toFlowable();
        } else if (OrderManager.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(OrderManager.getInstance().getPreliminaryInfo());
        } else {
            return Flowable.just(new OrderPreliminaryInfo());
        }
    }

    /**
     * The subscription is made only when preliminary calculation is enabled. It is added to
     * disposables so it is released with the others.
     */
    private void subscribePreliminaryInfo() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isPreliminaryCalculationEnabled()) {
            Disposable disposable = orderManager.observeOrderEvents().flatMap(event -> loadPreliminaryInfo(orderManager, event)).observeOn(AndroidSchedulers.mainThread()).subscribe(info -> onPreliminaryInfoLoaded(info), CrashLogger.getInstance()::log);
            disposables.add(disposable);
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
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setAlpha(1f);
        }
    }

    private void onPreliminaryError(Throwable error) throws Exception {
        CrashLogger.getInstance().log(error);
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
                    if (chatPanel.getDisplayState() == visible || chatView.getDisplayState() == visible
                            || crewInfoView.getDisplayState() == visible || orderContentView.isAnimating()
                            || orderContentView.isBeingDragged() || orderContentView.getAnimatingState() == SheetState.STATUS
                            || orderContentView.getAnimatingState() == SheetState.MAXIMIZED) {
                        onStatusShown();
                    } else {
                        animateStatusTransition(getAnimationAnchor(null), () -> onStatusShown());
                    }
                } else {
                    onStatusShown();
                }
            } else {
                onStatusShown();
            }
        } else if (orderContentView != null && hasBottomPanel()) {
            if (orderContentView.getAnimatingState() != SheetState.COLLAPSED) {
                collapseOrderContent(() -> handleAssignedState());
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
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> onPollingTimerTick(), CrashLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * Bottom panel heights under 100 fall back to the default padding. For example, 60 becomes the
     * default, while 100 or more is used as is.
     */
    private void initMapLayer() {
        MapWrapper createdMap = new MapFactory().create(this, this);
        mapView = createdMap;
        if (createdMap != null) {
            isMapInitialized = true;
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
        switch (chatPanel.getCancelState()) {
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
    private void handleCrewError(Throwable error) throws Exception {
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            try {
                // The error message carries a numeric server code
                if (Integer.parseInt(error.getMessage()) == 104) {
                    resetSelectedPayment();
                    onPaymentMethodRejected();
                    reloadOrderScreen();
                }
            } catch (NumberFormatException formatError) {
                CrashLogger.getInstance().log(formatError);
            }
        }
        CrashLogger.getInstance().log(error);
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

    /**
     * The sum of the full heights of the three bottom containers.
     */
    private int getBottomContainersHeight() {
        return ViewSizeUtils.getFullHeight(interceptLayout)
                + ViewSizeUtils.getFullHeight(bottomContainer)
                + ViewSizeUtils.getFullHeight(draggableContainer);
    }

    /**
     * The field is nulled after use, so a second call does nothing.
     */
    private void disposeCrewListSubscription() {
        final Disposable subscription = crewListSubscription;
        if (subscription != null) {
            subscription.dispose();
            crewListSubscription = null;
        }
    }

    /**
     * Only the three known modes reach refresh(). Any other mode returns before it.
     */
    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.resetViews();
        prepareContentContainer();
        addToContainer(interceptLayout, orderContentView);

        if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
            setupMapForExistingOrder();
            orderContentView.setOrderState(OrderDisplayState.UPDATING_CREATED_ORDER_STATE);
        } else if (!orderMode.equals(SelectCrewMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (!orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
                return;
            }
            setupMapForNewOrder();
            orderContentView.setOrderState(OrderDisplayState.SELECTING_AVAILABLE_CREW);
            // When the sheet is already expanded, the dim background is made fully opaque directly
            // so it matches the sheet without animating.
            if (orderContentView.getAnimatingState().equals(SheetState.EXPANDED)) {
                blackBackground.setVisibility(View.VISIBLE);
                blackBackground.setAlpha(1.0F);
            }
            startCrewSelection();
        } else {
            setupMapForNewOrder();
            orderContentView.setOrderState(OrderDisplayState.ORDER_AUTO_SEARCH);
        }

        orderContentView.refresh();
    }

    /**
     * The listener is added before animatorController is assigned. This works because global
     * layout is dispatched on a later traversal, after this method has returned. It removes itself
     * first so attach runs only once.
     */
    private void setupAnimators() {
        // Контроллер анимаций привязывается к корню после первой раскладки.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                animatorController.attach(rootLayout);
            }
        });
        animatorController = new ComplexAnimatorController();
        animationQueue = new CrewStatusHolder();
        animationHelper = new AnimatorHelper();
    }

    private static void onPaymentSourceResolved() throws Exception { /* пустое действие */ }

    private void onRequestError(final Throwable error) {
        showCannotCancelDialog();
        CrashLogger.getInstance().logError(error);
    }

    private Publisher retryWithDelay(final Flowable errors) throws Exception {
        return errors.filter((Predicate<Throwable>) error -> handleRetryError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void closeOrderScreen() {
        releaseChat();
        stopOrderUpdates();
        hideOrderViews();
    }

    /**
     * The wait time is loaded from the server only when all four conditions hold, including a real
     * id other than -1. Otherwise no load request is made and the wait is 0, as for an order the
     * server gives no wait time.
     */
    private Flowable<Long> getWaitTimeObservable() {
        final OrderManager manager = OrderManager.getInstance();
        final long orderId = manager.getOrderId();

        if (orderId != -1L && manager.hasActiveOrder() && isCancelableOrder() && !manager.isOrderFinished()) {
            return manager.loadWaitTime(orderId).toFlowable();
        }
        return Flowable.just(0L);
    }

    /**
     * A missing order or zero unread messages hide the badge with INVISIBLE, which keeps its
     * layout space.
     */
    private void updateMsgCount(final boolean doVibration) {
        if (null == orderControlView) {
            return;
        }

        if (!OrderManager.getInstance().hasActiveOrder()) {
            orderControlView.getMsgCount().setText(null);
            orderControlView.getMsgCount().setVisibility(View.INVISIBLE);
            return;
        }

        final int count = getUnreadMessageCount(doVibration);
        if (count > 0) {
            final CharSequence currentText = orderControlView.getMsgCount().getText();
            // Vibrates only on the change from an empty badge to a count, and only while the chat
            // is not visible. Later updates with a nonzero count stay silent.
            if (currentText == null || currentText.toString().isEmpty()) {
                if (chatView != null && chatView.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE) {
                    vibrate();
                }
            }

            orderControlView.getMsgCount().setText(String.valueOf(count));
            orderControlView.getMsgCount().setVisibility(View.VISIBLE);
            return;
        }

        orderControlView.getMsgCount().setText(null);
        orderControlView.getMsgCount().setVisibility(View.INVISIBLE);
    }

    private void setupOrdersButton() {
        // Добавляем он-клик.
        final View clickable = ordersButton.findViewById(R.id.orders_clickable);
        clickable.setOnClickListener(this::onCurrentOrdersClick);

        // The counter starts at zero.
        final int size = 0;
        setCounter(size, ordersCountView);

        // Фон плашки счётчика.
        setupCountBadge();

        final TextView textView = findViewById(R.id.orders_title);
        // The title is capped at screen width / 2.75. For example, 1080 px gives 392 px after the
        // int cast truncates 392.7.
        final int maxSize = (int) (ScreenUtils.getScreenWidth() / 2.75);
        textView.setMaxWidth(maxSize);
        textView.setText(R.string.orders_button_title);
    }

    private void createChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    /**
     * The panel animates in only when its container is GONE, so repeated calls do not replay the
     * animation.
     */
    private void showOrdersPanel(@Nullable final Runnable callback) {
        footerButton.setVisibility(View.VISIBLE);

        if (bottomContainer.getVisibility() == View.GONE) {
            animateOrderViews();
            adjustTopPadding();
        }

        VisibilityAnimator.animateVisibility(pinView, true,
                this::clearAddressForUpdate);

        VisibilityAnimator.animateVisibility(currentLocationButton, true, null);

        if (mapView != null) {
            mapView.clearSelection();
        }

        // The footer click runs the callback first and then sets doneButtonClicked.
        footerButton.setOnClickListener(
                (final View fn) -> onAnimatedClick(callback, fn)
        );
    }

    private void onDistanceChanged(final Double distance) throws Exception {
        if (orderControlView != null) {
            orderControlView.hideProgress();
        }

        showArrivalDialog(distance);
    }

    /**
     * Marks crews as loaded every time. The map zooms only when the chat exists, is hidden, and a
     * crew state is pending.
     */
    private void onCrewsLoaded(final List crews) throws Exception {
        CrewsProvider.getInstance().setCrewsLoaded(true);

        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == MapOrderPanel.DisplayState.HIDDEN) {
                if (isCrewStatePending) {
                    mapView.zoomToCrews();
                    mapView.invalidateMap();
                }
            }
        }
        refreshCrewViews();
    }

    private void setupCountBadge() {
        final Resources resources = getResources();
        final int backgroundId = R.drawable.requirements_count_background;
        final Theme theme = null;

        // The resource must be a shape drawable, or this cast fails. A null result leaves the
        // badge unchanged.
        final GradientDrawable crewListDrawable = (GradientDrawable) ResourcesCompat.getDrawable(resources, backgroundId, theme);
        if (crewListDrawable != null) {
            crewListDrawable.setColor(ContextCompat.getColor(this, R.color.accent));
            ordersCountView.setBackground(crewListDrawable);
            ordersCountView.postInvalidate();
        }
    }

    /**
     * With no active order the icon is left as it is.
     */
    private void updateChatIcon(final boolean doVibration) {
        if (!OrderManager.getInstance().hasActiveOrder()) {
            return;
        }

        final int iconWithoutCounter = R.drawable.ic_chat_without_counter;
        final int iconWithCounter = R.drawable.ic_chat_with_counter;

        final Drawable chatWithoutCounter = BitmapUtils.getDrawable(iconWithoutCounter);
        final Drawable chatWithCounter = BitmapUtils.getDrawable(iconWithCounter);

        final int unreads = getUnreadMessageCount(doVibration);

        if (unreads <= 0) {
            if (orderControlView != null) {
                orderControlView.setChatIcon(chatWithoutCounter);
            }

            return;
        }

        if (orderControlView != null) {
            orderControlView.setChatIcon(chatWithCounter);
        }
    }

    private void attachCrewList() {
        crewListView.setListener(this);

        if (orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
            attachToContainer(R.id.select_crew_activity_bottom_container, crewListView);
        }
    }

    private void subscribeClientState() {
        final Disposable statusSubscription = ChatEventManager.getInstance()
                .observeChatEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onCrewsReady,
                        CrashLogger.getInstance()::logError
                );

        disposables.add(statusSubscription);
    }

    /**
     * Clears the address only while it is being edited and one is set.
     */
    private void clearAddressForUpdate() {
        if (!this.pinView.isAddressEditing()) {
            return;
        }

        if (null != this.pinView.getAddressForUpdatingOrder()) {
            this.pinView.updateAddress(null);
        }
    }

    private void onOrderFailed(final Throwable err) throws Exception {
        if (orderControlView != null) {
            orderControlView.hideProgress();
        }

        showCannotCancelDialog();
        CrashLogger.getInstance()
                .logError(err);
    }

    private void expandOrderContainer() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);

        showInContainer(interceptLayout, autoSearchView);

        onPanelExpanded();
    }

    /**
     * Clears the composed order before starting FinishOrderActivity. finish() does not destroy the
     * activity at once, so hideOrderViews after it still reaches live views.
     */
    private void finishOrder() {
        hideStatusViews();

        OrderManager.getInstance().clearCurrentOrder();
        TripTracker.getInstance().reset();
        OrderManager.getInstance().clearOrderAddresses();
        OrderManager.getInstance().clearOrderCrew();
        OrderManager.getInstance().clearOrderPayment();
        this.cancelPendingTimer();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }

        PaymentManager.getInstance().refresh();

        FinishOrderActivity.startReady(this);
        this.runCallerCallbacks();

        finish();
        hideOrderViews();
    }

    /**
     * The handle is kept both in delayedActionDisposable and in disposables.
     */
    private void scheduleFinishCheck() {
        final Disposable subscription = delayedActionDisposable = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCheckTimeout);

        disposables.add(subscription);
    }

    /**
     * crewsChoice is resolved once from settings, and both flags must be true. After that,
     * settings changes are not reread. UNAVAILABLE calls updateMainLayout on every call.
     */
    private void checkCrewsAvailability() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            final AppSettings settings = AppSettings.getInstance();
            final boolean hasAvailableCars = settings.isCrewSelectionEnabled();
            final boolean hasOnlineCars = settings.canSelectCrew();
            final boolean crewsAvailable = hasAvailableCars && hasOnlineCars;

            crewsChoice = crewsAvailable
                    ? CrewsChoice.AVAILABLE
                    : CrewsChoice.UNAVAILABLE;
        }

        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            updateMainLayout();
        }
    }

    /**
     * Only the restore and auto-search modes attach the control view. CREATING_NEW_ORDER gets the
     * crew list instead, in attachCrewList.
     */
    private void setupOrderControl() {
        orderControlView.setListener(this);

        if (orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
            attachToContainer(R.id.select_crew_activity_bottom_container, orderControlView);

            setCrewState(OrderSearchType.RESTORE_EXISTING_ORDER);
            showStatusForOrderState();

            updateChatVisibility();
        } else if (orderMode.equals(SelectCrewMode.CREATING_AUTO_SEARCH_ORDER)) {
            attachToContainer(R.id.select_crew_activity_bottom_container, orderControlView);

            setCrewState(OrderSearchType.AUTO_SEARCH);
            showStatusForOrderState();
            sendAutoSearchOpenEvent();
        }
    }

    private void setupLocationButton() {
        final View clickable = currentLocationButton.findViewById(R.id.current_location_button_clickable);
        clickable.setOnClickListener(this::onManagerClick);

        final int drawableId = R.drawable.icon_pointer_active;
        final int tintColorId = R.color.map_buttons_color;
        final Drawable locationIcon = BitmapUtils.getTintedDrawable(drawableId, tintColorId);
        final ImageView imageView = findViewById(R.id.current_location_button_image);

        imageView.setImageDrawable(locationIcon);
    }

    /**
     * The action runs before the flag is set, so the action still sees the old value.
     */
    private void onAnimatedClick(@Nullable final Runnable action, final View view) {
        if (action != null) {
            action.run();
        }

        doneButtonClicked = true;
    }

    /**
     * Never returns false. A status that differs from the current order state throws a plain
     * Exception instead.
     */
    private static boolean validateOrderResponse(final OrderForStateResponse response) throws Exception {
        if (false == OrderManager.getInstance().isCurrentOrderState(response.getOrderStatus())) {
            throw new Exception();
        }
        return true;
    }

    private void expandContentPanel() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        showInContainer(interceptLayout, autoSearchView);
        onPanelExpanded();
    }

    /**
     * The chat opens only when the screen flag or a pending message is set, an order is active,
     * the chat is not visible, and the order is cancelable. The pending message is cleared before
     * showChat so it is consumed once. In every other case a visible chat is hidden.
     */
    private void updateChatVisibility() {
        if ((isCrewScreenOpen || ChatEventManager.getInstance().hasPendingChatMessage())
                && OrderManager.getInstance().hasActiveOrder()) {
            if (chatView != null && chatView.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE
                    && isCancelableOrder()) {
                ChatEventManager.getInstance().setPendingChatMessage(null);
                showChat();
                return;
            }
        }

        if (chatView != null && chatView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            hideChat();
        }
    }

    /**
     * Guarded by clientRegistrationChecked. Both shown flags are set before the dialog is
     * displayed.
     */
    private void showClientNotRegisteredDialog() {
        if (!clientRegistrationChecked) {
            isDialogShown = true;
            searchHelpShown = true;
            OrderManager.getInstance().setClientDialogShown(true);
            final ClientHost.Params params = createClientDialogParams();
            final ClientHost dialog = new ClientHost(params);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), "CLIENT_NOT_REGISTERED_DIALOG_TAG");
        }
    }

    /**
     * Registers two one-shot layout listeners, one per container. Whichever fires last sets the
     * map padding, and only once both heights are above zero. If any of the three views is null,
     * nothing is registered, but isAutoSearchActive is still set.
     */
    private void observeContainerHeights() {
        isAutoSearchActive = true;
        if (mapView != null && orderControlView != null && orderContentView != null) {
            // Отступ карты задаётся, когда обе панели измерены.
            final ViewTreeObserver contentObserver = interceptLayout.getViewTreeObserver();
            if (contentObserver.isAlive()) {
                contentObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        interceptLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // measure(0, 0) passes UNSPECIFIED specs, so the layout reports its
                        // natural height when it has not been measured yet.
                        if (interceptLayout.getMeasuredHeight() == 0) {
                            interceptLayout.measure(0, 0);
                        }
                        bottomContainerHeight = interceptLayout.getMeasuredHeight();
                        if (bottomContainerHeight > 0 && bottomPanelHeight > 0
                                && mapView != null && isMapReady()) {
                            mapView.setBottomPadding(getMapBottomPadding());
                        }
                    }
                });
            }

            final ViewTreeObserver panelObserver = bottomContainer.getViewTreeObserver();
            if (panelObserver.isAlive()) {
                panelObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A zero height is ignored, so bottomPanelHeight keeps its previous value
                        // and the padding is not updated.
                        if (bottomContainer.getMeasuredHeight() != 0) {
                            bottomPanelHeight = bottomContainer.getMeasuredHeight();
                            if (bottomContainerHeight > 0 && bottomPanelHeight > 0
                                    && mapView != null && isMapReady()) {
                                mapView.setBottomPadding(getMapBottomPadding());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Skipped when payments are disabled or there is no active order. The subscription goes to
     * compositeDisposable, not disposables.
     */
    private void loadPaymentAuthInfo() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getSettings().isEnabled()) {
            return;
        }

        final ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }

        final Disposable subscription = paymentManager.loadPaymentInfo(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentInfoError);
        compositeDisposable.add(subscription);
    }

    private void createCrewInfoView() {
        crewInfoView = new CrewInfoPanel(this);
        crewInfoView.setListener(this);
    }

    private void onOptionClick(@Nullable final Runnable action, final View view) {
        if (action != null) {
            action.run();
        }

        doneButtonClicked = true;
    }

    private static CompletableSource getOrderForState(final OrderForStateResponse response) throws Exception {
        return OrderManager.getInstance().loadOrderState();
    }

    private void showLaunchTypeDialog() {
        final DialogResultHost dialog = new DialogResultHost();
        dialog.setListener(this);
        // Not cancelable, so the dialog closes only through its listener result.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "LAUNCH_TYPE_DIALOG_TAG");
    }

    /**
     * Maps the server state string to a crew state. The isNavigatingBack reset runs before the
     * null check, so it happens even for a null order. Unknown strings leave currentCrewState
     * unchanged but still log it, so currentCrewState must already be non-null here.
     */
    private void onOrderStateChanged(@Nullable final ActiveOrder order) {

        if (isNavigatingBack) {
            isNavigatingBack = false;
            autoSearchView.reset();
            orderControlView.restoreState();
        }

        if (null == order || null == order.getState()) {
            return;
        }

        switch (order.getState()) {
            case "new":
                setCrewState(OrderSearchType.NEW);
                errorPending = false;
                showStatusForOrderState();
                break;
            case "waiting_confirm":
                // "waiting_confirm" and "driver_refused" both fall back to NEW when the order
                // cannot be edited.
                if (isOrderEditable()) {
                    setCrewState(OrderSearchType.CREW_AVAILABLE);
                } else {
                    setCrewState(OrderSearchType.NEW);
                }
                showStatusForOrderState();
                break;
            case "waiting_hold":
                setCrewState(OrderSearchType.ORDER_STATE_WAITING_HOLD);
                showStatusForOrderState();
                break;
            case "in_queue":
                setCrewState(OrderSearchType.IN_QUEUE);
                showStatusForOrderState();
                break;
            case "crew_assigned":
                setCrewState(OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                showStatusForOrderState();
                break;
            case "moving_to_source_address":
                setCrewState(OrderSearchType.MOVING_TO_SOURCE_ADDRESS);
                showStatusForOrderState();
                break;
            case "crew_at_place":
                setCrewState(OrderSearchType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                showStatusForOrderState();
                break;
            case "client_inside":
                setCrewState(OrderSearchType.CREW_IS_ON_THE_WAY);
                showStatusForOrderState();
                break;
            case "finished":
                // Terminal states are applied only on change, so repeated "finished" polls do not
                // replay showStatusForOrderState.
                if (!currentCrewState.equals(OrderSearchType.TRIP_COMPLETED)) {
                    setCrewState(OrderSearchType.TRIP_COMPLETED);
                    showStatusForOrderState();
                }
                break;
            case "pay_type_defined":
                if (!currentCrewState.equals(OrderSearchType.PAY_TYPE_DEFINED)) {
                    setCrewState(OrderSearchType.PAY_TYPE_DEFINED);
                    showStatusForOrderState();
                }
                break;
            case "calc_completed":
                if (!currentCrewState.equals(OrderSearchType.ORDER_CALCULATION_COMPLETED)) {
                    setCrewState(OrderSearchType.ORDER_CALCULATION_COMPLETED);
                    showStatusForOrderState();
                }
                break;
            case "aborted":
                if (!currentCrewState.equals(OrderSearchType.ORDER_ABORTED)) {
                    setCrewState(OrderSearchType.ORDER_ABORTED);
                    showStatusForOrderState();
                }
                break;
            case "driver_refused":
                if (isOrderEditable()) {
                    setCrewState(OrderSearchType.CREW_UNAVAILABLE);
                } else {
                    setCrewState(OrderSearchType.NEW);
                }
                if (previousCrewState != currentCrewState) {  // told once, when the refusal comes
                    showCrewDeclinedDialog();
                }
                showStatusForOrderState();
                break;
            default: // do nothing
        }

        currentCrewState.name();
        CrashLogger.getInstance()
                .log(getClass(), currentCrewState.name());
    }

    /**
     * An expanded or selecting sheet is collapsed first, with the reset run after the collapse.
     * Otherwise the reset runs at once.
     */
    @Override
    public void onResetSearchRequested() {
        if (orderContentView.getAnimatingState() == SheetState.EXPANDED
                || orderContentView.getAnimatingState() == SheetState.SELECTION) {

            collapseOrderContent(this::resetToAutoSearch);
            return;
        }

        resetToAutoSearch();
    }

    @Override
    public void startOrderLoading() {
        // The state name is captured before subscribing, so it reflects the order as it was when
        // loading began.
        orderStateText = getOrderStateName();

        Disposable disposable = OrderManager.getInstance()
            .observeState()
            .subscribeOn(Schedulers.io())
            .andThen(Completable.defer(() -> resolvePaymentSource()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                () -> resetAndRefreshStatus(),
                throwable -> onOrderError(throwable)
            );
        disposables.add(disposable);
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

        Disposable disposable = PaymentManager.getInstance()
            .calculateOrder(false, false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                () -> onOrderActionCompleted(),
                throwable -> onCancelOrderError(throwable)
            );
        disposables.add(disposable);
    }

    @Override
    public void onGeocodeFinished() {
        // The footer is re-enabled even when the pin is hidden. Only a visible pin is animated
        // away, and stopPinAnimation runs once that animation ends.
        pinView.setGeocodeInProgress(false);

        footerButton.setEnabled(true);
        if (orderContentView.isPinMode()) {
            orderContentView.setPickedAddress(mapView.screenToMapPoint(mapView.getWidth() / 2f, mapView.getHeight() / 2f));
        }
        if (pinView.isPinVisible()) {
            pinView.animateAway(() -> stopPinAnimation());
        }
    }

    @Override
    public void onOrderControlAction(OrderControlView.Action action, OrderControlView.Callback callback) {
        Disposable disposable = OrderRepository.getInstance()
            .observeAction()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                () -> runDisplayCallback(action),
                throwable -> notifyErrorCallback(callback, throwable)
            );

        disposables.add(disposable);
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

        Disposable disposable = orderManager.confirmOrderUpdate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                check -> handleOrderCheckResult(sectionChanged, orderManager, check),
                throwable -> onOrderCheckError(throwable)
            );
        disposables.add(disposable);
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
            mapView.setMapVisible(true);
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
            attachView(bottomContainer, crewInfoView);
            bottomContainer.setBackground(null);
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
        bottomContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        blackBackground.setVisibility(View.VISIBLE);
        if (chatView != null) {
            attachView(bottomContainer, chatView);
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
        animationHelper.animateOut(buildDragState(null), createAnimateOutCallback(endCallback));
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
        bottomPanelHeight = bottomContainer.getHeight();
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
            View mainView = orderView.alphaView;
            if (mainView != null) {
                mainView.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start();
            }

            if (autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE
                || chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
                // Restores the map container height saved in onOrderMapExpanded and moves the
                // order content back into interceptLayout.
                ViewSizer.setSize(bottomContainer, bottomPanelHeight);
                bottomContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);

                attachView(interceptLayout, orderContentView);
                autoSearchView.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
                chatPanel.setDisplayState(MapOrderPanel.DisplayState.HIDDEN);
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

            if (bottomContainer.getVisibility() == View.GONE) {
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
        hidePinView();
        AnimationUtils.setContainerHeight(interceptLayout, computeMapBottomPadding());  // the sheet unfolds again
    }

    @Override
    public void onCancelOrderClicked() {
        runAcceleratedCollapse(buildDragState(null), () -> hideOverlayView());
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
        orderControlView.showCompletedState();
        final OrderManager orderManager = OrderManager.getInstance();
        // The active order, last location and config are read before the order data is cleared.
        // After clearing they are no longer available.
        final ActiveOrder activeOrder = orderManager.getActiveOrder();
        final Location location = LocationProvider.getInstance().getLastLocation();
        final OrderConfig processingConfig = orderManager.getOrderConfig();
        OrderManager.clearOrderData();
        OrderManager.clearRoute();
        RouteManager.getInstance().reset();
        runCallerCallbacks();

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
        Disposable disposable = OrderManager.getInstance()
            .observeFinish()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                () -> resetOrderControl(),
                throwable -> logErrorSafely(throwable)
            );

        disposables.add(disposable);
    }

    public void startOrderCreation() {
        // The action button is disabled before the chain starts. The chain runs card details,
        // payment method, GPay, preliminary cost check, preliminary info, creation response and
        // crew availability in that order, and any failure goes to onCrewLoadError.
        disableActionButton();
        final Disposable disposable = PaymentManager.getInstance()
            .getCardDetails(PaymentManager.getInstance().getCurrency(this))
            .flatMap(card -> resolvePaymentMethod(card))
            .flatMap(transaction -> resolveGpayPayment(transaction))
            .doOnSuccess(info -> validatePreliminaryCost(info))
            .flatMap(info -> createOrder(info))
            .delay(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSuccess(response -> handleOrderCreatingResponse(response))
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap(response -> loadCrewAvailability(response))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                success -> resetCrewSelection(success),
                throwable -> onCrewLoadError(throwable)
            );
        disposables.add(disposable);
    }

    public void startOrderPolling() {
        // Both flags are set before subscribing, so state updates arriving during polling see the
        // order as being created.
        isOrderCreating = true;
        isAutoLoadPending = false;

        Disposable disposable = OrderManager.getInstance()
            .observeStateUpdates()
            .subscribeOn(Schedulers.io())
            .delay(2000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                currentCrew -> onCrewAvailabilityResult(currentCrew),
                throwable -> onOrderPollingError(throwable)
            );
        disposables.add(disposable);
    }

    @Override
    public void onScrolledToTop(boolean show) {
        if (orderControlView != null) {
            // When scrolled to the top the divider is shown at half opacity. Otherwise it is
            // hidden and set fully transparent.
            if (show) {
                orderControlView.showDivider();
                orderControlView.topDivider.setAlpha(0.5f);
            } else {
                orderControlView.hideDivider();
                orderControlView.topDivider.setAlpha(0f);
            }
        }
    }

    public void startAutoSearchOrder() {
        isOrderCreating = true;
        disableActionButton();

        // The manager is read once and shared by the whole auto-search chain.
        final OrderManager orderManager = OrderManager.getInstance();
        final Disposable disposable = PaymentManager.getInstance()
            .getCardDetails(PaymentManager.getInstance().getCurrency(this))
            .flatMap(card -> resolveAutoSearchPaymentMethod(card))
            .flatMap(transaction -> resolveAutoSearchGpayPayment(transaction))
            .doOnSuccess(info -> validateAutoSearchPreliminaryCost(info))
            .flatMap(info -> createAutoSearchOrder(orderManager, info))
            .delay(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(response -> handleCrewResponse(response))
            .subscribeOn(Schedulers.io())
            .flatMap(response -> loadAutoSearchCrewAvailability(response))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    success -> ignoreBooleanResult(success),
                    throwable -> handleOrderError(throwable)
            );
        disposables.add(disposable);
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

    public void enableActionButton() {
        footerButton.setEnabled(true);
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

        String orderId = paymentManager.getSavedCardId(activeOrder.getId());
        // A null or empty value looked up for the active order id also ends without a request.
        if (orderId == null || TextUtils.isEmpty(orderId)) return;

        // The request is held in compositeDisposable. onPaymentTransaction handles the result and
        // onPaymentError handles failures.
        compositeDisposable.add(paymentManager.moveActiveOrderHold(orderId, selectedCardId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(SelectCrewActivity::onPaymentTransaction, this::onPaymentError));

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

            runCallerCallbacks();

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
        runCallerCallbacks();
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
        runCallerCallbacks();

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
        runCallerCallbacks();
        isCrewChosen = false;
    }

    @Override
    public void onDialogDismissed() {
        //Do nothing
    }

    public void disableActionButton() {
        footerButton.setEnabled(false);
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
            disposables.add(CostRepository.getInstance()
                    .getOrderCost(activeOrder.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDistanceChanged, this::onOrderFailed));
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
        Disposable subscription = (ClientInfoHolder.getInstance().getCrews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewListLoaded, CrashLogger.getInstance()::logError)
        );

        disposables.add(subscription);
    }

    public void finishRestoringOrder() {
        runCallerCallbacks();

        OrderUpdater.getInstance().stop();

        // The screen always finishes. Only the restoring mode also opens the main screen first.
        if (orderMode != null && !orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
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
            pinView.setVisibility(View.VISIBLE);  // it marks the place picked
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

        runCallerCallbacks();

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

        if (contentCount > 0 && !orderMode.equals(SelectCrewMode.RESTORING_EXISTING_ORDER)) {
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

        runCallerCallbacks();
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
        // The client is in the car: the trip shows as started, with no cancel.
        orderControlView.showStartedState();
        // Drops the pending request before subscribing to the crew list again.
        disposePendingRequest();
        subscribeToCrewList();
    }

    public void cancelOrderFlow() {
        cancelPendingTimer();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        runCallerCallbacks();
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
                    orderContentView.setEditable(isOrderEditable());
                    orderContentView.showEditor(showBottomHeader);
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
            } else if (chatPanel != null
                    && chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
                chatPanel.animate().alpha(1f).setDuration(150).start();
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
                orderContentView.setCostLoading(true);
            }

            Disposable disposable = orderManager.requestPreliminaryInfo(routeInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> onPreliminaryInfo(info), e -> onPreliminaryError(e));

            disposables.add(disposable);
        }
    }

    /**
     * currentCrewState must be non-null here, because equals is called on it directly.
     */
    public void showCrewUnavailableState() {
        // Only show for CREW_UNAVAILABLE type
        if (!currentCrewState.equals(OrderSearchType.CREW_UNAVAILABLE)) {
            return;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderDisplayState.SELECTING_AVAILABLE_CREW);
            orderContentView.showListMode();
            footerButton.setVisibility(View.VISIBLE);  // the order button sends the order to the crew picked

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
                        animateSelection(dragState, () -> onSelectionAnimationEnd(null));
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
        if (chatPanel == null || !OrderManager.getInstance().isOrderInProgress()) {
            return;
        }

        chatPanel.setCancelState(searchType);
        // Heights are read from the current layout before the animation starts. They are 0 if the
        // views have not been laid out yet.
        bottomPanelHeight = bottomContainer.getHeight();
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
     * The back steps are checked in order and the first match wins: blocked, no mode (no panels
     * were set up; it leaves as the screen's dialog does), auto search, chat panel, crew info,
     * chat view, done state, order creation, active order, then exit.
     */
    @Override
    public void onBackPressed() {
        OrderManager manager = OrderManager.getInstance();
        ActiveOrder activeOrder = manager.getActiveOrder();

        if (isBackBlocked) {
            return;
        }

        if (orderMode == null) {
            closeScreen();
            return;
        }

        if (autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            onBackToMap();
            return;
        }

        if (chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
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

        // With an active order, clearing it is deferred into pendingCallback and the base class
        // handles the back press.
        if (activeOrder != null) {
            pendingCallback = () -> manager.clearActiveOrder();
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
        disposables.clear();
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
        Glide.get(this).clearMemory();
        clearState();
        // super is called last, after this class's own cleanup.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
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

        if (bottomContainer != null) {
            // Puts back the saved bottomContainerParams.
            bottomContainer.setLayoutParams(bottomContainerParams);
            bottomContainer.requestLayout();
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
        // The control bar's cancel of an order under way: the cancel panel asks first (handleCancelState).
        if (callback != null && OrderManager.getInstance().isOrderInProgress()) {
            applyCancelState(getCancelReason());
            action.onSuccess();
            return;
        }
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
            Disposable disposable = OrderManager.getInstance()
                    .requestOrderState(String.valueOf(orderId))
                    .filter(response -> validateOrderResponse(response))
                    .flatMapCompletable(response -> getOrderForState(response))
                    .subscribeOn(Schedulers.io())
                    .andThen(Completable.defer(() -> resolvePaymentSource()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> onOrderFinished(action, finalOrderId), e -> onControlError(callback, e));
            disposables.add(disposable);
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
            if (delayedActionDisposable != null && !delayedActionDisposable.isDisposed()) {
                delayedActionDisposable.dispose();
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
            bottomPanelHeight = bottomContainer.getHeight();
            approximateContentHeight = interceptLayout.getHeight();

            // When isCrewScreenOpen is set, sizes update and the sheet expands at once. Otherwise
            // expansion waits for the chat-open animation.
            if (isCrewScreenOpen) {
                chatView.setDisplayState(MapOrderPanel.DisplayState.VISIBLE);  // shown at once, as onChatExpanded marks it after the animation
                updateBottomHeight();
                expandBottomSheet();
            } else {
                animateChatOpen(buildDragState(null), this::expandBottomSheet);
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
                && chatPanel.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE
                && chatView.getDisplayState() != MapOrderPanel.DisplayState.VISIBLE
                && !isCrewScreenOpen) {
            addFragment(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            runAfterLayout(this::updateBottomPadding);  // the map's padding: the sheet with the control bar, not the crew list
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

    public void runMenuAction(BaseActivity.Callback action) {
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

    // Names the pieces call for members defined above under another name.
    private OrderView buildDragState(MotionEvent event) { return buildAnimationParams(event); }
    private OrderView buildOrderView(MotionEvent event) { return buildAnimationParams(event); }
    private OrderView getAnimationAnchor(MotionEvent event) { return buildAnimationParams(event); }

    private void animateToStatus(OrderView anchor, AnimationRunner.Callback callback) {
        animateStatusTransition(anchor, callback);
    }

    private void collapseToStatus(OrderView anchor, AnimationRunner.Callback callback) {
        animateStatusTransition(anchor, callback);
    }

    private void initAnimators() { setupAnimators(); }
    private void createInfoView() { createCrewInfoView(); }
    private void updateChatBadge(boolean doVibration) { updateMsgCount(doVibration); }
    private void updateChatVisibility(boolean doVibration) { updateChatIcon(doVibration); }

    private void showPriceWithDiscount(double price, String original, String prefix) {
        showDiscountedPrice(price, original, prefix);
    }

    private void showPriceWithoutDiscount(double price, String original, String prefix) {
        showFinalPrice(price, original, prefix);
    }

    private void hideChat() { onChatClosed(); }
    private void closeChat() { onChatClosed(); }
    private void collapseChatPanel() { onChatClosed(); }
    private void cancelPendingRunnable() { clearPendingTimer(); }

    private double confirmedCost;
    private boolean controlsVisible;
    private java.util.Timer costChangeTimer;

    private void animateAcceleratedExpand(OrderView v, AnimationListeners.OnEnd end) { expandAutoSearchPanel(v, end); }
    private void animateBackToOrder(OrderView v, AnimationRunner.Callback end) { animateStatusTransition(v, end); }
    private void animateCancelExpand(OrderView v, AnimationCallbacks.Callback end) { expandCancelView(v, end); }
    private void animateChatExpand(OrderView v, AnimationRunner.Callback end) { runAcceleratedCollapse(v, end); }
    private void animateChatOpen(OrderView v, AnimationCallbacks.Callback end) { expandChat(v, end); }
    private void animateContainerExpand(OrderView v, AnimationCallbacks.Callback end) { expandAccelerationPanel(v, end); }
    private void animateExpandOrder(OrderView v, AnimationCallbacks.Callback end) { expandOrderContent(v, end); }
    private void animateOrderViews() { animateExpandBottomBlock(buildDragState(null), null); }
    private void applyCrewState(OrderSearchType state) { onSearchTypeChanged(state); }
    private Single<OrderPreliminaryInfo> calculatePreliminaryInfo() { return getPreliminaryInfo(); }
    private boolean isCancelAvailable() { return canCancelOrder(); }
    private boolean isCancelableOrder() { return canCancelOrder(); }
    private void cancelAutoSearch() { cancelOrder(OrderSearchType.AUTO_SEARCH_CANCELED); }
    private void cancelAvailabilityCheck() { cancelOrder(OrderSearchType.CHECKING_CREW_AVAILABILITY_CANCELED); }
    /** Leaving: the finish callback (start) and the deactivate one (startWithCallbacks) run, each once. */
    private void runCallerCallbacks() {
        notifyStartCallback();
        runDeactivateCallback();
    }
    private void clearOrderState() { OrderManager.clearOrderState(); }
    private void clearRoute() { OrderManager.clearRoute(); }
    private void closeInfoView() { hideAccelerationPanel(); }
    private void hideOverlayView() { hideAccelerationPanel(); }
    private void hideAutoSearchPanel() { hideAccelerationPanel(); }
    private void hideAutoSearchPanel(BaseActivity.Callback callback) { hideAndRunCallback(callback); }
    private void closeScreen() { finishRestoringOrder(); }
    private AnimationUtils.Callback createAnimationCallback(Runnable runnable) { return runnable::run; }
    private AnimationUtils.Callback createAnimateOutCallback(Runnable runnable) { return createAnimationCallback(runnable); }
    private Single<GpayTransaction> createGpayTransaction() { return loadGpayTransaction(); }
    private void dispatchTouchToChildren(MotionEvent event) { dispatchTouchToVisibleChild(event); }
    private void disposePendingRequest() { disposeCrewListSubscription(); }
    private void disposePendingTimer() { disposeRefreshSubscription(); }
    private void expandOrderPanel() { expandContentPanel(); }
    /** Auto search for the order whose crew declined: with no crew picked, it goes to the nearest free one. */
    private void finishCrewSelection() {
        OrderManager.getInstance().selectCrew(null);
        OrderManager.getInstance().setCurrentCrew(null);
        onCrewReady();
    }
    private int getBottomPadding() { return getBottomContainersHeight(); }
    private int getBottomPanelHeight() { return getBottomPadding(); }
    private int getContentHeight() { return getBottomPadding(); }
    private int getMapBottomPadding() { return getBottomPadding(); }
    private boolean hasBottomPanel() { return canShowOrderControls(); }
    private boolean isBottomPaddingNeeded() { return canShowOrderControls(); }
    private MapOrderPanel.CloseCallback getCloseCallback() { return buildCancelCallback(); }
    private double getDebtAmount() { return OrderManager.getInstance().getOrderValue("debt"); }
    private int getDefaultBottomPadding() { return getDefaultPeekHeight(); }
    private int getExpandedContentHeight() { return computeMapBottomPadding(); }
    private void handleCallRequestError(Throwable error) throws Exception { onCallRequestError(error); }
    private void handleFinishedOrder() { finishOrder(); }
    private void handleOrderCreatingResponse(OrderForCreatingResponse response) { onOrderCreationResponse(response); }
    private void handleOrderError(Throwable error) throws Exception { onCrewLoadError(error); }
    private boolean handleRetryError(Throwable error) { return isConnectionError(error); }
    private boolean hasCrewDescription() { return hasOrderOptions(); }
    private void hideOrderProgress() { hideProgress(); }
    private void ignoreBooleanResult(Boolean result) throws Exception { ignoreResult(result); }
    private boolean isDriverRefused() { return isOrderRefusedOrMissing(); }
    private boolean isEditModeEnabled() { return config.AppConfig.getInstance().isModeEnabled(); }
    private boolean isMapDetected() { return isDragDirectionDetected(); }
    private boolean isMapReady() { return mapView.isLaidOut(); }
    private boolean isNewOrder() { return isNewOrderWithoutCrew(); }
    private boolean isNewOrderAwaitingCrew() { return isNewOrderWithoutCrew(); }
    private boolean isOrderWithoutDriver() { return hasNoCrew(); }
    private boolean isPreliminaryInfoValid() { return OrderManager.getInstance().getPreliminaryInfo() != null; }
    private boolean isWaitingTooLong() { return shouldShowSearchHelp(); }
    private void declineAutoSearchOrder() { applyCrewState(OrderSearchType.CREW_UNAVAILABLE); }
    private ClientHost.Params createClientDialogParams() { return new ClientHost.Params(OrderManager.getInstance().getSearchHelpDelayMinutes()); }

    private SingleSource<Boolean> loadAutoSearchCrewAvailability(OrderForCreatingResponse response) throws Exception {
        return loadCrewAvailability(response);
    }

    /** Asks the server whether a crew is assigned to the order or a free one is near. */
    private Observable<Boolean> checkCrewAvailability() {
        return OrderManager.getInstance().observeStateUpdates().toObservable();
    }

    /** The card hold of the order just created. */
    private Observable<?> checkPayment() {
        return PaymentManager.getInstance().getHoldTransaction(OrderManager.getInstance().getActiveOrder().getUid());
    }

    /** Ticks that start each poll of the order's state (subscribeToOrderState). */
    private Flowable<Long> delayObservable() {
        return Flowable.interval(0L, 3L, TimeUnit.SECONDS);
    }

    /** Cancel offered until the trip starts or the order is over. */
    private boolean canCancelOrder() {
        return !OrderManager.getInstance().isOrderStarted() && !OrderManager.getInstance().isOrderFinished();
    }

    /** The order's cancel: a fee or a debt is dealt with first (handleCancelPenalty). */
    private void cancelOrder() {
        handleCancelPenalty(PenaltyProvider.getInstance().getPenalty());
    }

    /** Sends the cancel, then shows the state of the reason (search, availability check or order cancelled). */
    @Override
    protected void cancelOrder(OrderSearchType reason) {
        cancelCurrentOrder();
        applyCrewState(reason);
    }

    private void adjustTopPadding() {
        if (mapView != null && canShowOrderControls()) {
            mapView.setBottomPadding(getBottomPadding());
        }
    }

    private void clearChat() {
        OrderManager.getInstance().clearChatMessages();
        chatView.setMessages(OrderManager.getInstance().getChatMessages());
        updateMsgCount(false);
    }

    private void clearCrews() {
        CrewController.getInstance().reset();
        crewListView.refresh();
        clearCrewOnMap();
    }

    private void clearCrewOnMap() {
        if (mapView != null) {
            mapView.resetCrewMarkers();
        }
    }

    private void clearOrderViews() {
        orderContentView.clearContent();
        orderControlView.reset();
    }

    private void clearState() {
        compositeDisposable.clear();
    }

    /** Closes the crew info (back to the chat), the acceleration and the cancel panels. */
    private void closeDetailPanels() {
        if (crewInfoView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            hideChatView();
        }
        if (autoSearchView.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE
                || chatPanel.getDisplayState() == MapOrderPanel.DisplayState.VISIBLE) {
            collapseCancelView(false);
        }
    }

    /** The preliminary cost for the current crew type; 0 before one is calculated. */
    private double getCurrentCost() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        CrewType type = OrderManager.getInstance().getCurrentCrewType();
        return info != null && type != null && info.getResultForCrewType(type) != null ? info.getResultForCrewType(type).getCost() : 0;
    }

    /** How much the cost rose since it was confirmed; the first call confirms the current cost. */
    private double getCostDifference() {
        if (confirmedCost == 0) {
            confirmedCost = getCurrentCost();
        }
        return getCurrentCost() - confirmedCost;
    }

    private String getCrewPhone() {
        return getAssignedCrew() != null ? getAssignedCrew().getPhone() : null;
    }

    /** The offer the active order was placed with: its text is shared. */
    private TaxiOrder getOrderCostInfo() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return order != null ? order.getTaxiOrder() : null;
    }

    private long[] getOrderIds() {
        List<ActiveOrder> orders = OrderManager.getInstance().getOrders();
        long[] ids = new long[orders.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = orders.get(i).getId();
        }
        return ids;
    }

    /** The details were closed: the sheet is back at the order's status. */
    private void hideCrewDetailInfo() {
        orderContentView.setAnimatingContainerState(SheetState.STATUS);
    }

    /** Order creation or the availability check has ended. */
    private void hideProgress() {
        if (orderControlView != null) {
            orderControlView.hideProgress();
        }
    }

    /** A crew is found: the search progress of the acceleration panel stops. */
    private void hideSearchProgress() {
        if (autoSearchView != null) {
            autoSearchView.stopAnimation();
        }
    }

    /** The route is drawn while it is edited on the map. */
    private boolean isRouteShown() {
        return mapView != null && mapView.getMarkersDisplayingType() == MarkersDisplayType.ORDER_EDIT;
    }


    private SingleSource<OrderForCreatingResponse> createAutoSearchOrder(OrderManager manager, OrderPreliminaryInfo info) throws Exception { return createOrderAfterInfo(manager, info); }
    private void loadOrderInfo() { loadPaymentAuthInfo(); }
    private SingleSource<OrderPreliminaryInfo> loadPreliminaryInfo() throws Exception { return calculatePreliminaryInfo(); }
    private SingleSource<OrderForCreatingResponse> createOrder(OrderPreliminaryInfo info) throws Exception { return createOrderAfterInfo(OrderManager.getInstance(), info); }
    private void logErrorSafely(Throwable error) throws Exception { logError(error); }
    private void logErrorSilently(Throwable error) throws Exception { logError(error); }
    private Publisher mapRoadEvents(Flowable errors) throws Exception { return retryOnConnectionError(errors); }
    private Publisher mapSelectionEvent(Flowable errors) throws Exception { return retryOnConnectionError(errors); }
    private int measureContainersWidth() { return getBottomPadding(); }
    private boolean needsPreliminaryCost() { return OrderManager.getInstance().isPreliminaryCalculationEnabled(); }
    private void notifyErrorCallback(OrderControlView.Callback callback, Throwable error) throws Exception { notifyError(callback, error); }
    private void onAccelerateStart() { showAccelerationPanel(); }
    private void onAcceleratedExpandStarted() { onAccelerateStart(); }
    private void onAccelerationExpandStarted() { onAccelerateStart(); }
    private void onAccelerateEnd() { hideOrderPanels(); }
    private void onAcceleratedExpandFinished() { onAccelerateEnd(); }
    private void onAccelerationExpanded() { onAccelerateEnd(); }
    private void onAcceleratedCollapseStarted() { }
    private void onAcceleratedCollapseFinished() { hideAutoSearchView(); }
    private void onBottomBlockExpandStarted() { showBottomContainer(); }
    private void onBottomBlockExpanded() { adjustTopPadding(); }
    private void onCancelConfirmed(OrderSearchType reason) { cancelOrder(reason); }
    private void onCancelExpandStarted() { showAutoSearchView(); }
    private void onCancelExpanded() { }
    private void onClosePressed(View view) { hideStatusViews(); }
    private void onViewClick(View view) { onClosePressed(view); }
    private void onCollapseAnimationEnd(Runnable runnable) { onCollapseAnimated(runnable::run); }
    private void onCollapseBackgroundAnimated() { restoreMapInteraction(); }
    private void onCollapseBackgroundFinished() { onCollapseBackgroundAnimated(); }
    private void onContentCollapsedForCancel() { orderContentView.setAnimatingContainerState(SheetState.COLLAPSED); }
    private void onCrewAssignedFirstTime() { notifyCrewAssigned(); }
    private void onFirstStatusShown() { onCrewAssignedFirstTime(); }
    private void onCrewMovingFirstTime() { notifyMovingToSourceAddress(); }
    /** Auto search: the order is sent at once; the footer's order button is not needed. */
    private void onCrewReady() {
        footerButton.setVisibility(View.GONE);
        showAutoSearchOrderState();
        startAutoSearchOrder();
    }
    private void onCrewUnavailableShown() { orderContentView.expandSelection(); }
    private void onExpandBackgroundAnimated() { }
    private void onFundsFilled() { start(this, null); }
    private void onManagerClick(View view) { onOrdersButtonClick(view); }
    private void onOrderCancelledError(Throwable error) { onRequestError(error); }
    private void onOrderCancelledSuccess() { onOrderCancelled(); }
    private void onOrderCheckError(Throwable error) throws Exception { onOrderUpdateError(error); }
    private void onOrderCheckResult(RouteInfo.Result result) throws Exception { handleOrderCheckResult(false, OrderManager.getInstance(), result); }
    private void onOrderCheckTimeout() throws Exception { updateMapInteraction(); }
    private void onOrderClosedError(Throwable error) throws Exception { onFinishOrderError(error); }
    private void onOrderClosedSuccess() { closeOrderFlow(); }
    private void onOrderCostAccepted() { startOrderCreation(); }
    private void onOrderCostDeclined() { enableActionButton(); }
    private void onOrderCreationFailed() { showCreateOrderError(); }
    private void onOrderError(Throwable error) { onOrderLoadError(error); }
    private void onOrderFinishedError(Throwable error) throws Exception { onFinishOrderError(error); }
    private void onOrderFinishedSuccess() { finishOrder(); }
    private void onOrderUpdated() { onCrewStatusUpdated(); }
    private void onPanelDragStarted(OrderContentView view) { view.stopAnimations(); }
    private void onChatPanelOpened() { disableMapInteraction(); }
    private void onPanelExpanded() { onChatPanelOpened(); }
    private void onPaymentInfoError(Throwable error) { onPaymentError(error); }
    private void onPollingTimerTick() { subscribeToOrderState(); }
    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) throws Exception { onPreliminaryInfo(info); }
    private void onQueueSelectionShown() { updateQueueInfo(); }
    private void onRestoreOrder() { onCrewAssigned(); }
    private void onRoadEventsLoaded(List<RoadEvent> events) { mapView.setRoadEvents(events); }
    private void onSelectionBackgroundAnimated() { }
    private void onStatusAnimationFinished() { onStatusAnimationEnd(); }
    private void onStatusShown() { onStatusAnimationEnd(); }
    private void onStatusAnimationStarted() { orderContentView.showStatusState(); }
    private void onStatusBackgroundAnimated() { waitingView.setVisibility(View.GONE); }
    private void openOrderCreation() { startOrderCreation(); }
    private void prepareContentContainer() { LayoutAnimations.setHeight(interceptLayout, getDefaultPeekHeight()); }
    private void prepareEmptyState() { hideDraggableContainer(); }
    private void prepareAutoSearchPanel() { prepareForAnimation(); }

    /** The changed-order route's cost, asked of the server off the main thread. */
    private ObservableSource<OrderPreliminaryInfo> loadPreliminaryInfo(OrderManager manager, RouteInfo route) throws Exception {
        return manager.requestPreliminaryInfo(route).subscribeOn(Schedulers.io()).toObservable();
    }

    /** A crew state change: the crew may be changed unless it was already available. */
    private void onCrewStateChanged() {
        orderControlView.setCrewChangeAvailable(previousCrewState != OrderSearchType.CREW_AVAILABLE && hasPendingStateChange());
    }

    /** 2 s after the assignment was shown: the crew is on its way to the departure address. */
    private void onCrewAssignedDelayed() {
        setCrewState(OrderSearchType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        showCrewStatus();
    }

    /** The pre-order at the suggested time (the stored create response carries it) is sent. */
    private void onOrderPeriodSelected(int period) {
        OrderManager.getInstance().setPreorderConfirmed(true);
        retryOrderCreation(OrderManager.getInstance().getOrderRequest());
    }

    private void onCollapseAnimated(AnimationRunner.Callback callback) {
        orderContentView.setAnimatingContainerState(SheetState.COLLAPSED);
        if (callback != null) {
            callback.onFinished();
        }
    }

    private void onExpandAnimationEnd(Runnable runnable) {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        runnable.run();
    }

    private void onSelectionAnimated(AnimationRunner.Callback callback) {
        onSelectionAnimationEnd(callback != null ? callback::onFinished : null);
    }

    /** The fold to the status has ended: its callback runs (pauseOrderUpdates after a fold from expanded), then states show again. */
    private void onStatusAnimated(AnimationRunner.Callback callback) {
        orderContentView.setAnimatingContainerState(SheetState.STATUS);
        if (callback != null) {
            callback.onFinished();
        }
        ignoreStateUpdates = false;
    }

    /** The sheet is at the order's status: controls and map padding follow. */
    private void onStatusAnimationEnd() {
        refreshControls();
        updateBottomPadding();
    }

    /** A panel is gone: the sheet and the bottom block behind it come back. */
    private void onPanelsHidden() {
        bottomContainer.setVisibility(View.VISIBLE);
        orderContentView.setVisibility(View.VISIBLE);
    }

    /** Each tick loads the active order; before one exists nothing is asked. */
    private Publisher<ActiveOrder> loadActiveOrder(OrderManager manager, Long tick) {
        return manager.hasActiveOrder() ? manager.loadOrder(manager.getCurrentOrderId()).toFlowable() : Flowable.empty();
    }
    private Publisher<OrderPreliminaryInfo> loadPreliminaryInfo(ActiveOrder order) throws Exception { return requestOrderInfo(order); }
    private void onActiveOrderLoaded(OrderManager manager, ActiveOrder order) throws Exception { onOrderChanged(manager, order); }
    private void onPreliminaryInfoSaved(OrderPreliminaryInfo info) throws Exception { onPreliminaryInfo(info); }

    /** A failed poll is logged and the polling starts again a second later. */
    private void onOrderStateError(Throwable error) throws Exception {
        logError(error);
        startPollingTimer();
    }


    /** An error the order dialog reports by its code: the order could not be created. */
    private void handleError(int errorCode) { showCreateOrderError(); }

    /** Stops the sheet's own animation and holds touches until the panels are hidden. */
    private void prepareForAnimation() {
        orderContentView.stopAnimations();
        hasTouchOverlay = true;
    }

    /** Sheet, control bar and chat badge again. */
    private void refreshControls() {
        orderContentView.refresh();
        updateMsgCount(false);
    }

    /** The crew and order in the sheet and the chat. */
    private void refreshOrderInfo() {
        orderContentView.refresh();
        chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
    }

    /** Redraws the order's route after a failed edit. */
    private void refreshRoute() {
        orderContentView.refresh();
        mapView.setUpdatedOrderWorkCopy(orderContentView.getWorkCopy());
        mapView.refresh();
    }

    /** After an order check: back works again. */
    private void restoreState() {
        isBackBlocked = false;
        orderContentView.refresh();
    }

    /** The sheet shows the restored order; the control bar waits for its state; no order to place. */
    private void resetState() {
        orderContentView.restoreExistingOrder();
        updateControlView();
        footerButton.setVisibility(View.GONE);
    }

    private void restoreMapInteraction() {
        touchableMapLayer.setMapUserInteractionEnabled(true);
        touchableMapLayer.setLongPressable(SettingsHolder.getInstance().isLongPressable());
    }

    /** Sends the raised price of the acceleration panel. */
    private void retryOrderUpdate() {
        disposables.add(OrderManager.getInstance().accelerateOrder(autoSearchView.getLastAccelerationValue())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::sendAccelerationEvent, this::onOrderUpdateError));
    }

    /** The control bar in place of the crew list, then the state's own handler. */
    private void showOrderThen(Runnable handler) {
        onOrderStateChanged();
        handler.run();
    }

    private void showNewOrderScreen() {
        MainActivity.start(this);
        finish();
    }

    /** The crews for the route are loaded; the footer places the order with the crew picked. */
    private void startCrewSelection() {
        orderContentView.showCrewList();
        onFetchCrewsRequested();
        bindFooterAction(this::startOrderCreation);
    }

    private void setCancelButtonVisible(boolean visible) {
        if (!visible) {
            orderControlView.hideCancelButton();
        }
    }

    private void setChatPanelVisible(boolean visible) {
        if (!visible) {
            collapseCancelView(false);
        }
    }

    private SingleSource<GpayTransaction> resolveAutoSearchPaymentMethod(ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard card) throws Exception {
        return loadGpayTransaction();
    }

    private SingleSource<OrderPreliminaryInfo> resolveAutoSearchGpayPayment(GpayTransaction transaction) throws Exception {
        return onGpayTransactionLoaded(transaction);
    }

    private void validateAutoSearchPreliminaryCost(OrderPreliminaryInfo info) throws Exception { checkCostNotChanged(info); }
    private SingleSource<GpayTransaction> resolvePaymentMethod(ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard card) throws Exception {
        return resolveAutoSearchPaymentMethod(card);
    }
    private SingleSource<OrderPreliminaryInfo> resolveGpayPayment(GpayTransaction transaction) throws Exception {
        return resolveAutoSearchGpayPayment(transaction);
    }
    private void validatePreliminaryCost(OrderPreliminaryInfo info) throws Exception { validateAutoSearchPreliminaryCost(info); }

    /** The order's card hold is confirmed by the amount it holds (a wrong one fails it); the auth is asked again after. */
    @Override
    public void onAuthAmountEntered(String amount) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        disposables.add(paymentManager.getHoldTransaction(OrderManager.getInstance().getActiveOrder().getUid()).firstOrError()
                .flatMap(hold -> paymentManager.confirmCardAuth(hold.getPaymentId(), amount))
                .flatMap(TransactionApi::checkResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> loadPaymentAuthInfo(), this::onPaymentError));
    }

    @Override
    public void onCardAuthCancelled() {
    }

    @Override
    public void onDialogClosed() {
    }

    private boolean shouldSavePreliminaryInfo(OrderPreliminaryInfo info) throws Exception { return isPreliminaryReady(info); }
    private SingleSource<OrderPreliminaryInfo> savePreliminaryInfo(PreliminaryInfoSource source, OrderPreliminaryInfo info) { return source.save(info); }

    // State handlers and other names the pieces call for members above or elsewhere in the class.
    private void refreshAfterUpdate() { onCrewAssigned(); }
    /** On the change to MOVING_TO_SOURCE_ADDRESS (it closes the cancel panel, so not on every poll). */
    private void refreshCrewState() {
        if (currentCrewState != previousCrewState) {
            onCrewMovingToSource();
        }
    }
    private void updateOrderState() { onOrderWaiting(); }
    private void showWaitingHoldState() { updateControlView(); }
    private void restoreDefaultState() { onOrderCompleted(); }
    private void reinitializeScreen() { showOrderAbortedDialog(); }
    private void restoreFullScreenState() { onOrderCancelled(); }
    private void reloadOrderData() { onOrderCancelled(); }
    private void reloadOrderOnError() { onOrderCancelled(); }
    private void resumeOrderFlow() { finishAndClearOrder(); }
    private void restoreActiveOrderState() { resetState(); }
    private void showCrewStatus() { showStatusForOrderState(); }
    private void showStatusPanel() { showStatusForOrderState(); }
    private void refreshViews() { refreshControls(); }
    private void updateOrderButtons() { refreshControls(); }
    private void updateOrderInfo() { refreshOrderInfo(); }
    private void updateCrewInfo() { refreshOrderInfo(); }
    private void updateCrewView() { crewListView.refresh(); }
    private void updateStatusViews() { updateCrewView(); }
    private void refreshOrderViews() { refreshOrderContent(); }
    private void refreshMarkers() { mapView.refresh(); }
    private void updateMapMarkers() { mapView.updateMarkers(); }
    private void updateCrewMarkers() { mapView.refreshCrews(); }
    private void resetMap() { mapView.clearMarkers(); }
    private void resetMarkers() { mapView.resetCrewMarkers(); }
    private void updateBottomPadding() { adjustTopPadding(); }
    private void setupMapForNewOrder() { showDepartureAddressWithCrews(); }
    private void setupMapForExistingOrder() { showUpdatingOrderState(); }
    private void showCrewOnMap() { showUpdatingOrderState(); }
    private void resetToIdleState() { hideAccelerationPanel(); }
    private void restoreAfterOrderClose(boolean closeScreen) { collapseCancelView(closeScreen); }
    private void showOrderControls(boolean closeScreen) { collapseCancelView(closeScreen); }
    /** The chat has closed: the sheet's container, which the chat's opening hid, and the order's views come back. */
    private void restoreViewsAfterAnimation() {
        showOrderViewsWithoutChat();
        restoreOrderViews();
    }
    private void restoreCrewViews() { crewListView.refresh(); }
    private void showChat() { updateChatLayout(); }
    private void showControls() { orderControlView.showActions(); }
    private void showDefaultControls() { updateControlView(); }
    private void showActiveOrderControls() { orderControlView.showAcceptedState(canCancelOrder()); }
    private void showSearchControls() { orderControlView.updateSearchState(hasPendingStateChange(), OrderManager.getInstance().isAutoSearch()); }
    private void showSearchState() { showSearchControls(); }
    private void showNewOrderState() { showCrewSelectionOrStatus(); }
    private void showOrderDetails() { expandCrewSheet(); }
    private void showOrderPanel() { orderContentView.showStatusState(); }
    private void showOrderState() { showOrderPanel(); }
    private void showUpdateOrderErrorDialog() { showUpdateOrderError(); }
    private void showInfoSnackbar(View view) { holdSuccessSnackbar.dismiss(); }
    private void showWarningSnackbar(View view) { paymentChangedSnackbar.dismiss(); }
    private void setChangeButtonVisible(boolean visible) { orderControlView.setCrewChangeAvailable(visible); }
    private void setOrderContentText(String text) throws Exception { setOrderStatusText(text); }
    private void setStartTimeIfUnset() { rememberOrderStartTime(); }
    private void subscribeToCurrentOrder() { subscribeToOrderState(); }
    private void runOnLayoutReady(BaseActivity.Callback callback) { runAfterLayout(callback); }
    private void runDisplayCallback(OrderControlView.Action action) throws Exception { notifySuccess(action); }
    private boolean resumeOnError(Object error) { return isConnectionError((Throwable) error); }
    private void retryOrderCreation(OrderRequest request) { startOrderCreation(); }
    private void releaseChat() { chatView.release(); }
    private void reloadOrderScreen() { recreate(); }
    private void reportCrewChoice() { Tracker.getInstance().trackCrewSelected(); }
    private void resetAnimationState() { orderContentView.stopAnimations(); }
    private void stopBlinkingAnimations() { autoSearchView.stopAnimation(); }
    private void stopOrderControl() { orderControlView.updateControls(); }
    private void stopPinAnimation() { pinView.showPinState(false); }
    private void skipAcceleration() { searchHelpShown = true; }
    /** The order is placed: the footer's order button goes. */
    private void toggleDriverMode() { footerButton.setVisibility(View.GONE); }
    private void updateCrewListVisibility() { crewListView.setListVisible(!OrderManager.getInstance().hasActiveOrder()); }
    private void updateProgress(int progress) { orderContentView.setLoading(true); }
    private void updateQueueInfo() { showOrderInQueueSnackbar(); }
    private void updateSelectedCrew() { orderContentView.applySelection(); }
}
