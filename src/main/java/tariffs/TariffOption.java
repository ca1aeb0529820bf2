package tariffs;

/**
 * A tariff offered for an order.
 */
public class TariffOption {

    private final boolean enabled;

    public TariffOption(boolean enabled) {
        this.enabled = enabled;
    }

    /** An option made from an order's tariff item takes the item's flag. */
    public TariffOption(TariffItem item) {
        this(item.isEnabled());
    }

    public boolean isEnabled() {
        return enabled;
    }
}
