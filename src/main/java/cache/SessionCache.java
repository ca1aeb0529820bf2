package cache;

import session.TaxiSession;

/**
 * The session's cached crew offers, kept by {@link TaxiSession}.
 */
public class SessionCache {

    private static final SessionCache INSTANCE = new SessionCache();

    public static SessionCache getInstance() {
        return INSTANCE;
    }

    public void clear() {
        TaxiSession.getInstance().reset();
    }
}
