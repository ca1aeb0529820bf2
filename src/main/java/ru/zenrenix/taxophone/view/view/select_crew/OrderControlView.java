/*
 * Shows the order's state as one status line with the buttons that state allows, and passes each
 * button press on to a Listener. The show…State methods hand a status text and mode flags to
 * apply(), and the other setters each change one flag. Every change ends in render(), which works
 * out every view's visibility and enabled state from the fields, plus chat and active-order flags
 * read from OrderManager. Cancel and change-crew presses set a pending flag that disables all
 * buttons until the listener calls back the success or error callback it was given. A listener
 * must be set before any button is pressed.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;

/**
 * The control bar under the order sheet: the order's state in a line, and the buttons that state
 * offers (call or share, chat with its unread badge, details, faster, another crew, cancel,
 * refresh). Each button is reported to the listener.
 */
public class OrderControlView extends FrameLayout {

    public interface Listener {
        /** The cancel button. */
        void onOrderAction(Mode action, Callback callback);

        /** The change-crew button; the order is brought up to date. */
        void onOrderControlAction(Action action, Callback callback);

        /** The call or share button: see {@link #canAccelerate()}, {@link #isTextMode()}, {@link #isShareMode()}. */
        void handleOrderState();

        /** The details button. */
        void onOrderButtonClicked();

        /** The chat button. */
        void onCrewInfoUpdated();

        /** The faster button: opens the acceleration panel. */
        void onOrderMapExpanded();

        /** The refresh button while an order is restored. */
        void startOrderLoading();

        // Order events the host reacts to; the bar has no button for them.
        void onCostRequested();

        void showOrderAbortedDialog();

        void onOrderCompleted();

        void onOrderCancelled();

        void loadPaymentInfo();
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    public interface ErrorCallback {
        void onError(Throwable error);
    }

    /**
     * Mode and Action add nothing to SuccessCallback but give the cancel and change-crew callbacks
     * distinct types; as single-method interfaces they accept a method reference such as
     * this::finishAction.
     */
    public interface Mode extends SuccessCallback {
    }

    public interface Action extends SuccessCallback {
    }

    /**
     * Sent with each cancel or crew-change request; the view's handler ignores the error and only
     * ends the pending state.
     */
    public interface Callback extends ErrorCallback {
    }

    /**
     * Its visibility is set only by showDivider and hideDivider, never by render(), so resets
     * leave it as it was.
     */
    public final View topDivider;
    private final TextView statusView;
    private final View progress;
    private final View buttons;
    private final TextView actionButton;
    private final View chatButton;
    private final ImageView chatIcon;
    private final TextView msgCount;
    private final View fasterButton;
    private final View changeButton;
    private final View cancelButton;
    private final View refreshButton;
    private final View detailsButton;
    private Listener listener;
    @StringRes
    private int status;
    /**
     * These three flags decide the one action button: it shows when any of them is set, reads call
     * only while canAccelerate() holds, and reads share otherwise.
     */
    private boolean callMode;
    private boolean textMode;
    private boolean shareMode;
    private boolean cancelVisible;
    private boolean fasterVisible;
    private boolean refreshVisible;
    private boolean crewChangeAvailable;
    private boolean loading;
    /**
     * Set only by their setters and the resets; apply() leaves them, so a new order state keeps
     * them.
     */
    private boolean buttonsEnabled = true;
    private boolean controlsVisible = true;
    /** The call was made; calling again waits for {@link #updateControls()} or a reset. */
    private boolean callCleared;
    /** A cancel or crew change is under way. */
    private boolean pending;

    public OrderControlView(Context context) {
        super(context);
        // Inflates into this FrameLayout, so every findViewById below searches the inflated
        // layout.
        inflate(context, R.layout.layout_order_control_view, this);
        topDivider = findViewById(R.id.order_control_divider);
        statusView = findViewById(R.id.order_control_status);
        progress = findViewById(R.id.order_control_progress);
        buttons = findViewById(R.id.order_control_buttons);
        actionButton = findViewById(R.id.order_control_action);
        chatButton = findViewById(R.id.order_control_chat);
        chatIcon = findViewById(R.id.order_control_chat_icon);
        msgCount = findViewById(R.id.order_control_msg_count);
        detailsButton = findViewById(R.id.order_control_details);
        fasterButton = findViewById(R.id.order_control_faster);
        changeButton = findViewById(R.id.order_control_change);
        cancelButton = findViewById(R.id.order_control_cancel);
        refreshButton = findViewById(R.id.order_control_refresh);
        // These handlers call the listener without a check, so setListener must run before any
        // press.
        actionButton.setOnClickListener(v -> listener.handleOrderState());
        chatButton.setOnClickListener(v -> listener.onCrewInfoUpdated());
        detailsButton.setOnClickListener(v -> listener.onOrderButtonClicked());
        fasterButton.setOnClickListener(v -> listener.onOrderMapExpanded());
        // startAction disables every button and shows progress before the request, so a second
        // press cannot send a second request; both the success reference and the error lambda run
        // finishAction to undo it.
        changeButton.setOnClickListener(v -> {
            startAction();
            listener.onOrderControlAction(this::finishAction, e -> finishAction());
        });
        cancelButton.setOnClickListener(v -> {
            startAction();
            listener.onOrderAction(this::finishAction, e -> finishAction());
        });
        // Refresh only turns progress on and sets no pending flag, so the buttons stay enabled;
        // progress stays until setLoading(false), hideProgress, a finished action or a reset.
        refreshButton.setOnClickListener(v -> {
            setLoading(true);
            listener.startOrderLoading();
        });
        // First draw: empty status line, no action, faster, change, cancel or refresh button; only
        // chat and details may show, following OrderManager.
        render();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The unread-messages badge on the chat button. */
    public TextView getMsgCount() {
        return msgCount;
    }

    public void setChatIcon(Drawable icon) {
        chatIcon.setImageDrawable(icon);
    }

    /**
     * Before a crew is assigned: no call, the action button shares the order text and faster is
     * shown; canCancel sets cancel's visibility.
     */
    public void showDefaultState(boolean canCancel) {
        apply(R.string.order_control_searching, false, true, false, canCancel, true);
    }

    public void showQueueState(boolean canCancel) {
        apply(R.string.order_control_queue, false, true, false, canCancel, true);
    }

    public void showUnavailableState(boolean canCancel) {
        apply(R.string.order_control_unavailable, false, true, false, canCancel, true);
    }

    public void showAcceptedState(boolean canCancel) {
        apply(R.string.order_control_accepted, false, true, false, canCancel, false);
    }

    /**
     * Once a crew is assigned the action button calls the driver and shares the crew's details,
     * and faster is hidden.
     */
    public void showAssignedState(boolean canCancel) {
        apply(R.string.order_control_assigned, true, false, true, canCancel, false);
    }

    public void showWaitingState(boolean canCancel) {
        apply(R.string.order_control_waiting, true, false, true, canCancel, false);
    }

    /**
     * Same as the assigned state but keeps the current cancel visibility instead of taking a new
     * one.
     */
    public void showCrewAssigned() {
        apply(R.string.order_control_assigned, true, false, true, cancelVisible, false);
    }

    public void showMovingState() {
        apply(R.string.order_control_moving, true, false, true, cancelVisible, false);
    }

    /**
     * During the trip only crew sharing remains and cancel goes; after completion no action button
     * shows at all.
     */
    public void showStartedState() {
        apply(R.string.order_control_started, false, false, true, false, false);
    }

    public void showCompletedState() {
        apply(R.string.order_control_completed, false, false, false, false, false);
    }

    public void showRestoringState() {
        apply(R.string.order_control_restoring, false, false, false, false, false);
        // apply() always clears refreshVisible, so it is set again here and the view is drawn a
        // second time.
        refreshVisible = true;
        render();
    }

    /** The search for a crew: {@code pending} shows the progress, {@code autoSearch} the auto-search line. */
    public void updateSearchState(boolean pending, boolean autoSearch) {
        // Keeps the current cancel visibility; faster shows on both search lines.
        apply(autoSearch ? R.string.order_control_auto_search : R.string.order_control_searching,
                false, true, false, cancelVisible, true);
        setLoading(pending);
    }

    public void setControls(boolean pending, boolean autoSearch) {
        updateSearchState(pending, autoSearch);
    }

    /** Shows the buttons again for the current state, the call included. */
    public void updateControls() {
        // Lifts only the call block; the mode flags stay, so the call label returns only where
        // callMode is set.
        callCleared = false;
        render();
    }

    public void showActions() {
        setControlsVisible(true);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        render();
    }

    public void hideProgress() {
        setLoading(false);
    }

    public void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        render();
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        render();
    }

    public void setCrewChangeAvailable(boolean available) {
        crewChangeAvailable = available;
        render();
    }

    public void hideCancelButton() {
        cancelVisible = false;
        render();
    }

    public void showDivider() {
        topDivider.setVisibility(VISIBLE);
    }

    public void hideDivider() {
        topDivider.setVisibility(INVISIBLE);
    }

    /** The action button calls the driver. */
    public boolean canAccelerate() {
        // True only in the call states (assigned, waiting, crew assigned, moving) until
        // clearAcceleration; it decides the action button's label and, in part, whether it is
        // enabled.
        return callMode && !callCleared;
    }

    /** The action button shares the order's text. */
    public boolean isTextMode() {
        return textMode;
    }

    /** The action button shares the crew's details. */
    public boolean isShareMode() {
        return shareMode;
    }

    public void clearAcceleration() {
        // Example: in the assigned state (call and share set) the label turns to share, and the
        // button stays enabled through shareMode.
        callCleared = true;
        render();
    }

    /** Drops a cancel or crew change under way, so the buttons work again. */
    public void clearSelection() {
        pending = false;
        render();
    }

    public void reset() {
        // Clears the state fields; resetControls then clears the short-lived ones and does the
        // single render.
        status = 0;
        callMode = false;
        textMode = false;
        shareMode = false;
        cancelVisible = false;
        fasterVisible = false;
        refreshVisible = false;
        crewChangeAvailable = false;
        buttonsEnabled = true;
        controlsVisible = true;
        resetControls();
    }

    public void resetState() {
        reset();
    }

    public void resetControls() {
        // Keeps the status and mode flags, so the same state is redrawn with progress off and
        // buttons enabled; a cancel or change still under way no longer blocks the buttons.
        loading = false;
        callCleared = false;
        pending = false;
        buttonsEnabled = true;
        render();
    }

    public void restoreState() {
        resetControls();
    }

    public void release() {
        // A button pressed after this needs a new setListener call first.
        listener = null;
        chatIcon.setImageDrawable(null);
    }

    /**
     * Every order state passes through here. It replaces the status and five flags and drops
     * refresh and any pending action. It leaves loading, callCleared, crew change and the enabled
     * and visible switches as they were.
     */
    private void apply(@StringRes int status, boolean call, boolean text, boolean share, boolean cancel, boolean faster) {
        this.status = status;
        callMode = call;
        textMode = text;
        shareMode = share;
        cancelVisible = cancel;
        fasterVisible = faster;
        refreshVisible = false;
        pending = false;
        render();
    }

    private void startAction() {
        pending = true;
        loading = true;
        render();
    }

    private void finishAction() {
        pending = false;
        // Clears loading too, so progress started by refresh or setLoading also hides when a
        // cancel or change ends.
        loading = false;
        render();
    }

    private void render() {
        // Resource 0 gives an empty line instead of a getString lookup.
        statusView.setText(status == 0 ? "" : getContext().getString(status));
        progress.setVisibility(loading ? VISIBLE : GONE);
        // Hiding the button row leaves the status line and progress on screen.
        buttons.setVisibility(controlsVisible ? VISIBLE : GONE);
        // One switch for all buttons: either the outside switch or a running cancel or change
        // disables them.
        boolean enabled = buttonsEnabled && !pending;
        actionButton.setVisibility(callMode || textMode || shareMode ? VISIBLE : GONE);
        actionButton.setText(canAccelerate() ? R.string.order_control_call : R.string.order_control_share);
        // With callMode as the only flag and the call already made, the button would stay visible
        // but disabled.
        actionButton.setEnabled(enabled && (canAccelerate() || textMode || shareMode));
        // Chat and details follow OrderManager as it stands at this render; they change only when
        // a setter renders again.
        chatButton.setVisibility(OrderManager.getInstance().isChatEnabled() ? VISIBLE : GONE);
        detailsButton.setVisibility(OrderManager.getInstance().hasActiveOrder() ? VISIBLE : GONE);
        fasterButton.setVisibility(fasterVisible ? VISIBLE : GONE);
        changeButton.setVisibility(crewChangeAvailable ? VISIBLE : GONE);
        cancelButton.setVisibility(cancelVisible ? VISIBLE : GONE);
        refreshButton.setVisibility(refreshVisible ? VISIBLE : GONE);
        // The action button is left out here because its enabled state also depends on the mode.
        for (View button : new View[] {chatButton, detailsButton, fasterButton, changeButton, cancelButton, refreshButton}) {
            button.setEnabled(enabled);
        }
    }
}
