package ru.zenrenix.taxophone.view.view.map.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The layer over the map that takes its touches: while map interaction is on it hands each touch
 * to the listener (which passes it to the map); a long press is reported while long press is on;
 * a tap while interaction is off is handed on as a tap for the sheet.
 */
public class MapViewTouchableLayer extends FrameLayout {

    public interface Listener {
        void onMapTouch(MotionEvent event);

        void onMapLongPress(MotionEvent event);

        /** A tap on the map while it takes no touches; {@code event} is the listener's own copy. */
        void simulateTouch(MotionEvent event);
    }

    private final GestureDetector gestures;
    private Listener listener;
    private boolean mapUserInteractionEnabled;
    private boolean longPressable;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressable && listener != null) {
                    listener.onMapLongPress(e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!mapUserInteractionEnabled && listener != null) {
                    listener.simulateTouch(MotionEvent.obtain(e));
                }
                return false;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        if (mapUserInteractionEnabled) {
            listener.onMapTouch(event);
        }
        gestures.onTouchEvent(event);
        return true;
    }
}
