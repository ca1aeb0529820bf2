package listeners;

import events.ServerEvent;

/**
 * What an order screen hears from the app: server events, errors to handle, and the order state
 * coming back to it.
 */
public interface ActivityListener {

    void onServerEvent(ServerEvent serverEvent);

    /** True when the error was handled. */
    boolean handleError(Throwable throwable);

    void onResumeOrderState();
}
