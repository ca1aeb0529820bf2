package calls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts a phone call: opens the dialer with the number.
 */
public class PhoneCaller {

    public static void call(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }
}
