package badges;

/**
 * The number shown on the launcher icon.
 */
public class BadgeCounter {

    private static final BadgeCounter INSTANCE = new BadgeCounter();

    private int count;

    public static BadgeCounter getInstance() {
        return INSTANCE;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
