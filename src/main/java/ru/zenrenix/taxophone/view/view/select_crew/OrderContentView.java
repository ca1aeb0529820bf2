package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import crews.CrewsManager;
import models.ActiveOrder;
import models.GeoPoint;
import ordermodel.CrewTab;
import orderdata.RouteInfo;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import states.OrderDisplayState;
import states.PinPointType;
import states.SheetState;
import states.ViewState;
import taxi.TaxiOrder;

/**
 * The order sheet over the map. A header with the order's state (tap: expand or collapse) and a
 * body of parts the host shows or hides: info and extra info, the crew selection, the order's
 * route and cost, the editor (route points picked on the map; the payment list in its order-edit
 * state, whose bonus row opens the bonus page in its place) and the feedback. It keeps the sheet's
 * position and content mode, the edited route and payment, and the edit's progress.
 */
public class OrderContentView extends FrameLayout
        implements PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.BonusChangeListener {

    public interface Listener {
        /** Show the footer button; its tap runs {@code doneAction}. Hidden, it confirms or keeps the edit. */
        void setBottomButtonState(boolean show, Runnable doneAction, boolean shiftState, boolean hasChanges);

        /** True while a done tap is being handled. */
        boolean isUpdatingOrder();

        void setWaitingForUpdate(boolean waiting);

        /** A route point is to be picked on the map; {@code onTransitionFinished} once the map is ready. */
        void onOrderEditStarted(PinPointType nearestPinPoint, RouteInfo workCopy, Runnable onTransitionFinished);

        void onOrderEdited();

        void onOrderChanged();

        void setTouchState(boolean hasOverlay, boolean downEnabled);

        /** True while the content is scrolled to its top: the container may then be dragged. */
        void setMainContainerDraggingState(boolean state);

        /** The header was tapped on a sheet not expanded. */
        void onExpandRequested();

        void onExpandFinished();

        /** The header was tapped on an expanded sheet. */
        void onCollapseRequested();

        void setTabLayoutVisible(boolean state);

        /** The client leaves the crew list for an automatic search. */
        void onResetSearchRequested();

        /** The order's details open over the map. */
        void clearContainerBackgrounds();

        /** The sheet's own collapse has ended. */
        void finishCollapseAnimation();

        void setOrderFlag(boolean show);

        void animateHideViews(Runnable endCallback);

        void onScrolledToTop(boolean show);

        /** True while the driver is still to confirm the order; the route cannot be edited then. */
        boolean isOrderAwaitingDriver();

        void onOrderStateChanged();

        /** The cost was calculated: {@code formattedPrice} for the footer. */
        void updatePaymentOptions(PaymentOptionsSnapshot optionsSnapshot, String formattedPrice);

        void onCardSelected(String selectedCardId);

        void onAddCard();

        void onFundsFilling();

        void showErrorRes(int resId);

        /** Calculate the cost of this route. */
        void onRouteSelected(RouteInfo routeInfo);

        /** The order's details close. */
        void onAnimationRequested();
    }

    public enum PlaceHoldersType {
        ORDER_STATE,
        PRE_ORDER,
        AUTO_SEARCH
    }

    private static final long ANIMATION_MILLIS = 200;

    private final int touchSlop;
    private final TextView statusView;
    private final View progress;
    private final NestedScrollView scrollView;
    private final LinearLayout body;
    private final TextView infoView;
    private final TextView extraView;
    private final View selectionView;
    private final TextView tabsView;
    private final TextView selectedView;
    private final View autoSearchButton;
    private final View detailsView;
    private final TextView orderView;
    private final TextView routeView;
    private final TextView costView;
    private final View closeDetailsButton;
    private final View editorView;
    private final TextView editHintView;
    private final View editFromButton;
    private final View editToButton;
    private final PaymentOptionsListView paymentList;
    private final MenuBonusView bonusView;
    private final View feedbackView;
    private final View tipsView;
    private final TextView bottomHeader;
    private Listener listener;
    private SheetState animatingState = SheetState.COLLAPSED;
    private OrderDisplayState orderState;
    private PlaceHoldersType placeholders;
    private String statusText;
    private CrewTab currentTab;
    private TaxiOrder selectedCrew;
    private RouteInfo workCopy;
    /** The order's payment as edited in the list and the bonus page. */
    private PaymentOptionsSnapshot payment;
    /** The payment was changed in the editor and is not done yet. */
    private boolean paymentEdited;
    private PinPointType editedPoint;
    private int screenHeight;
    private boolean loading;
    private boolean costLoading;
    private boolean orderUpdatedNow;
    private boolean editable;
    private boolean doneButtonClicked;
    /** A route point is being picked on the map; the footer is the done button. */
    private boolean doneMode;
    /** The edited route is the order's own or has been kept by {@link #applyChanges()}. */
    private boolean synced = true;
    private boolean listItemSelected;
    private boolean statusShown;
    private boolean selectionShown;
    private boolean crewListShown;
    private boolean tabsShown;
    private boolean infoShown;
    private boolean extraInfoShown;
    private boolean contentShown;
    private boolean orderInfoShown;
    private boolean detailsShown;
    private boolean editorShown;
    private boolean feedbackShown;
    private boolean bottomVisible;
    private boolean atTop = true;
    private boolean dragging;
    private float downY;
    private View animated;
    private Runnable animationEnd;
    private boolean expanding;
    private boolean collapsing;

    public OrderContentView(Context context) {
        super(context);
        inflate(context, R.layout.layout_order_content_view, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        statusView = findViewById(R.id.order_content_status);
        progress = findViewById(R.id.order_content_progress);
        scrollView = findViewById(R.id.order_content_scroll);
        body = findViewById(R.id.order_content_body);
        infoView = findViewById(R.id.order_content_info);
        extraView = findViewById(R.id.order_content_extra);
        selectionView = findViewById(R.id.order_content_selection);
        tabsView = findViewById(R.id.order_content_tabs);
        selectedView = findViewById(R.id.order_content_selected);
        autoSearchButton = findViewById(R.id.order_content_auto_search);
        detailsView = findViewById(R.id.order_content_details);
        orderView = findViewById(R.id.order_content_order);
        routeView = findViewById(R.id.order_content_route);
        costView = findViewById(R.id.order_content_cost);
        closeDetailsButton = findViewById(R.id.order_content_close_details);
        editorView = findViewById(R.id.order_content_editor);
        editHintView = findViewById(R.id.order_content_edit_hint);
        editFromButton = findViewById(R.id.order_content_edit_from);
        editToButton = findViewById(R.id.order_content_edit_to);
        paymentList = findViewById(R.id.order_content_payment);
        bonusView = findViewById(R.id.order_content_bonus);
        feedbackView = findViewById(R.id.order_content_feedback);
        tipsView = findViewById(R.id.order_content_tips);
        bottomHeader = findViewById(R.id.order_content_bottom_header);
        findViewById(R.id.order_content_header).setOnClickListener(v -> onHeaderClick());
        autoSearchButton.setOnClickListener(v -> listener.onResetSearchRequested());
        costView.setOnClickListener(v -> listener.onRouteSelected(workCopy));
        closeDetailsButton.setOnClickListener(v -> {
            detailsShown = false;
            render();
            listener.onAnimationRequested();
        });
        editFromButton.setOnClickListener(v -> startEdit(PinPointType.DEPARTURE));
        editToButton.setOnClickListener(v -> startEdit(PinPointType.ARRIVAL));
        paymentList.setViewState(ViewState.ORDER_EDIT);
        paymentList.setListener(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.EDIT_ORDER);
        bonusView.setListener(this);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) -> {
            if ((y == 0) != atTop) {
                atTop = y == 0;
                listener.onScrolledToTop(atTop);
                listener.setMainContainerDraggingState(atTop);
            }
        });
        render();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ---- the sheet's position and content mode

    public void setAnimatingContainerState(SheetState state) {
        animatingState = state;
        if (state == SheetState.EXPANDED || state == SheetState.MAXIMIZED) {
            expanding = false;
        }
        render();
    }

    public SheetState getAnimatingState() {
        return animatingState;
    }

    /** The content mode; null clears it. */
    public void setOrderState(OrderDisplayState orderState) {
        this.orderState = orderState;
        render();
    }

    /** Reads the order again: placeholders go, the edited route is taken unless a point is being picked, the editor's payment unless it is being edited. */
    public void refresh() {
        placeholders = null;
        if (!doneMode) {
            workCopy = OrderManager.getInstance().getRoute();
        }
        if (editorShown && !paymentEdited) {
            payment = new PaymentOptionsSnapshot(PaymentManager.getInstance().getOptions());
            paymentList.setPaymentOptions(payment);
            bonusView.setPaymentOptions(payment);
        }
        render();
    }

    public void refreshLayout() {
        refresh();
    }

    public void refreshView() {
        refresh();
    }

    public void updateViews() {
        refresh();
    }

    public void updateOrderState() {
        refresh();
    }

    /** A placeholder line instead of the content, until the next refresh. */
    public void showPlaceholders(PlaceHoldersType type) {
        placeholders = type;
        render();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        render();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setCostLoading(boolean costLoading) {
        this.costLoading = costLoading;
        render();
    }

    public boolean isLoadingCost() {
        return costLoading;
    }

    /** Shows the calculated cost and hands it on for the footer. */
    public void updateCost() {
        render();
        Double cost = cost();
        if (cost != null) {
            listener.updatePaymentOptions(new PaymentOptionsSnapshot(cost), PaymentManager.getInstance().formatPrice(cost));
        }
    }

    /** An order update is under way: the route cannot be edited meanwhile. */
    public void setOrderUpdatedNow(boolean updatedNow) {
        orderUpdatedNow = updatedNow;
        render();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        render();
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
        render();
    }

    /** The sheet is never taller than this. */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        requestLayout();
    }

    // ---- the edited route

    public boolean isOrderSynced() {
        return synced;
    }

    /** Keeps the edited route as the order's. */
    public void applyChanges() {
        OrderManager.getInstance().updateRoute(workCopy);
        synced = true;
    }

    public RouteInfo getWorkCopy() {
        return workCopy;
    }

    /** The address picked on the map becomes the edited point of the route (the departure or the last point). */
    public void setPickedAddress(GeoPoint address) {
        Gson gson = new Gson();
        JsonObject route = gson.toJsonTree(workCopy).getAsJsonObject();
        int last = route.getAsJsonArray("points").size() - 1;
        route.getAsJsonArray("points").set(editedPoint == PinPointType.DEPARTURE ? 0 : last, gson.toJsonTree(address));
        workCopy = gson.fromJson(route, RouteInfo.class);
        OrderManager.getInstance().updateRoute(workCopy);
        render();
    }

    public boolean isInEditMode() {
        return editorShown;
    }

    public boolean isContentEmpty() {
        return workCopy == null || workCopy.getPointsCount() == 0;
    }

    /** Opens the editor, at the bottom of the sheet or at its top; it edits a snapshot of the order's payment as it is now. */
    public void showEditor(boolean atBottom) {
        editorShown = true;
        paymentEdited = false;
        contentShown = true;
        orderInfoShown = false;
        body.setGravity(atBottom ? Gravity.BOTTOM : Gravity.TOP);
        refresh();
        onDismissRequest();
    }

    public void setDoneButtonClicked(boolean clicked) {
        doneButtonClicked = clicked;
    }

    public boolean isDoneMode() {
        return doneMode;
    }

    public boolean isDoneVisible() {
        return isDoneMode();
    }

    public boolean isPinMode() {
        return isDoneMode();
    }

    public boolean isCancelAvailable() {
        return isDoneMode();
    }

    /** Leaves the picking of a point; the route stays as edited, unsent. */
    public void closeDoneMode() {
        doneMode = false;
        synced = !OrderManager.getInstance().isOrderChanged();
        render();
        listener.setBottomButtonState(false, null, false, false);
    }

    /** The order's info is open for an order not being edited; back closes it. */
    public boolean isOrderCreating() {
        return orderInfoShown;
    }

    // ---- parts of the sheet

    public void alignToBottom() {
        showBottomHeader();
    }

    public void showBottomHeader() {
        setBottomVisible(true);
    }

    public void setBottomVisible(boolean visible) {
        bottomVisible = visible;
        render();
    }

    public void showOrderInfo() {
        orderInfoShown = true;
        contentShown = true;
        editorShown = false;
        render();
    }

    public void showContent() {
        contentShown = true;
        render();
    }

    public void hideContent() {
        contentShown = false;
        render();
    }

    public void showExpandedContent() {
        showContent();
    }

    public boolean isContentVisible() {
        return contentShown;
    }

    public boolean isDisplayed() {
        return isContentVisible();
    }

    public boolean isContentExpanded() {
        return contentShown && isExpanded();
    }

    public void showExtraInfo() {
        extraInfoShown = true;
        render();
    }

    public void showInfoText() {
        infoShown = true;
        render();
    }

    public void showFeedbackBlock() {
        feedbackShown = true;
        render();
    }

    public void hideFeedbackBlock() {
        feedbackShown = false;
        render();
    }

    public void showStatusState() {
        statusShown = true;
        selectionShown = false;
        render();
    }

    public void showSelectionState() {
        statusShown = true;
        selectionShown = true;
        render();
    }

    public void showCollapsedState() {
        statusShown = false;
        selectionShown = false;
        render();
    }

    public boolean isStatusShown() {
        return statusShown;
    }

    public boolean isShowingStatus() {
        return isStatusShown();
    }

    public boolean isSelectionShown() {
        return selectionShown;
    }

    public boolean isSelectionOpen() {
        return isSelectionShown();
    }

    public void onSelectionShown() {
        showSelectionState();
    }

    public void expandSelection() {
        setAnimatingContainerState(SheetState.SELECTION);
        showSelectionState();
    }

    /** The order's details are opened over the map. */
    public void prepareOrder() {
        detailsShown = true;
        contentShown = true;
        render();
        listener.clearContainerBackgrounds();
    }

    public boolean isDetailsShown() {
        return detailsShown;
    }

    /** The extra info is the order's options. */
    public boolean isOptionsShown() {
        return extraInfoShown;
    }

    public boolean isRatingShown() {
        return feedbackShown;
    }

    public boolean isTipsShown() {
        return feedbackShown && PaymentManager.getInstance().isTipsAllowed();
    }

    /** This sheet has no comment page. */
    public boolean isCommentShown() {
        return false;
    }

    public boolean isPaymentShown() {
        return editorShown;
    }

    // ---- crews

    public void showCrewList() {
        crewListShown = true;
        render();
    }

    public void showListMode() {
        showCrewList();
    }

    public void hideCrewList() {
        crewListShown = false;
        tabsShown = false;
        render();
        listener.setTabLayoutVisible(false);
    }

    public boolean hasCrewList() {
        return crewListShown;
    }

    public void showTabs() {
        tabsShown = true;
        render();
        listener.setTabLayoutVisible(true);
    }

    public void setCurrentTabsState(CrewTab tab) {
        currentTab = tab;
        render();
    }

    /** Whether the crew was picked in the list (else it is still to be picked). */
    public void setListItemSelected(boolean selected) {
        listItemSelected = selected;
        render();
    }

    /** Takes the order's picked crew. */
    public void applySelection() {
        selectedCrew = OrderManager.getInstance().getSelectedTaxiOrder();
        render();
    }

    public void onCrewApplied() {
        applySelection();
    }

    /** A card was added (request 421): no crew stays picked, and the payment list loads the cards and selects it. */
    public void clearSelection() {
        selectedCrew = null;
        listItemSelected = false;
        render();
        paymentList.onCardsRefreshRequested();
    }

    public boolean hasSelectedCrew() {
        return selectedCrew != null;
    }

    public void onCrewListUpdated() {
        render();
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    // ---- resets

    /** Back to the plain status: no editor, details, selection or crew list. */
    public void resetContent() {
        if (doneMode) {
            closeDoneMode();
        }
        editorShown = false;
        orderInfoShown = false;
        detailsShown = false;
        selectionShown = false;
        crewListShown = false;
        tabsShown = false;
        render();
    }

    /** The order's state in this view back to its start. */
    public void resetState() {
        orderState = null;
        loading = false;
        costLoading = false;
        orderUpdatedNow = false;
        editable = false;
        doneButtonClicked = false;
        listItemSelected = false;
        synced = true;
        render();
    }

    /** Drops the shown data until the next refresh. */
    public void clearContent() {
        statusText = null;
        placeholders = null;
        selectedCrew = null;
        workCopy = null;
        render();
    }

    public void resetViews() {
        stopAnimations();
        animatingState = SheetState.COLLAPSED;
        resetState();
        resetContent();
        clearContent();
    }

    /** Shows the order as restored: its state with the status and content. */
    public void restoreExistingOrder() {
        orderState = OrderDisplayState.UPDATING_CREATED_ORDER_STATE;
        statusShown = true;
        contentShown = true;
        refresh();
    }

    public void release() {
        stopAnimations();
        listener = null;
    }

    // ---- the sheet's own animations and drags

    public void animateToExpanded() {
        expanding = true;
        contentShown = true;
        render();
        animate(scrollView, 0f, () -> setAnimatingContainerState(SheetState.EXPANDED));
    }

    /** Fades the content out, then collapses the sheet and reports it. */
    public void collapse() {
        collapsing = true;
        animate(scrollView, 1f, () -> {
            collapsing = false;
            setAnimatingContainerState(SheetState.COLLAPSED);
            listener.finishCollapseAnimation();
        });
    }

    public void collapseContent() {
        collapse();
    }

    public void prepareExpand() {
        expanding = true;
    }

    public void playCrewAssignedAnimation() {
        animate(statusView, 0f, null);
    }

    public void stopAnimations() {
        if (animated != null) {
            animated.animate().cancel();
            animated.setAlpha(1f);
        }
        animated = null;
        animationEnd = null;
        expanding = false;
        collapsing = false;
    }

    /** Ends the running animation at once, with its end. */
    public void endAnimations() {
        Runnable end = animationEnd;
        stopAnimations();
        if (end != null) {
            end.run();
        }
    }

    public void finishAnimation() {
        endAnimations();
    }

    public boolean isAnimating() {
        return animated != null;
    }

    public boolean isStateChanging() {
        return isAnimating();
    }

    public boolean isCollapsing() {
        return collapsing;
    }

    public boolean isExpanding() {
        return expanding;
    }

    public boolean isBeingDragged() {
        return dragging;
    }

    public boolean isDragging() {
        return isBeingDragged();
    }

    public boolean isExpanded() {
        return animatingState == SheetState.EXPANDED || animatingState == SheetState.MAXIMIZED;
    }

    public boolean isHalfExpanded() {
        return animatingState == SheetState.STATUS || animatingState == SheetState.SELECTION;
    }

    public boolean isHeaderCollapsed() {
        return animatingState == SheetState.COLLAPSED;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragging = dragging || Math.abs(event.getRawY() - downY) > touchSlop;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return super.dispatchTouchEvent(event);
    }

    // ---- heights, for the map's padding and the drag's limits

    public int getItemHeight() {
        return findViewById(R.id.order_content_header).getHeight();
    }

    public int getInfoTextHeight() {
        return getItemHeight() + heightOf(infoView);
    }

    public int getItemHeightForSelection() {
        return getItemHeight() + heightOf(selectionView);
    }

    public int getItemHeightForState() {
        return getInfoTextHeight() + heightOf(extraView) + heightOf(feedbackView);
    }

    public int getContentHeight() {
        return getItemHeight() + heightOf(scrollView) + heightOf(bottomHeader);
    }

    public View getTextInfoView() {
        return infoView;
    }

    public View getViewToAlphaAnimation() {
        return scrollView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (screenHeight > 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightMeasureSpec) > screenHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ---- private

    private void onHeaderClick() {
        if (isExpanded()) {
            listener.onCollapseRequested();
        } else {
            listener.onExpandRequested();
            post(() -> listener.onExpandFinished());
        }
    }

    private void startEdit(PinPointType point) {
        if (!editable || orderUpdatedNow || listener.isOrderAwaitingDriver()) {
            listener.showErrorRes(R.string.order_content_edit_locked);
            return;
        }
        doneMode = true;
        editedPoint = point;
        render();
        listener.onOrderEditStarted(point, workCopy, () -> listener.setBottomButtonState(true, this::finishEdit, false, false));
    }

    /** The done tap: the point is picked; the host confirms the changes or keeps them. */
    private void finishEdit() {
        doneMode = false;
        synced = !OrderManager.getInstance().isOrderChanged();
        doneButtonClicked = false;
        render();
        listener.onOrderEdited();
        listener.setBottomButtonState(false, null, false, false);  // a done tap sends the changed route for confirmation
    }

    /** The done tap after a payment edit: a changed payment is applied and sent with the order's update. */
    private void finishPaymentEdit() {
        paymentEdited = false;
        onDismissRequest();
        boolean changed = !PaymentManager.getInstance().isSameSnapshot(payment);
        if (changed) {
            PaymentManager.getInstance().applySnapshot(payment);
        }
        listener.setBottomButtonState(false, null, false, changed);
    }

    /** The footer shows the edited payment's price; its tap is the done. */
    private void offerDone() {
        paymentEdited = true;
        listener.updatePaymentOptions(payment, PaymentManager.getInstance().formatPrice(payment.getTotalSum()));
        listener.setBottomButtonState(true, this::finishPaymentEdit, false, false);
    }

    // ---- the payment list and its bonus page

    @Override
    public void onPaymentStateApplied() {
        offerDone();
    }

    /** A change on the open bonus page (the page also commits its amount as it leaves the window). */
    @Override
    public void onBonusChanged() {
        if (listener != null && bonusView.getVisibility() == VISIBLE) {
            offerDone();
        }
    }

    /** Another card takes the order's hold at once. */
    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        if (type == PaymentOptionsListView.PaymentType.CARD) {
            listener.onCardSelected(payment.getSelectedCardId());
        }
    }

    /** The bonus page opens in the list's place; the done leads back. */
    @Override
    public void onBonusOpened() {
        bonusView.setVisibility(VISIBLE);
        paymentList.setVisibility(GONE);
        bonusView.refresh();
        offerDone();
    }

    /** Back to the list from the bonus page. */
    @Override
    public void onDismissRequest() {
        bonusView.setVisibility(GONE);
        paymentList.setVisibility(VISIBLE);
        paymentList.refresh();
    }

    /** The list's add-card row: with no agreement to accept (else it was declined), the host adds the card. */
    @Override
    public void onCancelled() {
        if (!PaymentManager.getInstance().isCardAgreementRequired()) {
            listener.onAddCard();
        }
    }

    @Override
    public void onFundsRequested() {
        listener.onFundsFilling();
    }

    @Override
    public void onFundsShown() {
        listener.onFundsFilling();
    }

    /** The order edit offers no promo codes. */
    @Override
    public void onCodesOpened() {
    }

    @Override
    public void onScrollStateChanged(boolean canDown, boolean canUp) {
    }

    @Override
    public void onFinishOrderSelectionChanged() {
    }

    /** Fades {@code view} in from {@code from} (or out from 1 to 0), then runs {@code end}. */
    private void animate(View view, float from, Runnable end) {
        stopAnimations();
        animated = view;
        animationEnd = end;
        view.setAlpha(from);
        view.animate().alpha(from == 0f ? 1f : 0f).setDuration(ANIMATION_MILLIS).withEndAction(() -> {
            view.setAlpha(1f);
            animated = null;
            animationEnd = null;
            if (end != null) {
                end.run();
            }
        }).start();
    }

    private Double cost() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        CrewType crewType = OrderManager.getInstance().getCurrentCrewType();
        return info != null && crewType != null && info.getResultForCrewType(crewType) != null
                ? info.getResultForCrewType(crewType).getCost() : null;
    }

    private static int heightOf(View view) {
        return view.getVisibility() == GONE ? 0 : view.getHeight();
    }

    private void render() {
        Context context = getContext();
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        statusView.setText(placeholders != null ? context.getString(placeholders == PlaceHoldersType.PRE_ORDER
                ? R.string.order_content_placeholder_pre_order : placeholders == PlaceHoldersType.AUTO_SEARCH
                ? R.string.order_content_placeholder_auto_search : R.string.order_content_placeholder_order)
                : statusText != null ? statusText
                : orderState == OrderDisplayState.ORDER_AUTO_SEARCH ? context.getString(R.string.order_content_auto_searching)
                : orderState == OrderDisplayState.SELECTING_AVAILABLE_CREW ? context.getString(R.string.order_content_choose_crew)
                : orderState == OrderDisplayState.UPDATING_CREATED_ORDER_STATE && order != null
                ? context.getString(R.string.order_content_order, order.getId(), order.getState()) : "");
        progress.setVisibility(loading ? VISIBLE : GONE);
        scrollView.setVisibility(animatingState != SheetState.COLLAPSED && placeholders == null ? VISIBLE : GONE);
        infoView.setVisibility(infoShown || statusShown ? VISIBLE : GONE);
        extraView.setVisibility(extraInfoShown && order != null ? VISIBLE : GONE);
        if (order != null) {
            extraView.setText(context.getString(R.string.order_content_extra, order.getPaymentMethod()));
        }
        selectionView.setVisibility(crewListShown || selectionShown ? VISIBLE : GONE);
        tabsView.setVisibility(tabsShown ? VISIBLE : GONE);
        tabsView.setText(currentTab == CrewTab.NEAREST ? R.string.crew_list_tab_nearest : R.string.order_content_tab_all);
        List<TaxiOrder> crews = CrewsManager.getInstance().getCrews();
        selectedView.setText(selectedCrew != null && listItemSelected ? selectedCrew.getDisplayText()
                : context.getString(R.string.order_content_crews, crews != null ? crews.size() : 0));
        autoSearchButton.setVisibility(orderState == OrderDisplayState.SELECTING_AVAILABLE_CREW ? VISIBLE : GONE);
        detailsView.setVisibility(contentShown ? VISIBLE : GONE);
        orderView.setVisibility((detailsShown || orderInfoShown) && order != null ? VISIBLE : GONE);
        if (order != null) {
            orderView.setText(context.getString(R.string.order_content_order, order.getId(), order.getState()));
        }
        routeView.setText(context.getString(R.string.order_content_route, workCopy != null ? workCopy.getPointsCount() : 0));
        Double cost = cost();
        costView.setText(costLoading ? context.getString(R.string.order_content_cost_loading) : cost != null
                ? context.getString(R.string.order_content_cost, PaymentManager.getInstance().formatPrice(cost))
                : context.getString(R.string.order_content_cost_unknown));
        costView.setEnabled(workCopy != null && !costLoading);
        closeDetailsButton.setVisibility(detailsShown ? VISIBLE : GONE);
        editorView.setVisibility(editorShown ? VISIBLE : GONE);
        editHintView.setText(doneMode ? R.string.order_content_edit_picking
                : orderUpdatedNow ? R.string.order_content_edit_updating : R.string.order_content_edit_hint);
        editFromButton.setEnabled(editable && !orderUpdatedNow && !doneMode && workCopy != null);
        editToButton.setEnabled(editFromButton.isEnabled());
        feedbackView.setVisibility(feedbackShown ? VISIBLE : GONE);
        tipsView.setVisibility(isTipsShown() ? VISIBLE : GONE);
        bottomHeader.setVisibility(bottomVisible ? VISIBLE : GONE);
        bottomHeader.setText(routeView.getText());
    }
}
