// Stand-in for the reactive library's Disposable (plain name of b_2): wraps RxJava 3's Disposable.
package s8;

public interface Disposable extends b_2 {

    static Disposable wrap(io.reactivex.rxjava3.disposables.Disposable rx) {
        return new Disposable() {
            @Override
            public void dispose() {
                rx.dispose();
            }

            @Override
            public boolean isDisposed() {
                return rx.isDisposed();
            }
        };
    }
}
