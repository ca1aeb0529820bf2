package services;

import updates.OrderUpdater;

/**
 * Starts the app's background work: polling the client's orders.
 */
public class ServiceHub {

    private static final ServiceHub INSTANCE = new ServiceHub();

    public static ServiceHub getInstance() {
        return INSTANCE;
    }

    public void init() {
        OrderUpdater.getInstance().start();
    }
}
