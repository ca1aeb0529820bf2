/*
 * Shows a one-button notice that the order was cancelled. The text is the given message if one was
 * set, else a default string. OK runs the Runnable set by setOnConfirm.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Tells that the order was cancelled (with the reason, if given); OK runs the given action. */
public class CancelOrderDialog extends SafeDialogFragment {
    /**
     * Null selects the default cancellation message from resources.
     */
    private String message;
    private Runnable onConfirm;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is only a positive button; the OK tap is the sole route to onConfirm.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cancel_order_dialog_title)
                .setMessage(message != null ? message : getString(R.string.cancel_order_dialog_message))
                .setPositiveButton(R.string.cancel_order_dialog_ok, (dialog, which) -> onConfirm.run())
                .create();
    }
}
