// Stand-in for the reactive library's Observable (plain name of o_2): wraps RxJava 3.
package p8;

public class Observable<T> extends o_2<T> {

    protected Observable(io.reactivex.rxjava3.core.Observable<T> rx) {
        super(rx);
    }
}
