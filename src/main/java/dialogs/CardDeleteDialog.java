/*
 * Shows a delete confirmation whose Yes button calls the listener from setListener, while No has a
 * null handler, so AlertDialog just closes it. Yes calls the listener without a null check, so
 * setListener has to come before the user can press it.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Asks "Delete this card?"; Yes tells the listener, No just closes. */
public class CardDeleteDialog extends DialogFragment {

    public interface Listener {
        void onCardDeleteConfirmed();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.card_delete_question)
                .setPositiveButton(R.string.card_delete_yes, (dialog, which) -> listener.onCardDeleteConfirmed())
                .setNegativeButton(R.string.card_delete_no, null)
                .create();
    }
}
