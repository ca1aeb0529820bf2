package models;

import java.util.List;

import orderdata.RouteInfo;
import tariffs.TariffOption;

/**
 * The order being composed: the tariffs offered for it, its route and pre-order flag.
 */
public class OrderConfig {

    private List<TariffOption> tariffs;
    private RouteInfo routeInfo;
    private GeoPoint destination;
    /** Id of the zone catalogue the route lies in; null outside all zones (no crew list then). */
    private String zoneCatalog;
    private boolean preOrder;
    private boolean changed;

    public OrderConfig(List<TariffOption> tariffs) {
        this.tariffs = tariffs;
    }

    public List<TariffOption> getTariffs() {
        return tariffs;
    }

    public TariffOption getFirstOption() {
        return tariffs != null && tariffs.size() > 0 ? tariffs.get(0) : null;
    }

    public TariffOption getSecondOption() {
        return tariffs != null && tariffs.size() > 1 ? tariffs.get(1) : null;
    }

    public void setTariffs(List<TariffOption> tariffs) {
        this.tariffs = tariffs;
    }

    /** The order's options are its tariff options. */
    public List<TariffOption> getOptions() {
        return getTariffs();
    }

    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    public RouteInfo getRoute() {
        return getRouteInfo();
    }

    public void setRouteInfo(RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
    }

    public GeoPoint getDestination() {
        return destination;
    }

    public String getZoneCatalog() {
        return zoneCatalog;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    /** Marks the config as edited since it was last sent. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** The order has what crew selection needs: a route with its departure point. */
    public boolean isComplete() {
        return routeInfo != null && routeInfo.getPointsCount() > 0;
    }
}
