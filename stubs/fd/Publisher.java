// Stand-in for the reactive library's Publisher (plain name of a_2): the Reactive Streams Publisher.
package fd;

public interface Publisher<T> extends a_2<T> {
}
