// Stand-in for the reactive library's Function (obfuscated name f_2): RxJava 3's Function.
package v8;

public interface f_2<T, R> extends io.reactivex.rxjava3.functions.Function<T, R> {
}
