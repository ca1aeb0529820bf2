/*
 * Asks the client whether to cancel, titles itself from the cancel state and passes the answer
 * from its two buttons to the close listener. When the panel reaches HIDDEN, the other listener is
 * told. Both listeners must be set before a button is tapped or the panel is hidden, because the
 * handlers call them directly.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.SlidingPanel;
import states.OrderSearchType;

/**
 * The cancel panel: asks whether to cancel the search, the availability check or the order (by
 * its cancel state) and reports the answer when it closes.
 */
public class ChatPanel extends SlidingPanel {

    public interface CloseListener {
        /** The panel closes; true when the client chose to cancel. */
        void closeOrderPanel(boolean cancel);
    }

    public interface Listener {
        void onPanelHidden();
    }

    private final TextView titleView;
    private CloseListener closeListener;
    private Listener listener;
    private OrderSearchType cancelState;

    public ChatPanel(Context context) {
        super(context);
        inflate(context, R.layout.layout_chat_panel, this);
        titleView = findViewById(R.id.chat_panel_title);
        // Confirm reports true and keep reports false. The panel does not hide itself here; hiding
        // is left to the close listener.
        findViewById(R.id.chat_panel_confirm).setOnClickListener(v -> closeListener.closeOrderPanel(true));
        findViewById(R.id.chat_panel_keep).setOnClickListener(v -> closeListener.closeOrderPanel(false));
    }

    public void setViewCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public OrderSearchType getCancelState() {
        return cancelState;
    }

    public void setCancelState(OrderSearchType cancelState) {
        this.cancelState = cancelState;
        // AUTO_SEARCH_CANCELED picks the search title and CHECKING_CREW_AVAILABILITY_CANCELED
        // picks the check title. Any other value, null included, falls through to the order title.
        titleView.setText(cancelState == OrderSearchType.AUTO_SEARCH_CANCELED ? R.string.chat_panel_title_search
                : cancelState == OrderSearchType.CHECKING_CREW_AVAILABILITY_CANCELED ? R.string.chat_panel_title_check
                : R.string.chat_panel_title_order);
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        // The base state is set first, so the panel is already hidden when onPanelHidden runs.
        super.setDisplayState(displayState);
        // Only HIDDEN is reported. Every other state passes through with no callback.
        if (displayState == DisplayState.HIDDEN) {
            listener.onPanelHidden();
        }
    }
}
