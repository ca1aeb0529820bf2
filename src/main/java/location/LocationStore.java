package location;

/**
 * The name the order screen writes the device's position under: {@link LocationProvider}.
 */
public class LocationStore extends LocationProvider {
}
