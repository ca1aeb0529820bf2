package crew;

/**
 * The crew assigned to an order, as the server sends it.
 */
public class CrewInfo {

    private String driverName;
    private String car;
    private String plate;
    private String phone;

    public String getDriverName() {
        return driverName;
    }

    public String getCar() {
        return car;
    }

    public String getPlate() {
        return plate;
    }

    public String getPhone() {
        return phone;
    }
}
