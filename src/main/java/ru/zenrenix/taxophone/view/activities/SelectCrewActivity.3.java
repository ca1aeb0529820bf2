package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import analytics.Analytics;
import animation.AnimationQueue;
import animation.AnimationStep;
import crew.Crew;
import crewtypes.CrewTypesProvider;
import dialogs.AccelerationDialog;
import dialogs.ActionListenerHost;
import dialogs.AlertDialogFragment;
import dialogs.CancelConfirmDialog;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ConfirmListenerHost;
import dialogs.DialogResultHost;
import dialogs.ListenerHost;
import dialogs.OrderCostChangedDialog;
import dialogs.PenaltyDialog;
import display.ScreenUtils;
import layouts.OrderView;
import listeners.ActivityListener;
import logging.CrashLogger;
import models.ActiveOrder;
import models.OrderConfig;
import orders.OrderManager;
import penalty.PenaltyProvider;
import requirements.RequirementsProvider;
import states.OrderSearchType;
import states.SheetState;
import tracking.ScreenNames;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayPaymentData;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.SlidingPanel;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.ViewStateHelper;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;
import ru.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoPanel;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.Listener, OrderContentView.Listener, MapWrapper.Listener,
        MapViewTouchableLayer.Listener, OrderControlView.Listener, SlidingPanel.Listener, CancelOrderView.Listener, CancelOrderView.DisplayListener,
        CardAuthDialog.Listener, DialogResultHost.Listener, ChatCallback.Listener, ConfirmListenerHost.Listener, ActionListenerHost.Listener,
        ListenerHost.Listener, ChatView.Listener, CrewInfoPanel.Listener, ActivityListener, AccelerationDialog.Listener {

    /**
     * Static fields are shared by every instance of this screen.
     */
    private static boolean isCrewScreenOpen;
    private static WeakReference<BaseActivity.Callback> activityRef;
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;
    private AnimationQueue animationQueue;
    private float downY;
    private float downX;
    private PinView pinView;
    private View contentView;
    private View errorContainer;
    private boolean isPenaltyVisible;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private TextView actionButton;
    private boolean isPenaltySnackbarShown;
    private boolean isQueueSnackbarShown;
    private s8.b_2 orderSubscription;
    private boolean searchHelpShown;
    private boolean wasContentExpanded;
    private CancelConfirmDialog cancelConfirmDialog;
    private PenaltyDialog penaltyDialog;
    private OrderSearchType currentCrewState;
    private OrderSearchType previousCrewState;
    private Handler snackbarHandler;
    private InterceptableFrameLayout interceptLayout;
    private Runnable delayedErrorRunnable;
    private ViewGroup bottomBlockContainer;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private SlidingPanel accelerationPanel;
    private CancelOrderView cancelOrderView;
    private String orderStateText;
    private ChatView chatView;
    private ViewStateHelper.Direction dragDirection;
    private MapViewTouchableLayer touchableMapLayer;
    private View blackBackground;
    private AnimatorHelper animationHelper;
    private ComplexAnimatorController animatorController;
    private boolean hasTouchOverlay = false;
    private boolean downAllowed = false;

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
        WeakReference<BaseActivity.Callback> callbackRef = activityRef;
        if (callbackRef != null) {
            BaseActivity.Callback callback = callbackRef.get();
            if (callback != null) {
                callback.onComplete();
                activityRef.clear();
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
        accelerationPanel.setDisplayState(SlidingPanel.DisplayState.HIDDEN);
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
        accelerationPanel.setDisplayState(SlidingPanel.DisplayState.VISIBLE);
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
        accelerationPanel.setDisplayState(SlidingPanel.DisplayState.HIDDEN);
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
        if (bottomBlockContainer.getVisibility() != View.VISIBLE) {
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
        if (downY != -1 && downX != -1) {
            float diffY = Math.abs(downY - y);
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
        cancelOrderView.setDisplayState(SlidingPanel.DisplayState.VISIBLE);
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
            chatView.setDisplayState(SlidingPanel.DisplayState.VISIBLE);
        }
    }

    private void collapseCancelView(boolean closeScreen) {
        hideOrderContent(interceptLayout, orderContentView);
        // Map interaction comes back only while no crew is assigned to the order.
        if (!hasAssignedCrew()) {
            restoreMapInteraction();
        }
        if (accelerationPanel != null) {
            accelerationPanel.setDisplayState(SlidingPanel.DisplayState.HIDDEN);
        }
        if (cancelOrderView != null) {
            cancelOrderView.setDisplayState(SlidingPanel.DisplayState.HIDDEN);
        }
        onPanelsHidden();
        hasTouchOverlay = false;
        // Closing the screen takes precedence over restoring the content.
        if (closeScreen) {
            SlidingPanel.CloseCallback closeCallback = getCloseCallback();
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
                    boolean atBottom = animationHelper.getSide() == AnimatorHelper.Side.BOTTOM;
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
        }
    }

    private boolean canStartOrderRequest() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // A request may start only with an active order, and only when there is no subscription or
        // the existing one's k() check is true.
        return order != null && (orderSubscription == null || orderSubscription.k());
    }

    private void notifyMovingToSourceAddress() {
        String eventName = "on_status_moving_to_source_address";
        Analytics.getInstance().sendEvent(eventName, new Bundle());
    }

    private void showPenaltyDialog(OrderSearchType state) {
        if (penaltyDialog == null) {
            penaltyDialog = new PenaltyDialog();
            // The listener is attached only when the dialog is first created, so it keeps the
            // state passed on that first call. The instance is reused afterwards.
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
        }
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

    private p8.v_2 toGpayTransaction(GpayPaymentData paymentData) throws Exception {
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
        snackbarHandler = new Handler();
        delayedErrorRunnable = this::hideStatusViews;
        snackbarHandler.postDelayed(delayedErrorRunnable, 10000L);
    }

    /**
     * The order's own crew type takes priority, looked up only for ids above 0. Any non-empty
     * requirement list means acceleration is used; otherwise the selected crew type is checked the
     * same way.
     */
    private AccelerationDialog.AccelerationState getAccelerationState() {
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
                return AccelerationDialog.AccelerationState.ACCELERATION_USED;
            }
        }
        CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        List<Requirement> requirements = RequirementsProvider.getInstance().getRequirements(selectedCrewType);
        if (requirements != null && !requirements.isEmpty()) {
            return AccelerationDialog.AccelerationState.ACCELERATION_USED;
        }
        return AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED;
    }

    private boolean isDragDirectionDetected() {
        return dragDirection != null && dragDirection != ViewStateHelper.Direction.NOT_DETECTED;
    }

    private p8.v_2 toPreliminaryInfo(GpayTransaction transaction) throws Exception {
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
        activityRef = new WeakReference<>(callback);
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

    private static p8.v_2 toOrderUpdate(OrderPreliminaryInfo info) throws Exception {
        return OrderManager.getInstance().updateOrder().D(o9.a_2.b());
    }

    private void showAccelerationPanel() {
        if (accelerationPanel != null) {
            accelerationPanel.setVisibility(View.VISIBLE);
            accelerationPanel.setAlpha(1.0F);
        }
    }

    private void sendScreenEvent() {
        final Bundle params = new Bundle();
        final Class<?> activityClass = getClass();
        Analytics.getInstance().sendScreenView(this, ScreenNames.SELECT_CREW, activityClass, params);
    }
}
