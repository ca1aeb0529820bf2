/*
 * Lists the kinds of road event for the client to report at a map point. Picking one sends the
 * report in the background and tells the listener, and Cancel tells the listener through its other
 * method. The caller sets the point and the listener before showing the dialog. The clicked item's
 * index is looked up in TYPES, so that array must keep the order of the string array.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.CrashLogger;
import models.MapPoint;
import roadevents.RoadEvents;
import ru.zenrenix.taxophone.R;

/** Reports a road event at the long-pressed map point: the client picks what happened. */
public class ChatCallback extends SafeDialogFragment {

    /** The event types, in the order of {@code R.array.road_event_type_names}. */
    public static final String[] TYPES = {"accident", "police", "road_works"};

    public interface Listener {
        /** An event was reported. */
        void onDialogDismissed();

        void onDialogCancelled();
    }

    private Listener listener;
    /**
     * The place the event is reported at, passed unchanged to RoadEvents.report.
     */
    private MapPoint point;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPoint(MapPoint point) {
        this.point = point;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_creation_dialog_title)
                .setItems(R.array.road_event_type_names, (dialog, which) -> report(TYPES[which]))
                .setNegativeButton(R.string.road_event_creation_dialog_cancel, (dialog, which) -> listener.onDialogCancelled())
                .create();
    }

    /**
     * Subscribes on the io scheduler and keeps no handle to the subscription; a result is ignored,
     * and a failure only goes to CrashLogger.
     */
    private void report(String type) {
        RoadEvents.getInstance().report(type, point)
                .subscribeOn(Schedulers.io())
                .subscribe(event -> { }, CrashLogger.getInstance()::log);
        // Runs right after subscribing, so the listener hears of the report before the server has
        // answered and cannot tell success from failure.
        listener.onDialogDismissed();
    }
}
