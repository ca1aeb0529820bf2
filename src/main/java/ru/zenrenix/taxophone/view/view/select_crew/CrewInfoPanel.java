/*
 * A top bar that shows either the place picked on the map or the driver's location, plus a button
 * that switches between the two. driverLocationEnabled picks which location and text are shown;
 * workMode picks the switch button's label. setWorkMode sets both together, but
 * setDriverLocationEnabled changes only the first. The location setters refresh at once, while
 * setWorkMode and setTopBarTitle do not, so refresh must follow them before the change shows.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.SlidingPanel;

/**
 * The top bar over the map in the chat's map mode: the place picked on the map (CHAT) or the
 * driver's location (DRIVER_LOCATION), a switch between the two and the way back to the chat.
 */
public class CrewInfoPanel extends SlidingPanel {

    public interface Listener {
        /** The finish button: leave the map for the chat. */
        void hideChatView();

        /** The back button: back to the chat, its messages read again. */
        void onChatShown();

        void onWorkModeChanged();
    }

    public enum WorkMode {
        CHAT,
        DRIVER_LOCATION
    }

    private final TextView titleView;
    private final TextView locationView;
    private final TextView modeButton;
    private final TextView finishButton;
    private Listener listener;
    /**
     * 0 means no title; refresh then shows empty text.
     */
    @StringRes
    private int title;
    /**
     * Starts as CHAT while driverLocationEnabled starts false, so the two agree from the first
     * refresh.
     */
    private WorkMode workMode = WorkMode.CHAT;
    private Location crewLocation;
    private Location location;
    private boolean driverLocationEnabled;

    public CrewInfoPanel(Context context) {
        super(context);
        inflate(context, R.layout.layout_crew_info_panel, this);
        titleView = findViewById(R.id.crew_info_panel_title);
        locationView = findViewById(R.id.crew_info_panel_location);
        modeButton = findViewById(R.id.crew_info_panel_mode);
        finishButton = findViewById(R.id.crew_info_panel_finish);
        findViewById(R.id.crew_info_panel_back).setOnClickListener(v -> listener.onChatShown());
        finishButton.setOnClickListener(v -> listener.hideChatView());
        modeButton.setOnClickListener(v -> switchMode());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        // No refresh happens here; switchMode calls refresh itself, and other callers must do the
        // same.
        driverLocationEnabled = workMode == WorkMode.DRIVER_LOCATION;
    }

    public void setTopBarTitle(@StringRes int title) {
        this.title = title;
    }

    public void setCrewLocation(Location crewLocation) {
        this.crewLocation = crewLocation;
        refresh();
    }

    public void setLocation(Location location) {
        this.location = location;
        refresh();
    }

    public void setDriverLocationEnabled(boolean enabled) {
        driverLocationEnabled = enabled;
        refresh();
    }

    public void setFinishButtonEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }

    public void refresh() {
        titleView.setText(title == 0 ? "" : getContext().getString(title));
        // With driverLocationEnabled true and crewLocation null, the no-driver text shows. With it
        // false and location set, the place text shows with that location's latitude and
        // longitude.
        Location shown = driverLocationEnabled ? crewLocation : location;
        locationView.setText(shown == null
                ? getContext().getString(driverLocationEnabled ? R.string.crew_info_panel_no_driver : R.string.crew_info_panel_no_place)
                : getContext().getString(driverLocationEnabled ? R.string.crew_info_panel_driver : R.string.crew_info_panel_place,
                        shown.getLatitude(), shown.getLongitude()));
        // The button names the other mode: in DRIVER_LOCATION it offers the place, otherwise the
        // driver.
        modeButton.setText(workMode == WorkMode.DRIVER_LOCATION ? R.string.crew_info_panel_show_place : R.string.crew_info_panel_show_driver);
    }

    private void switchMode() {
        // The mode is toggled and shown before the listener hears of it, so the listener reads the
        // new mode through getWorkMode.
        setWorkMode(workMode == WorkMode.DRIVER_LOCATION ? WorkMode.CHAT : WorkMode.DRIVER_LOCATION);
        refresh();
        listener.onWorkModeChanged();
    }
}
