// Stand-in for the reactive library's CompositeDisposable (obfuscated name a_2): wraps RxJava 3's.
package s8;

public class a_2 implements b_2 {
    private final io.reactivex.rxjava3.disposables.CompositeDisposable rx =
            new io.reactivex.rxjava3.disposables.CompositeDisposable();

    /** add */
    public boolean a(b_2 disposable) {
        return rx.add(disposable);
    }

    /** clear: disposes what was added; later adds still work */
    public void f() {
        rx.clear();
    }

    @Override
    public void dispose() {
        rx.dispose();
    }

    @Override
    public boolean isDisposed() {
        return rx.isDisposed();
    }
}
