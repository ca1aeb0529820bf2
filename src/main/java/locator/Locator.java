/*
 * Gives the active order's crew through OrderManager: null without an active order or before a
 * crew is assigned.
 */
package locator;

import crew.CrewInfo;
import orders.OrderManager;

/**
 * Finds the assigned crew.
 */
public class Locator {

    private static final Locator INSTANCE = new Locator();

    public static Locator getInstance() {
        return INSTANCE;
    }

    public CrewInfo getCrewInfo() {
        return OrderManager.getInstance().getCrewInfo();
    }
}
