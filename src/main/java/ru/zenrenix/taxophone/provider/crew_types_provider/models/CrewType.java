package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * A crew type (tariff class) the client can order.
 */
public class CrewType {

    private int id;
    private String name;
    /** Offered for one order only; it expires once that order ends. */
    private boolean singleOrder;
    /** Offered for a limited time; it expires once the order ends. */
    private boolean temporary;
    /** May be paid without cash. */
    private boolean cashless;
    /** The ride costs nothing. */
    private boolean free;

    public CrewType(int id, String name, boolean singleOrder, boolean temporary, boolean cashless, boolean free) {
        this.id = id;
        this.name = name;
        this.singleOrder = singleOrder;
        this.temporary = temporary;
        this.cashless = cashless;
        this.free = free;
    }

    public int getId() {
        return id;
    }

    public boolean isSingleOrder() {
        return singleOrder;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isFree() {
        return free;
    }
}
