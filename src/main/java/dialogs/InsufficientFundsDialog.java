/*
 * Asks the client, when funds fall short, to top up or drop the order, and sends each button to
 * its own listener method. The listener is the dialog's only state, and setListener must supply it
 * before any button is pressed.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Not enough funds for the order: top up the balance or give up the order. */
public class InsufficientFundsDialog extends SafeDialogFragment {

    public interface Listener {
        void onFillFunds();

        /**
         * Reached only through the negative button; closing the dialog with back or an outside
         * touch does not call it.
         */
        void onCancel();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.insufficient_funds_dialog_title)
                .setMessage(R.string.insufficient_funds_dialog_message)
                .setPositiveButton(R.string.insufficient_funds_dialog_fill, (dialog, which) -> listener.onFillFunds())
                .setNegativeButton(R.string.insufficient_funds_dialog_cancel, (dialog, which) -> listener.onCancel())
                .create();
    }
}
