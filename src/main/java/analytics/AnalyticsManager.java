package analytics;

/** The name the payment views use for {@link Analytics}. */
public class AnalyticsManager extends Analytics {
}
