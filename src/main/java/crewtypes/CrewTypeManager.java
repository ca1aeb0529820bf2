package crewtypes;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The selected crew type. A single-order or temporary type expires when its order ends; the
 * screen then clears the choice on its way out, and the default type applies again.
 */
public class CrewTypeManager {

    private static final CrewTypeManager INSTANCE = new CrewTypeManager();

    /** The choice is due to be cleared. */
    private boolean pending;

    public static CrewTypeManager getInstance() {
        return INSTANCE;
    }

    /** The chosen crew type, else the catalogue's default. */
    public CrewType getSelectedCrewType() {
        CrewType crewType = CrewTypeHolder.getInstance().getCrewType();
        return crewType != null ? crewType : CrewTypesProvider.getInstance().getCrewType(CrewTypesProvider.DEFAULT_CREW_TYPE_ID);
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /** Drops the chosen crew type. */
    public void clear() {
        CrewTypeHolder.getInstance().setCrewType(null);
    }

    /** An expired type is cleared at the next exit. */
    public void setTypeExpired(boolean expired) {
        setPending(expired);
    }

    public boolean isEnabled() {
        return isPending();
    }

    public void setEnabled(boolean enabled) {
        setPending(enabled);
    }

    public void reset() {
        clear();
    }

    public boolean hasPendingChanges() {
        return isPending();
    }

    public void setHasPendingChanges(boolean pending) {
        setPending(pending);
    }

    /** Clears the choice that is due to be cleared. */
    public void applyPendingChanges() {
        clear();
    }

    public CrewType getCrewType(int id) {
        return CrewTypesProvider.getInstance().getCrewType(id);
    }
}
