package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.DialogResultHost;
import dialogs.ListenerHost;
import dialogs.MessageDialog;
import dialogs.OrderDialogHost;
import dialogs.RoadEventDialog;

import crewstate.OrderDisplayState;
import crewstate.OrderSearchType;
import crewstate.RoadEventInfo;
import crewstate.SheetState;

import java.lang.ref.WeakReference;
import java.util.List;

import preliminary.PreliminaryInfoSource;

import p8.f_2;
import p8.t_2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.ActiveOrderHolder;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFlowException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentTransaction;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationSequence;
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

import orders.OrderManager;

import ordermodels.ActiveOrder;
import ordermodels.OrderConfig;

import selectcrew.SelectCrewMode;

import analytics.Analytics;
import crews.TaxiOrder;
import crewstatus.CrewStatusHolder;
import crewtypes.CrewTypeManager;
import listeners.ActivityListener;
import logging.CrashLogger;
import payment.PaymentManager;
import roadeventmodels.RoadEvent;
import roadevents.RoadEvents;
import session.TaxiSession;
import user.UserSession;

public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.CrewListListener, OrderContentView.ContentListener,
        MapWrapper.MapListener, MapViewTouchableLayer.TouchListener, OrderControlView.ControlListener, MapOrderPanel.PanelListener, ChatPanel.ChatListener, ChatPanel.ChatCallback,
        CardAuthDialog.CardAuthListener, DialogResultHost.DialogResultListener, MessageDialog.Listener, ConfirmListenerHost.ConfirmListener, ActionListenerHost.ActionListener,
        ListenerHost.Listener, ChatView.ChatViewListener, CrewInfoPanel.InfoListener, ActivityListener, ClientHost.ClientListener {

    private static boolean isCrewScreenOpen;
    private static WeakReference<BaseActivity.Callback> activityRef;
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;
    private CrewStatusHolder animationQueue;
    private boolean isCrewSelected;
    private boolean isBackBlocked;
    private SelectCrewMode orderMode;
    private s8.b_2 cancelDisposable;
    private boolean isMapLoaded;
    private s8.b_2 orderSubscription;
    private boolean isCrewStatePending;
    private s8.b_2 crewListSubscription;
    private boolean doneButtonClicked;
    private boolean errorPending;
    private OrderSearchType currentCrewState;
    private OrderSearchType previousCrewState;
    private boolean isOrderRestored;
    private boolean isPanelShown;
    private Handler handler;
    private ViewGroup rootLayout;
    private Runnable delayedRunnable;
    private ViewGroup draggableContainer;
    private Handler backgroundHandler;
    private InterceptableFrameLayout interceptLayout;
    private Runnable delayedErrorRunnable;
    private ViewGroup mapContainer2;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private MapOrderPanel autoSearchView;
    private ChatPanel crewListView2;
    private ViewStateHelper.Direction dragDirection;
    private MapWrapper mapView;
    private ViewStateHelper baseLayout;
    private MapViewTouchableLayer touchableMapLayer;
    private boolean isDragStarted;
    private View blackBackground;
    private AnimatorHelper animationHelper;
    private View dimView;
    private final s8.a_2 disposables = new s8.a_2();
    /**
     * Defaults: auto search on, no touch overlay, crew panel visible.
     */
    private boolean isAutoSearchEnabled = true;
    private boolean hasTouchOverlay = false;
    private boolean isCrewPanelVisible = true;

    /**
     * Starts the screen with isCrewScreenOpen reset to false. The callbacks are kept in static
     * weak references, so the screen does not keep them alive, and a later call replaces the
     * callbacks of an earlier one.
     */
    public static void startWithCallbacks(Context context, BaseActivity.Callback finishCallback,
                                          BaseActivity.Callback deactivateCallback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);

        isCrewScreenOpen = false;

        activityRef = new WeakReference<>(finishCallback);
        activeCallbackRef = new WeakReference<>(deactivateCallback);
        context.startActivity(intent);
    }

    private MapOrderPanel.ActionCallback buildCancelCallback() {
        return crewListView2.getCancelState() != null ? this::handleCancelState : null;
    }

    /**
     * Проверяет возможность изменения заказа.
     */
    private boolean canOrderBeModified() {
        boolean determined = OrderManager.getInstance().canEditOrder()
                && OrderManager.getInstance().isEditFeatureEnabled();
        return determined || isEditModeEnabled();
    }

    private p8.v_2 loadCrewAvailability(OrderForCreatingResponse response) throws Exception {
        return checkCrewAvailability().y()
                .D(o9.a_2.b());
    }

    private void hideCrewViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }

        if (mapContainer2 != null) {
            mapContainer2.setVisibility(View.GONE);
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

        f_2 orderObservable = null;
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
            s8.b_2 d = cancelDisposable = orderObservable
                    .j0((v8.f_2<f_2, fd.a_2>) orders -> mapSelectionEvent(orders))
                    .r0(o9.a_2.b())
                    // выходим в главный поток
                    .X(r8.a_2.a())
                    .n0(list -> onCrewsLoaded(list),
                            error -> logErrorSilently(error));
            disposables.a(d);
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
        set.g(mainLayout);
        set.e(R.id.select_crew_activity_main_container, 3);
        set.e(R.id.draggable_container, 3);
        set.c(mainLayout);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) draggableContainer.getLayoutParams();
        layoutParams.topMargin = 0;
        draggableContainer.setLayoutParams(layoutParams);
        draggableContainer.requestLayout();
        interceptLayout.requestLayout();
        mapContainer2.requestLayout();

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

        if (orderSubscription != null && !orderSubscription.k()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        PreliminaryInfoSource preliminaryInfoSource = PreliminaryInfoSource.getInstance();

        // Steps run in this order: load the active order after the delay, handle it, load its
        // preliminary info, keep only info that passes shouldSavePreliminaryInfo, save it, then
        // report. An error at any step goes to onOrderStateError.
        s8.b_2 d = orderSubscription = delayObservable()
                .E(delay -> loadActiveOrder(orderManager, delay))
                .r0(o9.a_2.b())
                .X(r8.a_2.a())
                .w(activeOrder -> onActiveOrderLoaded(orderManager, activeOrder))
                .E(activeOrder -> loadPreliminaryInfo(activeOrder))
                .r0(o9.a_2.b())
                .X(o9.a_2.b())
                .C(info -> shouldSavePreliminaryInfo(info))
                .L(info -> savePreliminaryInfo(preliminaryInfoSource, info))
                .n0(result -> onPreliminaryInfoSaved(result),
                        error -> onOrderStateError(error));
        disposables.a(d);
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

    private t_2<GpayTransaction> loadGpayTransaction() {
        if (OrderManager.getInstance().isGpayEnabled()) {
            return PaymentManager.getInstance().getGpayTransaction();
        }

        // With Gpay disabled, GpayTransaction.EMPTY_TRAN is emitted instead of asking
        // PaymentManager.
        return t_2.q(GpayTransaction.EMPTY_TRAN);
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
                    clearPendingCallback2();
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
        s8.b_2 d = OrderManager.getInstance().observeStateUpdates()
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .B(
                        () -> doNothing(),
                        CrashLogger.getInstance()::log
                );

        disposables.a(d);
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
            s8.b_2 d = crewListSubscription = roadEvents.loadEvents().p()
                    .D(o9.a_2.b())
                    .f(roadEvents.observeEvents())
                    .j0(events -> mapRoadEvents(events))
                    .r0(o9.a_2.b())
                    // выходим в главный поток
                    .X(r8.a_2.a())
                    .n0(events -> onRoadEventsLoaded(events), CrashLogger.getInstance()::log);

            disposables.a(d);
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
                } else if (crewListView2.getDisplayState().equals(visibleState)) {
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

    private p8.b_2 resolvePaymentSource() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction gpayTransaction = paymentManager.getOptions().getPendingTransaction();

        // The Gpay check runs only when Gpay is supported, an order is active, card payment is off
        // and a pending transaction exists.
        if (paymentManager.getOptions().isGpaySupported() && orderManager.getActiveOrder() != null
                && !paymentManager.isCardPaymentEnabled() && gpayTransaction != null) {
            return paymentManager.checkGpay().p();
        } else {
            return p8.b_2.h();
        }
    }

    /**
     * Действие по отслеживанию касаний драг-контейнера.
     */
    private boolean onDraggableTouch(View view, MotionEvent event) {
        // Blocked or null events are consumed here and never reach baseLayout.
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

        // Every allowed event also reaches baseLayout after the switch.
        baseLayout.onTouchEvent(event);
        return true;
    }

    private void onPaymentError2(Throwable throwable) throws Exception {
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
        s8.b_2 d2 = resolvePaymentSource()
                .D(o9.a_2.b())
                // выходим в главный поток
                .u(r8.a_2.a())
                .B(
                        () -> doNothing2(),
                        CrashLogger.getInstance()::log
                );
        disposables.a(d2);
    }

}
