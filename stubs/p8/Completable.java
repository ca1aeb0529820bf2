// Stand-in for the reactive library's Completable (plain name of b_2): wraps RxJava 3.
package p8;

public final class Completable extends b_2 {

    Completable(io.reactivex.rxjava3.core.Completable rx) {
        super(rx);
    }
}
