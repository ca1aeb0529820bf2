package refresh;

import android.content.Intent;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * Tells the other screens that the orders changed: a broadcast within the app that they listen for.
 */
public class ScreenRefresher {

    public static final String ACTION_REFRESH = "ru.zenrenix.taxophone.action.REFRESH";

    private static final ScreenRefresher INSTANCE = new ScreenRefresher();

    public static ScreenRefresher getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        TaxophoneApp app = TaxophoneApp.getInstance();
        app.sendBroadcast(new Intent(ACTION_REFRESH).setPackage(app.getPackageName()));
    }
}
