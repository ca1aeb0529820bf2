package xg;

/**
 * A paid service of an order (a requirement it carries, such as tips), as the server reports it.
 */
public class OrderServiceItem {

    /** The requirement's id. */
    private int id;
    /** Null when the service carries no sum. */
    private Double sum;

    public int getId() {
        return id;
    }

    public Double getSum() {
        return sum;
    }
}
