package auth;

import session.SessionHolder;

/**
 * Whether the user is signed in: a user session exists.
 */
public class AuthManager {

    private static final AuthManager INSTANCE = new AuthManager();

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    public boolean isAuthorized() {
        return SessionHolder.getInstance().getUserId() != null;
    }
}
