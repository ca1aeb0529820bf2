package notifications;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Chat messages that came by push: a message waiting to be read opens the chat, and each arrival is
 * an event.
 */
public class ChatEventManager {

    private static final ChatEventManager INSTANCE = new ChatEventManager();

    private final BehaviorSubject<Boolean> chatEvents = BehaviorSubject.create();
    private String pendingChatMessage;

    public static ChatEventManager getInstance() {
        return INSTANCE;
    }

    /** Emits true for each chat message that arrives. */
    public Observable<Boolean> observeChatEvents() {
        return chatEvents;
    }

    public boolean hasPendingChatMessage() {
        return pendingChatMessage != null;
    }

    /** A message that arrived waits to be read; null when it has been. */
    public void setPendingChatMessage(String message) {
        pendingChatMessage = message;
        if (message != null) {
            chatEvents.onNext(true);
        }
    }
}
