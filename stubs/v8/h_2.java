// Stand-in for the reactive library's Predicate (obfuscated name h_2): RxJava 3's Predicate.
package v8;

public interface h_2<T> extends io.reactivex.rxjava3.functions.Predicate<T> {
}
