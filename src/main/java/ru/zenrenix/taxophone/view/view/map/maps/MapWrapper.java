package ru.zenrenix.taxophone.view.view.map.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import location.LocationProvider;
import models.GeoPoint;
import models.MapPoint;
import orders.OrderManager;
import ordermodel.CrewTab;
import ordermodel.OrderEvent;
import orderdata.RouteInfo;
import ru.zenrenix.taxophone.R;
import roadeventmodels.RoadEvent;
import states.MarkersDisplayType;
import states.PinPointType;

/**
 * The order screen's map. It keeps the map's state: the camera (centre, zoom, bottom padding),
 * which markers it shows, the order being edited and the address picked by moving it, what may be
 * geocoded, and whether it runs. No map engine is built in: the map itself is drawn as a plain
 * placeholder (a flat ground, the name of the markers shown and the road events' types), the
 * camera moves by dragging, to a point, to the route's points and to the route point being picked,
 * and a screen point is turned into a map point on a flat projection. When the camera stops (moved by hand or to a point) the
 * address under the centre is "geocoded": the listener hears it started and finished; no address
 * is looked up.
 */
public class MapWrapper extends FrameLayout {

    public interface Listener {
        /** Once, after the map is first shown. */
        void onMapReady();

        void onMapResume();

        /** Geocoding of the camera's centre has started. */
        void disableFooterButton();

        void onGeocodeFinished();

        /** The device's position, reported when the map resumes. */
        void onLocationChanged(GeoPoint location);

        /** A marker was tapped: the crew id, or -105 for a road event. */
        void onOrderEvent(OrderEvent event);
    }

    private static final float DEFAULT_ZOOM = 15f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final float markerRadius;
    private List<RoadEvent> roadEvents = new ArrayList<>();
    private Listener listener;
    private MarkersDisplayType markersDisplayingType;
    private CrewTab selectedListTab;
    private boolean crewsShown;
    private boolean needToUpdateCrews;
    private PinPointType addressTypeToSelectByMoving;
    private RouteInfo updatedOrderWorkCopy;
    private final GeoPoint center = new GeoPoint();
    private float zoom = DEFAULT_ZOOM;
    private int bottomPadding;
    private boolean shouldUseCoordinatesCorrection;
    private boolean canGeocodeFromCurrentPosition;
    private boolean canGeocodeFromMapPosition;
    private boolean userInteracted;
    private boolean paused;
    private boolean readyReported;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapWrapper(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 230, 223));
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        markerRadius = 24 * getResources().getDisplayMetrics().density;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ---- markers

    public void setMarkersDisplayingType(MarkersDisplayType type) {
        markersDisplayingType = type;
    }

    public MarkersDisplayType getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    /** Redraws the map and its markers; a paused map is not redrawn. */
    public void refresh() {
        if (!paused) {
            invalidate();
        }
    }

    public void updateMarkers() {
        refresh();
    }

    public void refreshView() {
        refresh();
    }

    public void invalidateMap() {
        refresh();
    }

    /** Unmarks the picked crew; which crew is picked is the order's. */
    public void clearSelection() {
        refresh();
    }

    public void showCrews() {
        crewsShown = true;
        refresh();
    }

    /** Crews are loaded again before they show. */
    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    public void refreshCrews() {
        needToUpdateCrews = false;
        showCrews();
    }

    public void resetCrewMarkers() {
        crewsShown = false;
        setNeedToUpdateCrews(true);
        refresh();
    }

    public void clearMarkers() {
        crewsShown = false;
        refresh();
    }

    /** The road events loaded, shown as markers; a tap on one is handed to the listener. */
    public void setRoadEvents(List<RoadEvent> events) {
        roadEvents = events;
        refresh();
    }

    /** The crew list's tab, whose crews the map shows. */
    public void setSelectedListTab(CrewTab tab) {
        selectedListTab = tab;
        refresh();
    }

    // ---- camera

    /** Centres the camera on the point at once (the placeholder has no camera animation). */
    public void moveCamera(GeoPoint point, boolean animate) {
        center.setLatitude(point.getLatitude());
        center.setLongitude(point.getLongitude());
        refresh();
        onCameraIdle(false);
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        refresh();
    }

    public void resetZoom() {
        setZoom(DEFAULT_ZOOM);
    }

    /** Fits the camera to the route's points (the route edited, else the order's), at the default zoom at most. */
    public void updateBounds() {
        RouteInfo route = updatedOrderWorkCopy != null ? updatedOrderWorkCopy : OrderManager.getInstance().getRoute();
        if (route == null || route.getPointsCount() == 0) {
            resetZoom();
            return;
        }
        double south = 90, north = -90, west = 180, east = -180;
        for (GeoPoint point : route.getPoints()) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        center.setLongitude((west + east) / 2);
        float top = getResources().getDimension(R.dimen.select_crew_button_size) + 2 * getResources().getDimension(R.dimen.select_crew_margin);  // the top bar
        float height = centerY() * 2 - top;
        double fit = DEFAULT_ZOOM;
        if (getWidth() > 0 && height > 0) {  // laid out: the route takes two thirds of the map between the top bar and the sheet
            double span = Math.max((east - west) / getWidth(), (north - south) / height);
            fit = Math.min(DEFAULT_ZOOM, Math.log(360 * 2 / 3.0 / (256 * span)) / Math.log(2));
        }
        setZoom((float) fit);
        center.setLatitude((south + north) / 2 + (height > 0 ? top / 2 * degreesPerPixel() : 0));  // the route's middle at that band's middle
    }

    public void zoomToCrews() {
        updateBounds();
    }

    /** The height the sheet covers at the bottom: the centre of the map is above it; the route is fitted again above a new height (not while a point is picked). */
    public void setBottomPadding(int px) {
        boolean changed = px != bottomPadding;
        bottomPadding = px;
        if (changed && addressTypeToSelectByMoving == null) {
            updateBounds();
        }
        refresh();
    }

    /** Whether the bottom padding shifts the centre (and the screen-to-map projection). */
    public void setShouldUseCoordinatesCorrection(boolean correction) {
        shouldUseCoordinatesCorrection = correction;
    }

    public MapPoint screenToMapPoint(float x, float y) {
        double perPixel = degreesPerPixel();
        MapPoint point = new MapPoint();
        point.setLongitude(center.getLongitude() + (x - getWidth() / 2f) * perPixel);
        point.setLatitude(center.getLatitude() - (y - centerY()) * perPixel);
        return point;
    }

    // ---- geocoding and address picking

    public void setCanGeocodeFromCurrentPosition(boolean can) {
        canGeocodeFromCurrentPosition = can;
    }

    public void setCanGeocodeFromMapPosition(boolean can) {
        canGeocodeFromMapPosition = can;
    }

    /** The route point that moving the map picks; null for none. */
    public void setAddressTypeToSelectByMoving(PinPointType type) {
        addressTypeToSelectByMoving = type;
        if (type != null && updatedOrderWorkCopy != null && updatedOrderWorkCopy.getPointsCount() > 0) {
            List<GeoPoint> points = updatedOrderWorkCopy.getPoints();
            GeoPoint point = points.get(type == PinPointType.DEPARTURE ? 0 : points.size() - 1);
            zoom = DEFAULT_ZOOM;
            center.setLatitude(point.getLatitude() + (getHeight() / 2f - centerY()) * degreesPerPixel());  // the point under the pin
            center.setLongitude(point.getLongitude());
            refresh();
        }
    }

    /** The route edited; the camera is fitted to it. */
    public void setUpdatedOrderWorkCopy(RouteInfo workCopy) {
        updatedOrderWorkCopy = workCopy;
        updateBounds();
    }

    // ---- state and lifecycle

    /** Shown, or hidden with its place kept. */
    public void setMapVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** Whether the client has touched the map since it was last set. */
    public void setUserInteracted(boolean interacted) {
        userInteracted = interacted;
    }

    /** Runs the map again and reports the device's last known position. */
    public void resumeMap() {
        paused = false;
        refresh();
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && listener != null) {
            GeoPoint point = new GeoPoint();
            point.setLatitude(location.getLatitude());
            point.setLongitude(location.getLongitude());
            listener.onLocationChanged(point);
        }
        if (listener != null) {
            listener.onMapResume();
        }
    }

    /** Stops redrawing and reporting until resumed. */
    public void pauseMap() {
        paused = true;
    }

    public void stopMap() {
        pauseMap();
    }

    public void release() {
        pauseMap();
    }

    /** Nothing to stop: the placeholder draws only when changed and reports the position only on resume. */
    public void stopLocationUpdates() {
    }

    public void pauseTracking() {
        stopLocationUpdates();
    }

    public void pauseRendering() {
        stopLocationUpdates();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!readyReported) {
            readyReported = true;
            post(() -> {
                updateBounds();
                if (listener != null) {
                    listener.onMapReady();
                }
            });
        }
    }

    /** A drag moves the camera; when it ends the camera stops. A tap on a road event's marker opens it (-105). */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (dragging || Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    double perPixel = degreesPerPixel();
                    center.setLongitude(center.getLongitude() - dx * perPixel);
                    center.setLatitude(center.getLatitude() + dy * perPixel);
                    lastX = event.getX();
                    lastY = event.getY();
                    refresh();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    onCameraIdle(true);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                    for (RoadEvent roadEvent : roadEvents) {
                        float[] at = toScreen(roadEvent);
                        if (Math.hypot(at[0] - event.getX(), at[1] - event.getY()) < markerRadius) {
                            listener.onOrderEvent(new OrderEvent(-105, roadEvent.getId()));
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (markersDisplayingType != null) {
            String label = addressTypeToSelectByMoving != null
                    ? markersDisplayingType + " " + addressTypeToSelectByMoving : markersDisplayingType.name();
            canvas.drawText(label, getWidth() / 2f, centerY(), textPaint);
        }
        for (RoadEvent roadEvent : roadEvents) {
            float[] at = toScreen(roadEvent);
            canvas.drawText(roadEvent.getType(), at[0], at[1], textPaint);
        }
    }

    private void onCameraIdle(boolean movedByHand) {
        if (listener != null && !paused
                && (movedByHand ? canGeocodeFromMapPosition : canGeocodeFromCurrentPosition)) {
            listener.disableFooterButton();
            listener.onGeocodeFinished();
        }
    }

    /** The screen point of a map point: the inverse of screenToMapPoint. */
    private float[] toScreen(GeoPoint point) {
        double perPixel = degreesPerPixel();
        return new float[] {(float) (getWidth() / 2f + (point.getLongitude() - center.getLongitude()) / perPixel),
                (float) (centerY() - (point.getLatitude() - center.getLatitude()) / perPixel)};
    }

    private float centerY() {
        return (getHeight() - (shouldUseCoordinatesCorrection ? bottomPadding : 0)) / 2f;
    }

    /** On a flat projection: 360 degrees span 256 pixels at zoom 0, half as many at each level. */
    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, zoom));
    }
}
