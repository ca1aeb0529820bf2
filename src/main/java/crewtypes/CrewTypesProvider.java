package crewtypes;

import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The app's catalogue of crew types.
 */
public class CrewTypesProvider {

    /** The crew type selected when the client has chosen none. */
    public static final int DEFAULT_CREW_TYPE_ID = 1;

    private static final CrewTypesProvider INSTANCE = new CrewTypesProvider();

    // id, name, single order, temporary, cashless, free
    private final List<CrewType> crewTypes = Arrays.asList(
            new CrewType(1, "Economy", false, false, true, false),
            new CrewType(2, "Comfort", false, false, true, false),
            new CrewType(3, "Minivan", false, false, false, false),
            new CrewType(4, "First ride", true, false, true, true),
            new CrewType(5, "Holiday", false, true, true, false));

    public static CrewTypesProvider getInstance() {
        return INSTANCE;
    }

    /** Null when the catalogue has no such id. */
    public CrewType getCrewType(int id) {
        for (CrewType crewType : crewTypes) {
            if (crewType.getId() == id) {
                return crewType;
            }
        }
        return null;
    }

    public CrewType getSelectedCrewType() {
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }
}
