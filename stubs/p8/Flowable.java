// Stand-in for the reactive library's Flowable (plain name of f_2): wraps RxJava 3.
package p8;

public final class Flowable<T> extends f_2<T> {

    Flowable(io.reactivex.rxjava3.core.Flowable<T> rx) {
        super(rx);
    }
}
