package timers;

/**
 * A type the order screen declares a field of and never uses.
 */
public class SecondaryTimer {
}
