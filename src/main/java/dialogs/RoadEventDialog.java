/*
 * Shows a road event's kind in a MessageDialog whose title and button come from fixed resources;
 * the event must be set before the dialog is built.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Arrays;

import roadeventmodels.RoadEvent;
import ru.zenrenix.taxophone.R;

/** Shows what a road event on the map is. */
public class RoadEventDialog extends MessageDialog {
    private RoadEvent roadEvent;

    public RoadEventDialog() {
        setTitleRes(R.string.road_event_dialog_title);
        setButtonRes(R.string.road_event_dialog_ok);
    }

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Looks up the type in ChatCallback.TYPES, which shares its order with the name array. For
        // example, "police" gives 1 and the second name is shown, while an unknown type gives -1
        // and the raw type string is shown.
        int index = Arrays.asList(ChatCallback.TYPES).indexOf(roadEvent.getType());
        setMessage(index >= 0 ? getResources().getStringArray(R.array.road_event_type_names)[index] : roadEvent.getType());
        return super.onCreateDialog(savedInstanceState);
    }
}
