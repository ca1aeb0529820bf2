package tariffs;

/**
 * A tariff item of an order, as the server reports it.
 */
public class TariffItem {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
