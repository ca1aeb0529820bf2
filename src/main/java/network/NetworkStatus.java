/*
 * Reads two answers from Android system services, reached through the application instance:
 * whether location services are switched on, and whether an active network is connected.
 */
package network;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.location.LocationManagerCompat;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * Whether the device can find its position and reach the internet, asked of Android.
 */
public class NetworkStatus {

    private static final NetworkStatus INSTANCE = new NetworkStatus();

    public static NetworkStatus getInstance() {
        return INSTANCE;
    }

    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) TaxophoneApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // The androidx compat helper gives the same check on older Android releases too.
        return LocationManagerCompat.isLocationEnabled(manager);
    }

    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) TaxophoneApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, so that case counts as no
        // internet.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
