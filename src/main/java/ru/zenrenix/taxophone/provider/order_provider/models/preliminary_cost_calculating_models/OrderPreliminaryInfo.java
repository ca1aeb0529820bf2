package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The preliminary cost of an order per crew type; a new one holds no calculation.
 */
public class OrderPreliminaryInfo {

    /** Keyed by crew type id. */
    private final Map<Integer, PreliminaryCostResult> results = new HashMap<>();

    /** Null when this crew type was not calculated. */
    public PreliminaryCostResult getResultForCrewType(CrewType crewType) {
        return results.get(crewType.getId());
    }
}
