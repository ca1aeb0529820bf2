// Stand-in for the reactive library's Single (plain name of t_2): wraps RxJava 3.
package p8;

public final class Single<T> extends t_2<T> {

    Single(io.reactivex.rxjava3.core.Single<T> rx) {
        super(rx);
    }
}
