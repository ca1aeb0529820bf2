package crewtypes;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The crew type the client has chosen (null: none, the catalogue's default applies).
 */
public class CrewTypeHolder {

    private static final CrewTypeHolder INSTANCE = new CrewTypeHolder();

    private CrewType crewType;

    public static CrewTypeHolder getInstance() {
        return INSTANCE;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }
}
