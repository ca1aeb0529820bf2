// Stand-in for the reactive library's Single (obfuscated name t_2): wraps RxJava 3.
package p8;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

public class t_2<T> implements v_2<T> {
    final io.reactivex.rxjava3.core.Single<T> rx;

    t_2(io.reactivex.rxjava3.core.Single<T> rx) {
        this.rx = rx;
    }

    public static <T> Single<T> fromCallable(Callable<? extends T> callable) {
        return new Single<>(io.reactivex.rxjava3.core.Single.fromCallable(callable));
    }

    public static <T> Single<T> just(T item) {
        return new Single<>(io.reactivex.rxjava3.core.Single.just(item));
    }

    /** just */
    public static <T> Single<T> q(T item) {
        return just(item);
    }

    public static <T> Single<T> error(Throwable error) {
        return new Single<>(io.reactivex.rxjava3.core.Single.error(error));
    }

    /** merge */
    public static <T> Flowable<T> t(Iterable<? extends SingleSource<? extends T>> sources) {
        return new Flowable<>(io.reactivex.rxjava3.core.Single.merge(sources));
    }

    public <R> Single<R> map(Function<? super T, ? extends R> mapper) {
        return new Single<>(rx.map(mapper));
    }

    /** delay */
    public Single<T> e(long time, TimeUnit unit) {
        return new Single<>(rx.delay(time, unit));
    }

    /** doOnSuccess */
    public Single<T> h(Consumer<? super T> onSuccess) {
        return new Single<>(rx.doOnSuccess(onSuccess));
    }

    /** filter */
    public Maybe<T> k(Predicate<? super T> predicate) {
        return new Maybe<>(rx.filter(predicate));
    }

    /** flatMap */
    public <R> Single<R> l(Function<? super T, ? extends SingleSource<? extends R>> mapper) {
        return new Single<>(rx.flatMap(mapper));
    }

    /** flatMapCompletable */
    public Completable m(Function<? super T, ? extends CompletableSource> mapper) {
        return new Completable(rx.flatMapCompletable(mapper));
    }

    /** flatMapObservable */
    public <R> Observable<R> n(Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        return new Observable<>(rx.flatMapObservable(mapper));
    }

    /** ignoreElement */
    public Completable p() {
        return new Completable(rx.ignoreElement());
    }

    /** observeOn */
    public Single<T> u(Scheduler scheduler) {
        return new Single<>(rx.observeOn(scheduler));
    }

    /** onErrorReturn */
    public Single<T> x(Function<Throwable, ? extends T> itemSupplier) {
        return new Single<>(rx.onErrorReturn(itemSupplier));
    }

    /** subscribe(onSuccess, onError) */
    public s8.Disposable B(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return s8.Disposable.wrap(rx.subscribe(onSuccess, onError));
    }

    /** subscribeOn */
    public Single<T> D(Scheduler scheduler) {
        return new Single<>(rx.subscribeOn(scheduler));
    }

    /** toFlowable */
    public Flowable<T> E() {
        return new Flowable<>(rx.toFlowable());
    }

    /** toObservable */
    public Observable<T> G() {
        return new Observable<>(rx.toObservable());
    }

    @Override
    public void subscribe(SingleObserver<? super T> observer) {
        rx.subscribe(observer);
    }
}
