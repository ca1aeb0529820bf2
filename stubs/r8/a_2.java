// Stand-in for the Android schedulers (obfuscated name a_2): posts RxJava 3 work to the main Looper.
package r8;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class a_2 {
    private static final Scheduler MAIN =
            Schedulers.from(task -> new Handler(Looper.getMainLooper()).post(task));

    /** mainThread */
    public static Scheduler a() {
        return MAIN;
    }
}
