package updates;

import java.util.concurrent.TimeUnit;

import logging.CrashLogger;
import orders.OrderManager;
import p8.Flowable;
import s8.Disposable;

/**
 * Polls the active order and the client's current orders in the background until stopped.
 */
public class OrderUpdater {

    private static final OrderUpdater INSTANCE = new OrderUpdater();
    private static final long POLL_SECONDS = 5;

    private Disposable poll;

    public static OrderUpdater getInstance() {
        return INSTANCE;
    }

    /** Starts polling unless it runs already; an error is logged and the polling goes on. */
    public synchronized void start() {
        if (poll == null) {
            poll = Flowable.interval(POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS)
                    .X(o9.a_2.b())
                    .E(tick -> OrderManager.getInstance().loadOrderState().f(Flowable.just(tick)))
                    .v(CrashLogger.getInstance()::log)
                    .i0(error -> true)
                    .n0(tick -> { }, CrashLogger.getInstance()::log);
        }
    }

    public synchronized void stop() {
        if (poll != null) {
            poll.dispose();
            poll = null;
        }
    }
}
