/*
 * Shows the chat for the active order: the crew line, an optional order line, one row per message
 * and an offline or not-sent notice. While the panel is VISIBLE and online, one Runnable is posted
 * every UPDATE_MILLIS; each tick reads the messages from OrderManager and reschedules itself.
 * Sending goes through an Rx chain that runs on the io scheduler and reports on the main thread.
 * The `sending` and `sendFailed` flags drive the send button and the notice. seenCount marks how
 * many messages were present while shown, and getUnreadCount counts driver messages past that
 * mark.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

import crew.CrewInfo;
import models.ActiveOrder;
import orders.ChatMessage;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.SlidingPanel;
import states.MarkersDisplayType;

/**
 * The order's chat with its driver: the crew and order, the messages (read again every few
 * seconds while shown and online) and an input that sends to the driver.
 */
public class ChatView extends SlidingPanel {

    public interface Listener {
        void onChatClosed();

        /** Show the map: CHAT to point at a place, DRIVER_LOCATION to follow the driver. */
        void showMapMode(MarkersDisplayType mode);

        /** The input got the focus: resize the window for the keyboard. */
        void applyInputMode();

        /** The input lost the focus. */
        void adjustInputMode();
    }

    /** STATE shows the order's state above the messages. */
    public enum WorkMode {
        STATE
    }

    /**
     * Poll interval in milliseconds: 5000, so a new driver message shows up within about five
     * seconds.
     */
    private static final long UPDATE_MILLIS = 5000;

    private final TextView crewView;
    private final TextView orderView;
    private final TextView statusView;
    private final ScrollView scrollView;
    private final LinearLayout messagesView;
    private final EditText inputView;
    private final TextView sendButton;
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the update that was posted.
     */
    private final Runnable updates = this::update;
    private Listener listener;
    private WorkMode workMode;
    private ActiveOrder order;
    private CrewInfo crewInfo;
    private List<ChatMessage> messages = new ArrayList<>();
    /** Messages the client has seen: those present while the chat was shown. */
    private int seenCount;
    /**
     * Starts true, so polling can begin before the first connection report arrives.
     */
    private boolean internetAvailable = true;
    /**
     * Set when the last send failed. It keeps the not-sent notice up until a send succeeds.
     */
    private boolean sendFailed;
    /**
     * Non-null while a send is in flight. While set, the send button is disabled; onSent clears
     * it.
     */
    private Disposable sending;

    public ChatView(Context context) {
        super(context);
        inflate(context, R.layout.layout_chat_view, this);
        crewView = findViewById(R.id.chat_view_crew);
        orderView = findViewById(R.id.chat_view_order);
        statusView = findViewById(R.id.chat_view_offline);
        scrollView = findViewById(R.id.chat_view_scroll);
        messagesView = findViewById(R.id.chat_view_messages);
        inputView = findViewById(R.id.chat_view_input);
        sendButton = findViewById(R.id.chat_view_send);
        findViewById(R.id.chat_view_map).setOnClickListener(v -> listener.showMapMode(MarkersDisplayType.CHAT));
        findViewById(R.id.chat_view_driver).setOnClickListener(v -> listener.showMapMode(MarkersDisplayType.DRIVER_LOCATION));
        findViewById(R.id.chat_view_close).setOnClickListener(v -> listener.onChatClosed());
        sendButton.setOnClickListener(v -> send());
        inputView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.applyInputMode();
            } else {
                listener.adjustInputMode();
            }
        });
        // The first layout has no crew, no order and no messages, and the order line is hidden
        // because workMode is still null.
        refreshLayout();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        refreshLayout();
    }

    public void setCreatedOrder(ActiveOrder order) {
        this.order = order;
        refreshLayout();
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
        refreshLayout();
    }

    public void setMessages(List<ChatMessage> messages) {
        // The list is copied, so later changes to the caller's list do not touch the rows shown.
        // Messages that arrive while the chat is visible count as seen at once.
        this.messages = new ArrayList<>(messages);
        if (getDisplayState() == DisplayState.VISIBLE) {
            seenCount = this.messages.size();
        }
        refreshLayout();
    }

    /** Driver messages the client has not seen yet. */
    public int getUnreadCount() {
        int count = 0;
        // Math.min covers a list that has shrunk below seenCount. With 5 messages and seenCount 3,
        // indexes 3 and 4 are checked; if both are from "driver", the count is 2. With 2 messages
        // and seenCount 3, subList(2, 2) is empty and the count is 0.
        for (ChatMessage message : messages.subList(Math.min(seenCount, messages.size()), messages.size())) {
            count += "driver".equals(message.getAuthor()) ? 1 : 0;
        }
        return count;
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        super.setDisplayState(displayState);
        if (displayState == DisplayState.VISIBLE) {
            // Showing the chat marks every current message as seen and starts polling. Any other
            // state cancels the pending tick.
            seenCount = messages.size();
            resumeUpdates();
        } else {
            removeCallbacks(updates);
        }
    }

    public void setInternetAvailable(boolean available) {
        internetAvailable = available;
        // Going offline cancels the pending tick. Coming back online does not restart polling
        // here; resumeUpdates has to be called.
        if (!available) {
            removeCallbacks(updates);
        }
        refreshLayout();
    }

    /** Starts reading the messages again, every few seconds while shown and online. */
    public void resumeUpdates() {
        // Removing the tick first keeps repeated calls from stacking more than one pending update.
        removeCallbacks(updates);
        if (internetAvailable && getDisplayState() == DisplayState.VISIBLE) {
            postDelayed(updates, UPDATE_MILLIS);
        }
    }

    /** Shows the crew, the order, the messages and the connection, and scrolls to the last message. */
    public void refreshLayout() {
        crewView.setText(crewInfo == null ? "" : getContext().getString(R.string.chat_view_crew,
                crewInfo.getDriverName(), crewInfo.getCar(), crewInfo.getPlate()));
        orderView.setVisibility(workMode == WorkMode.STATE && order != null ? VISIBLE : GONE);
        if (order != null) {
            orderView.setText(getContext().getString(R.string.chat_view_order, order.getId(), order.getState()));
        }
        // The notice shows when offline or after a failed send. If both hold, the offline text
        // wins.
        statusView.setVisibility(!internetAvailable || sendFailed ? VISIBLE : GONE);
        statusView.setText(internetAvailable ? R.string.chat_view_not_sent : R.string.chat_view_offline);
        sendButton.setEnabled(internetAvailable && sending == null);
        // All message rows are rebuilt on every refresh.
        messagesView.removeAllViews();
        for (ChatMessage message : messages) {
            TextView item = new TextView(getContext());
            item.setText(getContext().getString("driver".equals(message.getAuthor())
                    ? R.string.chat_view_from_driver : R.string.chat_view_from_client, message.getText()));
            messagesView.addView(item);
        }
        // Posted, so the scroll runs after the new rows have been laid out.
        scrollView.post(() -> scrollView.fullScroll(FOCUS_DOWN));
    }

    /**
     * Stops polling, disposes any send in flight and drops the listener, so no callback reaches
     * the host afterwards.
     */
    public void release() {
        removeCallbacks(updates);
        if (sending != null) {
            sending.dispose();
        }
        listener = null;
    }

    private void update() {
        // One polling tick: read the messages, then reschedule. resumeUpdates checks again that
        // the chat is visible and online.
        setMessages(OrderManager.getInstance().getChatMessages());
        resumeUpdates();
    }

    private void send() {
        // Surrounding whitespace is trimmed, so input made only of spaces sends nothing.
        String text = inputView.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The send runs on the io scheduler, and the result is delivered on the main thread, so
        // onSent can update views.
        sending = OrderManager.getInstance().sendChatMessage(text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onSent(true), e -> onSent(false));
        // Refreshing right away disables the send button while `sending` is set.
        refreshLayout();
    }

    private void onSent(boolean sent) {
        // `sending` is cleared before any refresh, so the send button comes back on.
        sending = null;
        sendFailed = !sent;
        if (sent) {
            // On success the input is cleared and the messages are read again; setMessages
            // refreshes the layout. On failure the typed text stays for another try.
            inputView.setText("");
            setMessages(OrderManager.getInstance().getChatMessages());
        } else {
            refreshLayout();
        }
    }
}
