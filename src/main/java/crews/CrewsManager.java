package crews;

import java.util.List;

import io.reactivex.rxjava3.core.Single;
import session.TaxiSession;
import taxi.TaxiOrder;

/**
 * The crew list and its selection; {@link TaxiSession} keeps both.
 */
public class CrewsManager {

    private static final CrewsManager INSTANCE = new CrewsManager();

    public static CrewsManager getInstance() {
        return INSTANCE;
    }

    public List<TaxiOrder> getCrews() {
        return TaxiSession.getInstance().getTaxiOrders();
    }

    /** Asks the server for the crews on offer now. */
    public Single<List<TaxiOrder>> loadCrews() {
        return TaxiSession.getInstance().loadCrews();
    }

    public boolean hasSelectedCrew() {
        return TaxiSession.getInstance().isCrewSelected();
    }

    public void setSelectedFromList(boolean selected) {
        TaxiSession.getInstance().setCrewSelected(selected);
    }
}
