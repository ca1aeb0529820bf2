package requirements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The requirements the client has chosen, per crew type.
 */
public class RequirementsProvider {

    private static final RequirementsProvider INSTANCE = new RequirementsProvider();

    private final Map<Integer, List<Requirement>> requirements = new HashMap<>();

    public static RequirementsProvider getInstance() {
        return INSTANCE;
    }

    /** The live list for the crew type; adding to it chooses a requirement. */
    public List<Requirement> getRequirements(CrewType crewType) {
        return requirements.computeIfAbsent(crewType.getId(), id -> new ArrayList<>());
    }

    /** The requirement an order's tips are booked under. */
    public static final int TIPS_REQUIREMENT_ID = 100;

    /** The tips requirement of the crew type; every crew type takes tips. */
    public Requirement getTipsRequirement(CrewType crewType) {
        return new Requirement(TIPS_REQUIREMENT_ID);
    }
}
