package ne;

/**
 * The referral the user joined with, as the server reports it: the inviting code and whether it
 * still earns its reward (it does until the user's first paid trip).
 */
public class ReferralInfo {

    private String code;
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public String getCode() {
        return code;
    }
}
