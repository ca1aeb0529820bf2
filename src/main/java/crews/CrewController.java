package crews;

import session.TaxiSession;

/**
 * Resets the crew list and selection ({@link TaxiSession}).
 */
public class CrewController {

    private static final CrewController INSTANCE = new CrewController();

    public static CrewController getInstance() {
        return INSTANCE;
    }

    public void reset() {
        TaxiSession.getInstance().reset();
    }
}
