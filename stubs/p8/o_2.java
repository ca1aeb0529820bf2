// Stand-in for the reactive library's Observable (obfuscated name o_2): wraps RxJava 3.
package p8;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Supplier;

public class o_2<T> implements p_2<T> {
    final io.reactivex.rxjava3.core.Observable<T> rx;

    o_2(io.reactivex.rxjava3.core.Observable<T> rx) {
        this.rx = rx;
    }

    public static <T> Observable<T> fromCallable(Callable<? extends T> callable) {
        return new Observable<>(io.reactivex.rxjava3.core.Observable.fromCallable(callable));
    }

    public static <T> Observable<T> defer(Supplier<? extends ObservableSource<? extends T>> supplier) {
        return new Observable<>(io.reactivex.rxjava3.core.Observable.defer(supplier));
    }

    /** just */
    public static <T> Observable<T> O(T item) {
        return new Observable<>(io.reactivex.rxjava3.core.Observable.just(item));
    }

    public <R> Observable<R> map(Function<? super T, ? extends R> mapper) {
        return new Observable<>(rx.map(mapper));
    }

    /** delay */
    public Observable<T> q(long time, TimeUnit unit) {
        return new Observable<>(rx.delay(time, unit));
    }

    /** firstOrError */
    public Single<T> y() {
        return new Single<>(rx.firstOrError());
    }

    /** flatMap */
    public <R> Observable<R> B(Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        return new Observable<>(rx.flatMap(mapper));
    }

    /** observeOn */
    public Observable<T> S(Scheduler scheduler) {
        return new Observable<>(rx.observeOn(scheduler));
    }

    /** subscribeOn */
    public Observable<T> a0(Scheduler scheduler) {
        return new Observable<>(rx.subscribeOn(scheduler));
    }

    /** subscribe(onNext, onError) */
    public s8.Disposable X(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return s8.Disposable.wrap(rx.subscribe(onNext, onError));
    }

    @Override
    public void subscribe(Observer<? super T> observer) {
        rx.subscribe(observer);
    }
}
