package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

/**
 * The preliminary cost of an order for one crew type.
 */
public class PreliminaryCostResult {

    private double cost;

    public double getCost() {
        return cost;
    }
}
