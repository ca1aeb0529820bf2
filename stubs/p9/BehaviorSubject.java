// Stand-in for the reactive library's BehaviorSubject: wraps RxJava 3's BehaviorSubject.
package p9;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public final class BehaviorSubject<T> extends p8.Observable<T> implements Observer<T> {
    private final io.reactivex.rxjava3.subjects.BehaviorSubject<T> subject;

    private BehaviorSubject(io.reactivex.rxjava3.subjects.BehaviorSubject<T> subject) {
        super(subject);
        this.subject = subject;
    }

    public static <T> BehaviorSubject<T> create() {
        return new BehaviorSubject<>(io.reactivex.rxjava3.subjects.BehaviorSubject.create());
    }

    @Override
    public void onSubscribe(Disposable d) {
        subject.onSubscribe(d);
    }

    @Override
    public void onNext(T value) {
        subject.onNext(value);
    }

    @Override
    public void onError(Throwable error) {
        subject.onError(error);
    }

    @Override
    public void onComplete() {
        subject.onComplete();
    }
}
