// Stand-in for the Android schedulers (plain name of a_2): posts RxJava 3 work to the main Looper.
package r8;

public class AndroidSchedulers extends a_2 {
}
