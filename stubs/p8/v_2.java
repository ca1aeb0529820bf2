// Stand-in for the reactive library's SingleSource (obfuscated name v_2): RxJava 3's SingleSource.
package p8;

public interface v_2<T> extends io.reactivex.rxjava3.core.SingleSource<T> {
}
