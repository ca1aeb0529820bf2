package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * The device's last position: the one last stored, or else the last fix Android's
 * LocationManager knows of (GPS first). {@link LocationStore} is the name the writers use.
 */
public class LocationProvider {

    private static final LocationProvider INSTANCE = new LocationProvider();

    private Location location;

    public static LocationProvider getInstance() {
        return INSTANCE;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /** Null when nothing is stored and the app may not read the device's position or has no fix. */
    public Location getLastLocation() {
        if (location != null) {
            return location;
        }
        Context context = TaxophoneApp.getInstance();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return fix != null ? fix : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
