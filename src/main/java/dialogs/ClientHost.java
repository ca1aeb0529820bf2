package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Offers to speed up a search that has gone on too long without a crew. */
public class ClientHost extends SafeDialogFragment {

    /** Whether speeding up applies to the order. */
    public enum AccelerationState {
        ACCELERATION_USED,
        ACCELERATION_NOT_USED
    }

    public interface Listener {
        void onAccelerationChoice();
    }

    public static class Params {
        final int searchMinutes;

        /** How many minutes the search has gone on. */
        public Params(int searchMinutes) {
            this.searchMinutes = searchMinutes;
        }
    }

    private final Params params;
    private Listener listener;

    public ClientHost(Params params) {
        this.params = params;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.search_help_dialog_title)
                .setMessage(getString(R.string.search_help_dialog_message, params.searchMinutes))
                .setPositiveButton(R.string.search_help_dialog_accelerate, (dialog, which) -> listener.onAccelerationChoice())
                .setNegativeButton(R.string.search_help_dialog_wait, null)
                .create();
    }
}
