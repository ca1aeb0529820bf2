package ru.zenrenix.taxophone.view.activities;

import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import crews.CrewsProvider;
import dialogs.ActionListenerHost;
import dialogs.CardAuthDialog;
import dialogs.ChatCallback;
import dialogs.ClientHost;
import dialogs.ConfirmListenerHost;
import dialogs.CrewSelectDialog;
import dialogs.DialogResultHost;
import dialogs.ListenerHost;
import display.ScreenUtils;
import holders.CrewStatusHolder;
import listeners.ActivityListener;
import logging.CrashLogger;
import models.ActiveOrder;
import modes.SelectCrewMode;
import notifications.ChatEventManager;
import orders.OrderManager;
import payment.PaymentManager;
import settings.AppSettings;
import states.OrderContentState;
import states.OrderSearchType;
import states.SheetState;
import tracking.TripTracker;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import p8.f_2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorHelper;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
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

public class SelectCrewActivity extends BaseOrderActivity
        implements
        CrewListView.Listener,
        OrderContentView.Listener,
        MapWrapper.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        MapOrderPanel.Listener,
        ChatPanel.ActionListener,
        ChatPanel.StateListener,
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
     * Static, so it is shared by all instances of this screen. updateChatVisibility reads it.
     */
    private static boolean isCrewScreenOpen;
    private static WeakReference<BaseActivity.Callback> activeCallbackRef;
    private TextView ordersCountView;
    private CrewStatusHolder animationQueue;
    private FooterButtonView footerButton;
    private float bottomOffset;
    private PinView pinView;
    private View contentView;
    private boolean isChatOpened;
    private SelectCrewMode orderMode;
    private boolean clientRegistrationChecked;
    @Nullable
    private s8.b_2 delayedActionDisposable;
    @Nullable
    private s8.b_2 cancelDisposable;
    private boolean isCrewStatePending;
    @Nullable
    private s8.b_2 crewListSubscription;
    private boolean isDialogShown;
    private int bottomContainerHeight;
    private int bottomPanelHeight;
    private boolean doneButtonClicked;
    private boolean isAutoSearchActive;
    private boolean errorPending;
    private CrewSelectDialog crewSelectDialog;
    private OrderSearchType currentCrewState;
    private OrderSearchType previousCrewState;
    private boolean isCrewChangeNeeded;
    private boolean isNavigatingBack;
    private ViewGroup rootLayout;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup bottomPanelContainer;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private boolean isCancelRequested;
    private OrderControlView orderControlView;
    private MapOrderPanel autoSearchView;
    private ChatView chatView;
    private CrewInfoPanel crewInfoView;
    private MapWrapper mapView;
    private View blackBackground;
    private AnimatorHelper animationHelper;
    private View actionButton2;
    private ComplexAnimatorController animatorController;
    private final s8.a_2 disposables = new s8.a_2();
    private final s8.a_2 compositeDisposable = new s8.a_2();
    private boolean hasTouchOverlay = false;
    /**
     * Starts as UNKNOWN and is fixed by the first checkCrewsAvailability call.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * The sum of the full heights of the three bottom containers.
     */
    private int getBottomContainersHeight() {
        return ViewSizeUtils.getFullHeight(interceptLayout)
                + ViewSizeUtils.getFullHeight(bottomPanelContainer)
                + ViewSizeUtils.getFullHeight(draggableContainer);
    }

    /**
     * The field is nulled after use, so a second call does nothing.
     */
    private void disposeCrewListSubscription() {
        final s8.b_2 subscription = crewListSubscription;
        if (subscription != null) {
            subscription.e();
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
            orderContentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
        } else if (!orderMode.equals(SelectCrewMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (!orderMode.equals(SelectCrewMode.CREATING_NEW_ORDER)) {
                return;
            }
            setupMapForNewOrder();
            orderContentView.setOrderState(OrderContentState.SELECTING_AVAILABLE_CREW);
            // When the sheet is already expanded, the dim background is made fully opaque directly
            // so it matches the sheet without animating.
            if (orderContentView.getAnimatingState().equals(SheetState.EXPANDED)) {
                blackBackground.setVisibility(View.VISIBLE);
                blackBackground.setAlpha(1.0F);
            }
            startCrewSelection();
        } else {
            setupMapForNewOrder();
            orderContentView.setOrderState(OrderContentState.ORDER_AUTO_SEARCH);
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

    private static void doNothing2() throws Exception { /* пустое действие */ }

    private void onRequestError(final Throwable error) {
        showCannotCancelDialog();
        CrashLogger.getInstance().logError(error);
    }

    private fd.a_2 retryWithDelay(final f_2 errors) throws Exception {
        return errors.C((v8.h_2<Throwable>) error -> handleRetryError(error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void closeOrderScreen() {
        releaseChat();
        stopOrderUpdates();
        hideOrderViews();
    }

    /**
     * The wait time is loaded from the server only when all four conditions hold, including a real
     * id other than -1. Otherwise no load request is made.
     */
    private f_2<Long> getWaitTimeObservable() {
        final OrderManager manager = OrderManager.getInstance();
        final long orderId = manager.getOrderId();

        if (orderId != -1L && manager.hasActiveOrder() && isCancelableOrder() && !manager.isOrderFinished()) {
            return manager.loadWaitTime(orderId).E();
        }
        return f_2.U(orderId);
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
        final View clickable = actionButton2.findViewById(R.id.orders_clickable);
        clickable.setOnClickListener(this::onCloseClick);

        // The counter starts at zero.
        final int size = 0;
        setCounter(size, ordersCountView);

        // Фон плашки счётчика.
        setupCountBadge();

        final TextView textView = (TextView) findViewById(R.id.orders_title);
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

        if (bottomPanelContainer.getVisibility() == View.GONE) {
            animateOrderViews();
            adjustTopPadding();
        }

        VisibilityAnimator.animateVisibility(pinView, true,
                this::clearAddressForUpdate);

        VisibilityAnimator.animateVisibility(contentView, true, null);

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
        final s8.b_2 statusSubscription = ChatEventManager.getInstance()
                .observeChatEvents()
                .a0(o9.a_2.b())
                .S(r8.a_2.a())
                .X(
                        this::onCrewsReady,
                        CrashLogger.getInstance()::logError
                );

        disposables.a(statusSubscription);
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
     * Clears all order data before starting FinishOrderActivity. finish() does not destroy the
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
        this.clearPendingCallback2();

        finish();
        hideOrderViews();
    }

    /**
     * The handle is kept both in delayedActionDisposable and in disposables.
     */
    private void scheduleFinishCheck() {
        final s8.b_2 subscription = delayedActionDisposable = p8.b_2.E(5L, TimeUnit.SECONDS)
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .A(this::onOrderCheckTimeout);

        disposables.a(subscription);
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
        final View clickable = contentView.findViewById(R.id.current_location_button_clickable);
        clickable.setOnClickListener(this::onManagerClick);

        final int drawableId = R.drawable.icon_pointer_active;
        final int tintColorId = R.color.map_buttons_color;
        final Drawable locationIcon = BitmapUtils.getTintedDrawable(drawableId, tintColorId);
        final ImageView imageView = (ImageView) findViewById(R.id.current_location_button_image);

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

            final ViewTreeObserver panelObserver = bottomPanelContainer.getViewTreeObserver();
            if (panelObserver.isAlive()) {
                panelObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomPanelContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A zero height is ignored, so bottomPanelHeight keeps its previous value
                        // and the padding is not updated.
                        if (bottomPanelContainer.getMeasuredHeight() != 0) {
                            bottomPanelHeight = bottomPanelContainer.getMeasuredHeight();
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
    private void loadPaymentInfo() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getSettings().isEnabled()) {
            return;
        }

        final ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }

        final s8.b_2 subscription = paymentManager.loadPaymentInfo(order, true)
                .D(o9.a_2.b())
                .u(r8.a_2.a())
                .B(this::handlePaymentResult, this::onPaymentInfoError);
        compositeDisposable.a(subscription);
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

    private static p8.d_2 getOrderForState(final OrderForStateResponse response) throws Exception {
        return OrderManager.getInstance().loadOrderState();
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0F);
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

}
