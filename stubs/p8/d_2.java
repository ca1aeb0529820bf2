// Stand-in for the reactive library's CompletableSource (obfuscated name d_2): RxJava 3's CompletableSource.
package p8;

public interface d_2 extends io.reactivex.rxjava3.core.CompletableSource {
}
