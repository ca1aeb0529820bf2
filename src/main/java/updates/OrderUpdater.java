package updates;

import java.util.concurrent.TimeUnit;

import logging.CrashLogger;
import orders.OrderManager;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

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
                    .observeOn(Schedulers.io())
                    .flatMap(tick -> OrderManager.getInstance().loadOrderState().andThen(Flowable.just(tick)))
                    .doOnError(CrashLogger.getInstance()::log)
                    .retry(error -> true)
                    .subscribe(tick -> { }, CrashLogger.getInstance()::log);
        }
    }

    public synchronized void stop() {
        if (poll != null) {
            poll.dispose();
            poll = null;
        }
    }
}
