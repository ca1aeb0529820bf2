// Stand-in for the reactive library's CompositeDisposable (plain name of a_2): wraps RxJava 3's.
package s8;

public class CompositeDisposable extends a_2 {
}
