/*
 * Holds one app-wide ringtone for order alerts and stops it on request.
 */
package alerts;

import android.media.Ringtone;

/**
 * The alert sound of an order event.
 */
public class AlertPlayer {

    private static final AlertPlayer INSTANCE = new AlertPlayer();

    private Ringtone ringtone;

    public static AlertPlayer getInstance() {
        return INSTANCE;
    }

    public void stop() {
        if (ringtone != null) {
            ringtone.stop();
            // Clearing the field makes a second stop call do nothing.
            ringtone = null;
        }
    }
}
