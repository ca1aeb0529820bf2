package regions;

import config.AppConfig;
import regionmodels.Region;

/**
 * The region the client is served in: the one of the last created order.
 */
public class RegionProvider {

    private static final RegionProvider INSTANCE = new RegionProvider();

    public static RegionProvider getInstance() {
        return INSTANCE;
    }

    public Region getCurrentRegion() {
        return new Region(AppConfig.getInstance().getRegionId());
    }
}
