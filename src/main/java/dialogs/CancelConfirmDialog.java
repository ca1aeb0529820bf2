/*
 * Shows a yes/no alert asking whether to cancel the order. Yes runs the Runnable given to
 * setOnConfirmListener, and no only closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Asks whether to cancel the order; yes runs the given action. */
public class CancelConfirmDialog extends SafeDialogFragment {
    /**
     * This has to be set before the user can tap yes, since the positive button calls it directly.
     */
    private Runnable onConfirm;

    public void setOnConfirmListener(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button has a null listener, so it only dismisses.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.cancel_confirm_dialog_message)
                .setPositiveButton(R.string.cancel_confirm_dialog_yes, (dialog, which) -> onConfirm.run())
                .setNegativeButton(R.string.cancel_confirm_dialog_no, null)
                .create();
    }
}
