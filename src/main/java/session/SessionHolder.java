package session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * The user's session: an id made once on this device and kept in SharedPreferences. The server
 * keeps the user's clients, cards and payments under it.
 */
public class SessionHolder {

    private static final SessionHolder INSTANCE = new SessionHolder();

    public static SessionHolder getInstance() {
        return INSTANCE;
    }

    public synchronized String getUserId() {
        SharedPreferences prefs = TaxophoneApp.getInstance().getSharedPreferences("session", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).apply();
        }
        return userId;
    }
}
