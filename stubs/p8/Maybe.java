// Stand-in for the reactive library's Maybe (its name is never written; Single.k returns it): wraps RxJava 3.
package p8;

import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.functions.Function;

public final class Maybe<T> {
    private final io.reactivex.rxjava3.core.Maybe<T> rx;

    Maybe(io.reactivex.rxjava3.core.Maybe<T> rx) {
        this.rx = rx;
    }

    /** flatMapCompletable */
    public Completable j(Function<? super T, ? extends CompletableSource> mapper) {
        return new Completable(rx.flatMapCompletable(mapper));
    }
}
