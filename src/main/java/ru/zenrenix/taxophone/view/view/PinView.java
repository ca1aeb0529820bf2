package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import models.GeoPoint;
import orderdata.RouteInfo;
import ru.zenrenix.taxophone.R;

/**
 * The pin in the map's centre for picking an address by moving the map: which route point it
 * sets (0 departure, 1 arrival, 2 a stop between), raised while the map moves, and whether the
 * address under it is still being looked up.
 */
public class PinView extends FrameLayout {

    /** UPDATE_ORDER: the pin sets a point of an order being edited. */
    public enum DisplayType {
        UPDATE_ORDER
    }

    private static final String[] POINT_LABELS = {"A", "B", "•"};

    private final View pin;
    private final TextView labelView;
    private final View geocodingView;
    private DisplayType displayType;
    private boolean animated;
    private int point;
    private RouteInfo workCopy;
    private GeoPoint address;
    private boolean geocodeInProgress;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_pin_view, this);
        pin = findViewById(R.id.pin_view_pin);
        labelView = findViewById(R.id.pin_view_label);
        geocodingView = findViewById(R.id.pin_view_geocoding);
        refresh();
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setPoint(int point) {
        this.point = point;
        refresh();
    }

    /** The route being edited; the pin edits one of its points. */
    public void setUpdatedOrderWorkCopy(RouteInfo workCopy) {
        this.workCopy = workCopy;
    }

    public boolean isAddressEditing() {
        return displayType == DisplayType.UPDATE_ORDER && workCopy != null;
    }

    /** The address found under the pin for the edited order; null until one is. */
    public GeoPoint getAddressForUpdatingOrder() {
        return address;
    }

    public void updateAddress(GeoPoint address) {
        this.address = address;
    }

    public void setGeocodeInProgress(boolean inProgress) {
        geocodeInProgress = inProgress;
        refresh();
    }

    public boolean isGeocodeInProgress() {
        return geocodeInProgress;
    }

    /** Raises the pin while the map is moved, lowers it when it stops. */
    public void showPinState(boolean raised) {
        float y = raised ? -pin.getHeight() / 2f : 0f;
        if (animated) {
            pin.animate().translationY(y).setDuration(150).start();
        } else {
            pin.setTranslationY(y);
        }
    }

    public boolean isPinVisible() {
        return getVisibility() == VISIBLE;
    }

    /** Ends the look-up (the pin blinks when animated) and runs {@code endAction}; the pin stays, marking the place picked. */
    public void animateAway(Runnable endAction) {
        if (!animated) {
            endAction.run();
            return;
        }
        animate().alpha(0f).setDuration(150).withEndAction(() -> {
            setAlpha(1f);
            endAction.run();
        }).start();
    }

    public void reset() {
        workCopy = null;
        address = null;
        geocodeInProgress = false;
        point = 0;
        showPinState(false);
        refresh();
    }

    public void refresh() {
        labelView.setText(POINT_LABELS[point]);
        geocodingView.setVisibility(geocodeInProgress ? VISIBLE : INVISIBLE);
    }
}
