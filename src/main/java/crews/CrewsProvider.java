package crews;

/**
 * Whether the crews of the order screen have been loaded.
 */
public class CrewsProvider {

    private static final CrewsProvider INSTANCE = new CrewsProvider();

    private boolean crewsLoaded;

    public static CrewsProvider getInstance() {
        return INSTANCE;
    }

    public void setCrewsLoaded(boolean loaded) {
        crewsLoaded = loaded;
    }
}
