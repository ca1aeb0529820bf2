package models;

import java.util.List;

import tariffs.TariffOption;

/**
 * The order being composed: the tariffs offered for it.
 */
public class OrderConfig {

    private final List<TariffOption> tariffs;

    public OrderConfig(List<TariffOption> tariffs) {
        this.tariffs = tariffs;
    }

    public List<TariffOption> getTariffs() {
        return tariffs;
    }

    public TariffOption getFirstOption() {
        return tariffs != null && tariffs.size() > 0 ? tariffs.get(0) : null;
    }

    public TariffOption getSecondOption() {
        return tariffs != null && tariffs.size() > 1 ? tariffs.get(1) : null;
    }
}
