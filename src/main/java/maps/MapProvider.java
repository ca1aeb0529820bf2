package maps;

import android.content.Context;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * Which map engine the app draws its maps with, kept in SharedPreferences.
 */
public class MapProvider {

    /** The map engines; DEFAULT is the app's own map view. */
    public enum MapType {
        DEFAULT,
        DOUBLE_GIS_VECTOR
    }

    private static final MapProvider INSTANCE = new MapProvider();

    public static MapProvider getInstance() {
        return INSTANCE;
    }

    public MapType getType() {
        return MapType.valueOf(TaxophoneApp.getInstance().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("map_type", MapType.DEFAULT.name()));
    }
}
