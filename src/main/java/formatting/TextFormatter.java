package formatting;

import crew.CrewInfo;

/**
 * Texts the app shares.
 */
public class TextFormatter {

    private static final TextFormatter INSTANCE = new TextFormatter();

    public static TextFormatter getInstance() {
        return INSTANCE;
    }

    /** The crew as the client shares it: driver, car and plate. */
    public String format(CrewInfo crew) {
        return crew.getDriverName() + ", " + crew.getCar() + ", " + crew.getPlate();
    }
}
