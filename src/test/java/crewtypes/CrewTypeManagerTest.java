package crewtypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/** The crew-type switch as SelectCrewActivity works it when an order ends and the screen exits. */
public class CrewTypeManagerTest {

    private final CrewTypeManager manager = CrewTypeManager.getInstance();

    @Test
    public void singleOrderAndTemporaryTypesExpireWithTheirOrder() {
        assertEquals(CrewTypesProvider.DEFAULT_CREW_TYPE_ID, orderWith(4));  // First ride: single order
        assertEquals(CrewTypesProvider.DEFAULT_CREW_TYPE_ID, orderWith(5));  // Holiday: temporary
        assertEquals(2, orderWith(2));  // Comfort stays chosen
    }

    /** Chooses the type, ends an order as onOrderFinished does, exits as the screen does; gives the type then selected. */
    private int orderWith(int crewTypeId) {
        CrewTypeHolder.getInstance().setCrewType(CrewTypesProvider.getInstance().getCrewType(crewTypeId));
        CrewType current = manager.getSelectedCrewType();
        if (current.isSingleOrder() || current.isTemporary()) {
            manager.setTypeExpired(true);
        }
        if (manager.isPending()) {
            manager.setPending(false);
            manager.clear();
        }
        return manager.getSelectedCrewType().getId();
    }
}
