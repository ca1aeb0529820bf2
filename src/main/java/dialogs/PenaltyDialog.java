/*
 * Shows the fee for cancelling now, and turns the choice into onConfirm (cancel anyway) or
 * onDismiss (keep the order). The penalty and listener are set first.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Shows the fee for cancelling now: cancel anyway, or keep the order. */
public class PenaltyDialog extends SafeDialogFragment {

    public interface Listener {
        void onConfirm();

        void onDismiss();
    }

    private Listener listener;
    /**
     * Zero until setPenalty. It is read only when the dialog is built, so it must be set before
     * showing for the message to carry the real fee.
     */
    private double penalty;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPenalty(double penalty) {
        this.penalty = penalty;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.penalty_dialog_title)
                .setMessage(getString(R.string.penalty_dialog_message, penalty))
                .setPositiveButton(R.string.penalty_dialog_confirm, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(R.string.penalty_dialog_keep, (dialog, which) -> listener.onDismiss())
                .create();
    }
}
