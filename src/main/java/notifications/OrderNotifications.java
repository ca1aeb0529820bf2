package notifications;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import io.reactivex.rxjava3.core.Single;
import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * The system notifications of an order. Each is posted under the order id as tag and its kind as
 * id; the ongoing notification of the active order has id 0.
 */
public class OrderNotifications {

    private static final int ORDER = 0;
    private static final int STATUS = 1;
    private static final int CHAT = 2;
    private static final int CREW = 3;
    private static final int ARRIVAL = 4;
    private static final int COST = 5;

    private static final OrderNotifications INSTANCE = new OrderNotifications();

    private String activeOrderId;

    public static OrderNotifications getInstance() {
        return INSTANCE;
    }

    private void cancel(String orderId, int kind) {
        NotificationManager manager = (NotificationManager) TaxophoneApp.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(orderId, kind);
    }

    public void removeStatusNotification(long orderId) {
        cancel(String.valueOf(orderId), STATUS);
    }

    public void removeChatNotification(long orderId) {
        cancel(String.valueOf(orderId), CHAT);
    }

    public void removeCrewNotification(long orderId) {
        cancel(String.valueOf(orderId), CREW);
    }

    public void removeArrivalNotification(long orderId) {
        cancel(String.valueOf(orderId), ARRIVAL);
    }

    public void removeCostNotification(long orderId) {
        cancel(String.valueOf(orderId), COST);
    }

    /** Removes the ongoing notification of the order. */
    public void cancelNotification(String orderId) {
        cancel(orderId, ORDER);
    }

    /** The order the ongoing notification follows; null for none. */
    public void setActiveOrderId(String orderId) {
        activeOrderId = orderId;
    }

    /** Whether the user lets the app post notifications. */
    public Single<Boolean> requestPermission() {
        return Single.just(NotificationManagerCompat.from(TaxophoneApp.getInstance()).areNotificationsEnabled());
    }
}
