// Stand-in for the reactive library's Disposable (obfuscated name b_2): RxJava 3's Disposable.
package s8;

public interface b_2 extends io.reactivex.rxjava3.disposables.Disposable {

    /** dispose */
    default void e() {
        dispose();
    }

    /** isDisposed */
    default boolean k() {
        return isDisposed();
    }
}
