// Stand-in for the reactive library's ObservableSource (obfuscated name p_2): RxJava 3's ObservableSource.
package p8;

public interface p_2<T> extends io.reactivex.rxjava3.core.ObservableSource<T> {
}
