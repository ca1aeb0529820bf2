// Stand-in for the reactive library's Flowable (obfuscated name f_2): wraps RxJava 3.
package p8;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.functions.Supplier;

public class f_2<T> implements fd.Publisher<T> {
    final io.reactivex.rxjava3.core.Flowable<T> rx;

    f_2(io.reactivex.rxjava3.core.Flowable<T> rx) {
        this.rx = rx;
    }

    public static <T> Flowable<T> just(T item) {
        return new Flowable<>(io.reactivex.rxjava3.core.Flowable.just(item));
    }

    /** just */
    public static <T> Flowable<T> U(T item) {
        return just(item);
    }

    public static <T> Flowable<T> empty() {
        return new Flowable<>(io.reactivex.rxjava3.core.Flowable.empty());
    }

    public static <T> Flowable<T> error(Throwable error) {
        return new Flowable<>(io.reactivex.rxjava3.core.Flowable.error(error));
    }

    public static <T> Flowable<T> defer(Supplier<? extends Publisher<? extends T>> supplier) {
        return new Flowable<>(io.reactivex.rxjava3.core.Flowable.defer(supplier));
    }

    public static Flowable<Long> interval(long initialDelay, long period, TimeUnit unit) {
        return new Flowable<>(io.reactivex.rxjava3.core.Flowable.interval(initialDelay, period, unit));
    }

    public <R> Flowable<R> map(Function<? super T, ? extends R> mapper) {
        return new Flowable<>(rx.map(mapper));
    }

    /** map */
    public <R> Flowable<R> V(Function<? super T, ? extends R> mapper) {
        return map(mapper);
    }

    /** filter */
    public Flowable<T> C(Predicate<? super T> predicate) {
        return new Flowable<>(rx.filter(predicate));
    }

    /** flatMap */
    public <R> Flowable<R> E(Function<? super T, ? extends Publisher<? extends R>> mapper) {
        return new Flowable<>(rx.flatMap(mapper));
    }

    /** flatMapSingle */
    public <R> Flowable<R> L(Function<? super T, ? extends SingleSource<? extends R>> mapper) {
        return new Flowable<>(rx.flatMapSingle(mapper));
    }

    /** ignoreElements */
    public Completable Q() {
        return new Completable(rx.ignoreElements());
    }

    /** delay */
    public Flowable<T> q(long time, TimeUnit unit) {
        return new Flowable<>(rx.delay(time, unit));
    }

    /** doOnError */
    public Flowable<T> v(Consumer<? super Throwable> onError) {
        return new Flowable<>(rx.doOnError(onError));
    }

    /** doOnNext */
    public Flowable<T> w(Consumer<? super T> onNext) {
        return new Flowable<>(rx.doOnNext(onNext));
    }

    /** observeOn */
    public Flowable<T> X(Scheduler scheduler) {
        return new Flowable<>(rx.observeOn(scheduler));
    }

    /** retry(Predicate) */
    public Flowable<T> i0(Predicate<? super Throwable> predicate) {
        return new Flowable<>(rx.retry(predicate));
    }

    /** retryWhen: the handler gets the stream of errors (a raw Publisher result fits the casts at the call sites) */
    @SuppressWarnings("rawtypes")
    public Flowable<T> j0(Function<? super f_2<Throwable>, ? extends Publisher> handler) {
        return new Flowable<>(rx.retryWhen(errors -> handler.apply(new Flowable<>(errors))));
    }

    /** subscribeOn */
    public Flowable<T> r0(Scheduler scheduler) {
        return new Flowable<>(rx.subscribeOn(scheduler));
    }

    /** subscribe(onNext, onError) */
    public s8.Disposable n0(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return s8.Disposable.wrap(rx.subscribe(onNext, onError));
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        rx.subscribe(subscriber);
    }
}
