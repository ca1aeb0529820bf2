// Stand-in for the reactive library's Completable (obfuscated name b_2): wraps RxJava 3.
package p8;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Supplier;

public class b_2 implements d_2 {
    final io.reactivex.rxjava3.core.Completable rx;

    b_2(io.reactivex.rxjava3.core.Completable rx) {
        this.rx = rx;
    }

    public static Completable fromAction(Action action) {
        return new Completable(io.reactivex.rxjava3.core.Completable.fromAction(action));
    }

    /** complete */
    public static Completable h() {
        return new Completable(io.reactivex.rxjava3.core.Completable.complete());
    }

    /** defer */
    public static Completable i(Supplier<? extends CompletableSource> supplier) {
        return new Completable(io.reactivex.rxjava3.core.Completable.defer(supplier));
    }

    /** timer */
    public static Completable E(long delay, TimeUnit unit) {
        return new Completable(io.reactivex.rxjava3.core.Completable.timer(delay, unit));
    }

    /** andThen(CompletableSource) */
    public Completable e(CompletableSource next) {
        return new Completable(rx.andThen(next));
    }

    /** andThen(Publisher) */
    public <T> Flowable<T> f(Publisher<T> next) {
        return new Flowable<>(rx.andThen(next));
    }

    /** andThen(SingleSource) */
    public <T> Single<T> g(SingleSource<T> next) {
        return new Single<>(rx.andThen(next));
    }

    /** doOnComplete */
    public Completable m(Action onComplete) {
        return new Completable(rx.doOnComplete(onComplete));
    }

    /** observeOn */
    public Completable u(Scheduler scheduler) {
        return new Completable(rx.observeOn(scheduler));
    }

    /** subscribe(onComplete) */
    public s8.Disposable A(Action onComplete) {
        return s8.Disposable.wrap(rx.subscribe(onComplete));
    }

    /** subscribe(onComplete, onError) */
    public s8.Disposable B(Action onComplete, Consumer<? super Throwable> onError) {
        return s8.Disposable.wrap(rx.subscribe(onComplete, onError));
    }

    /** subscribeOn */
    public Completable D(Scheduler scheduler) {
        return new Completable(rx.subscribeOn(scheduler));
    }

    @Override
    public void subscribe(CompletableObserver observer) {
        rx.subscribe(observer);
    }
}
