package tracking;

/**
 * A type the order screen declares a field of and never uses.
 */
public class StateHolder {
}
