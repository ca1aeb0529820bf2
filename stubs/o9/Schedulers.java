// Stand-in for the reactive library's Schedulers (plain name of a_2): RxJava 3's Schedulers.
package o9;

public class Schedulers extends a_2 {
}
