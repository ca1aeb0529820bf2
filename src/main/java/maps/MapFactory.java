package maps;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;

/**
 * Makes the map view. Every {@link MapProvider.MapType} gets the app's own {@link MapWrapper}:
 * no map engine is built in, and the wrapper draws a plain placeholder for the map.
 */
public class MapFactory {

    public MapWrapper create(Context context, MapWrapper.Listener listener) {
        MapWrapper map = new MapWrapper(context);
        map.setListener(listener);
        return map;
    }
}
