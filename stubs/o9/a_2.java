// Stand-in for the reactive library's Schedulers (obfuscated name a_2): RxJava 3's Schedulers.
package o9;

import io.reactivex.rxjava3.core.Scheduler;

public class a_2 {

    /** io */
    public static Scheduler b() {
        return io.reactivex.rxjava3.schedulers.Schedulers.io();
    }
}
