/*
 * Lets the client raise an order's price in whole steps, send the raise, and see the request's
 * state. Button clicks change a few flags and the value, and each change ends in render(), the one
 * place the views are updated from that state. Sending stores the chosen value in
 * lastAccelerationValue and calls the listener's onRetryClicked, so the listener reads the amount
 * from getLastAccelerationValue(); the owner then reports the outcome through finishAcceleration()
 * or showError(). The listener must be set before any button is tapped or the panel is hidden,
 * because those paths call it directly.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * The acceleration panel: the client raises the price of an order still searching for a crew, in
 * steps, and follows the request; errors are shown with a retry.
 */
public class MapOrderPanel extends SlidingPanel {

    public interface Listener {
        void onBackToMap();

        /** Send (again) the order update with {@link #getLastAccelerationValue()}. */
        void onRetryClicked();

        void onCancelOrderClicked();

        void collapseBottomBlock();

        void onPanelHidden();
    }

    /** Runs when a panel closes. */
    public interface CloseCallback {
        void onClose();
    }

    /** An action for a panel; also serves where a CloseCallback is asked for. */
    public interface ActionCallback extends CloseCallback {
        void run();

        @Override
        default void onClose() {
            run();
        }
    }

    /**
     * The stepper's increment, read from resources; it is also the smallest value and the value
     * after reset or a finished acceleration.
     */
    private final int step;
    private final View stepper;
    private final TextView valueView;
    private final View progress;
    private final TextView statusView;
    private final TextView errorView;
    private final View accelerateButton;
    private final View retryButton;
    private Listener listener;
    private boolean expanded;
    private boolean canAccelerate = true;
    private boolean accelerating;
    /**
     * spinning drives the progress view, and accelerating drives the status text and the disabled
     * button; send sets both, but stopAnimation clears only spinning, so the status can stay up
     * without the spinner.
     */
    private boolean spinning;
    private boolean listenOrderStateUpdate;
    private double value;
    private double lastAccelerationValue;
    private Throwable error;

    public MapOrderPanel(Context context) {
        super(context);
        inflate(context, R.layout.layout_map_order_panel, this);
        step = getResources().getInteger(R.integer.map_order_panel_step);
        value = step;
        stepper = findViewById(R.id.map_order_panel_stepper);
        valueView = findViewById(R.id.map_order_panel_value);
        progress = findViewById(R.id.map_order_panel_progress);
        statusView = findViewById(R.id.map_order_panel_status);
        errorView = findViewById(R.id.map_order_panel_error);
        accelerateButton = findViewById(R.id.map_order_panel_accelerate);
        retryButton = findViewById(R.id.map_order_panel_retry);
        findViewById(R.id.map_order_panel_title).setOnClickListener(v -> toggle());
        findViewById(R.id.map_order_panel_minus).setOnClickListener(v -> changeValue(-step));
        findViewById(R.id.map_order_panel_plus).setOnClickListener(v -> changeValue(step));
        accelerateButton.setOnClickListener(v -> accelerate());
        retryButton.setOnClickListener(v -> send());
        // Cancel and back go straight to the listener without changing the panel's state.
        findViewById(R.id.map_order_panel_cancel).setOnClickListener(v -> listener.onCancelOrderClicked());
        findViewById(R.id.map_order_panel_back).setOnClickListener(v -> listener.onBackToMap());
        render();
    }

    public void setAccelerationCompletedListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        super.setDisplayState(displayState);
        // Hiding is reported to the listener after the base class has already hidden the view.
        if (displayState == DisplayState.HIDDEN) {
            listener.onPanelHidden();
        }
    }

    /** True while the price stepper is open. */
    public boolean isExpanded() {
        return expanded;
    }

    /** True from sending a raised price until {@link #finishAcceleration()} or an error. */
    public boolean isAccelerating() {
        return accelerating;
    }

    public void finishAcceleration() {
        accelerating = false;
        spinning = false;
        value = step;
        render();
    }

    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        render();
    }

    /** While set, {@link #updateProgress()} shows the progress of the order's search. */
    public void setListenOrderStateUpdate(boolean listen) {
        listenOrderStateUpdate = listen;
    }

    public double getLastAccelerationValue() {
        return lastAccelerationValue;
    }

    /**
     * Does nothing unless order updates are being listened to; then it shows the spinner again if
     * a request is still out, for example after stopAnimation hid it.
     */
    public void updateProgress() {
        if (listenOrderStateUpdate) {
            spinning = accelerating;
            render();
        }
    }

    public void showError(Throwable error) {
        this.error = error;
        accelerating = false;
        spinning = false;
        render();
    }

    public void stopAnimation() {
        spinning = false;
        render();
    }

    public void reset() {
        expanded = false;
        canAccelerate = true;
        accelerating = false;
        spinning = false;
        error = null;
        value = step;
        lastAccelerationValue = 0;
        render();
    }

    private void toggle() {
        expanded = !expanded;
        render();
        if (!expanded) {
            listener.collapseBottomBlock();
        }
    }

    /**
     * Clamped below at one step: with a step of 50 and a value of 50, minus keeps 50 and plus
     * gives 100.
     */
    private void changeValue(int delta) {
        value = Math.max(step, value + delta);
        render();
    }

    private void accelerate() {
        lastAccelerationValue = value;
        send();
    }

    /**
     * Retry comes here directly, so it resends the last stored value rather than the stepper's
     * current one; only accelerate() copies value into lastAccelerationValue.
     */
    private void send() {
        error = null;
        accelerating = true;
        spinning = true;
        render();
        listener.onRetryClicked();
    }

    private void render() {
        stepper.setVisibility(expanded ? VISIBLE : GONE);
        // The values are doubles but are shown cut to whole numbers.
        valueView.setText(getContext().getString(R.string.map_order_panel_value, (int) value));
        accelerateButton.setVisibility(expanded ? VISIBLE : GONE);
        // The send button stays disabled while a request is out, or when the owner has ruled out
        // raising the price.
        accelerateButton.setEnabled(canAccelerate && !accelerating);
        progress.setVisibility(spinning ? VISIBLE : GONE);
        statusView.setVisibility(accelerating ? VISIBLE : GONE);
        statusView.setText(getContext().getString(R.string.map_order_panel_status, (int) lastAccelerationValue));
        errorView.setVisibility(error != null ? VISIBLE : GONE);
        // An error without a message falls back to the generic error text.
        errorView.setText(error != null && error.getMessage() != null
                ? error.getMessage() : getContext().getString(R.string.select_crew_views_error));
        retryButton.setVisibility(error != null ? VISIBLE : GONE);
    }
}
