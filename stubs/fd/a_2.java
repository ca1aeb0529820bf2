// Stand-in for the reactive library's Publisher (obfuscated name a_2): the Reactive Streams Publisher.
package fd;

public interface a_2<T> extends org.reactivestreams.Publisher<T> {
}
