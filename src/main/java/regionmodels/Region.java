package regionmodels;

/**
 * A service region of the taxi.
 */
public class Region {

    private final int id;

    public Region(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
