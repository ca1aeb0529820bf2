package tracking;

/**
 * Names the screens are reported to analytics under.
 */
public class ScreenNames {

    public static final String SELECT_CREW = "select_crew";
    public static final String FINISH_ORDER = "finish_order";
}
