package tariffs;

/**
 * A tariff offered for an order.
 */
public class TariffOption {

    private final boolean enabled;

    public TariffOption(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
