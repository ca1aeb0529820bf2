package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import analytics.Analytics;

import com.google.android.material.snackbar.Snackbar;

import crews.CrewStatusHolder;
import crewtypes.CrewTypeHolder;
import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.DialogResultHost;
import dialogs.InfoDialog;
import dialogs.ListenerHost;
import dialogs.OrderActionHost;
import listeners.ActivityListener;
import logging.CrashLogger;
import modes.SelectCrewMode;
import orders.OrderManager;
import payment.PaymentManager;
import routes.ActiveOrder;
import routes.RouteInfo;
import services.ServiceHub;
import settings.Prefs;
import states.OrderDisplayState;
import states.OrderSearchType;
import states.SheetState;
import tracking.Tracker;

import java.lang.ref.WeakReference;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderEditInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.MapOrderPanel;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoPanel;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

public class SelectCrewActivity extends BaseOrderActivity implements
        CrewListView.Listener,
        OrderContentView.Listener,
        MapWrapper.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        MapOrderPanel.Listener,
        ChatPanel.Listener,
        ChatPanel.CloseListener,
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

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * Held weakly and statically, so a pending callback does not keep its owner alive across
     * activity instances.
     */
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;

    private final s8.a_2 disposables = new s8.a_2();

    private SelectCrewMode orderMode;

    private TextView actionButton;

    private TextView errorTitleView;

    private TextView errorMessageView;

    private View errorContainer;

    private OrderSearchType previousCrewState;

    private OrderSearchType currentCrewState;

    private MapWrapper mapView;

    private CrewListView crewListView;

    private MapViewTouchableLayer touchableMapLayer;

    private MapOrderPanel autoSearchView;

    private ChatPanel chatPanel;

    private ChatView chatView;

    private CrewInfoPanel crewInfoView;

    private OrderContentView orderContentView;

    private OrderControlView orderControlView;

    private ViewGroup mapContainer2;

    private boolean hasTouchOverlay = false;

    private AnimatorHelper animationHelper;

    private ViewGroup.LayoutParams bottomContainerParams;

    private boolean isCrewChosen;

    private boolean crewAssigned;

    private boolean isBackBlocked;

    private boolean isNavigatingBack;

    private boolean ignoreStateUpdates;

    private boolean doneButtonClicked;

    private ViewGroup rootLayout;

    /**
     * Starts as UNKNOWN until a choice is recorded.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    private Snackbar holdSuccessSnackbar;

    private Snackbar paymentChangedSnackbar;

    private InfoDialog infoDialog;

    private Vibrator vibrator;

    private boolean isCrewChangeNeeded;

    private CrewStatusHolder animationQueue;

    private boolean holdFailShown;

    private boolean holdConfirmShown;

    private boolean errorDialogShown;

    /**
     * Created on the first show of the error dialog, together with delayedErrorRunnable.
     */
    private Handler backgroundHandler;

    private Runnable delayedErrorRunnable;

    private boolean clientRegistrationChecked;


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
                }

                @Override
                public void onFailure() {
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
        if (!isOrderEditable()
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
            paymentChangedSnackbar.u0(ContextCompat.getColor(this, R.color.white));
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
    private void clearPendingCallback() {
        if (activeCallbackRef != null) {
            final BaseActivity.Callback callback = activeCallbackRef.get();
            if (callback != null) {
                callback.run();
                activeCallbackRef.clear();
            }
        }
    }

    /**
     * The previous layout params are saved before the container is stretched to full screen, so
     * the earlier size can be put back later. The drawer stays locked closed while the sheet is
     * maximised.
     */
    private void expandBottomSheet() {
        addViewTo(mapContainer2, chatView);
        // The crew info is filled in 300 ms after the chat view is added.
        chatView.postDelayed(this::showCrewInfoView, 300);
        mapContainer2.setClickable(false);
        mapContainer2.setFocusable(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerHandled = false;
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        bottomContainerParams = mapContainer2.getLayoutParams();
        mapContainer2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
        s8.b_2 disposable = OrderManager.getInstance().loadOrderByUri(data)
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .B(this::setOrderContentText, CrashLogger.getInstance()::logError);
        // Kept with the activity's other subscriptions so it can be disposed with them.
        disposables.a(disposable);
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
            holdSuccessSnackbar.u0(ContextCompat.getColor(this, R.color.white));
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
        if (chatView != null) {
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
}
