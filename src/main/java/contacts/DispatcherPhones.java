package contacts;

import android.content.Context;

import regionmodels.Region;
import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * The dispatcher's phone number per region, kept in SharedPreferences under the region id.
 */
public class DispatcherPhones {

    private static final DispatcherPhones INSTANCE = new DispatcherPhones();

    public static DispatcherPhones getInstance() {
        return INSTANCE;
    }

    /** Empty when no phone is known for the region. */
    public String getPhone(Region region) {
        return TaxophoneApp.getInstance().getSharedPreferences("dispatcher_phones", Context.MODE_PRIVATE)
                .getString(String.valueOf(region.getId()), "");
    }
}
