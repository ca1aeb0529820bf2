package sharing;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a text through the apps that take one.
 */
public class ShareHelper {

    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
