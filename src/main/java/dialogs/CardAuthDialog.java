/*
 * Asks for the amount the bank held on the card, using a layout with one text field. Confirm
 * passes the raw text to onAuthAmountEntered, and the cancel button calls onCardAuthCancelled.
 * Back or an outside touch goes through onCancel to onDialogClosed. The three-argument show hands
 * off to the parent's showSafely.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;

/** Asks for the amount the bank held on the card, to confirm the card. */
public class CardAuthDialog extends SafeDialogFragment {

    public interface Listener {
        void onAuthAmountEntered(String amount);

        void onCardAuthCancelled();

        /** The dialog was closed without a button (back or outside touch). */
        void onDialogClosed();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(FragmentManager fragmentManager, String tag, Activity host) {
        showSafely(fragmentManager, tag, host);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because AlertDialog supplies the parent when setView adds the content.
        View content = getLayoutInflater().inflate(R.layout.dialog_card_auth, null);
        EditText amount = content.findViewById(R.id.card_auth_amount);
        // The entered text goes out unchecked and may be empty, so the listener has to parse and
        // check it.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_auth_dialog_title)
                .setMessage(R.string.card_auth_dialog_message)
                .setView(content)
                .setPositiveButton(R.string.card_auth_dialog_confirm,
                        (dialog, which) -> listener.onAuthAmountEntered(amount.getText().toString()))
                .setNegativeButton(R.string.card_auth_dialog_cancel, (dialog, which) -> listener.onCardAuthCancelled())
                .create();
    }

    /**
     * Dialog button taps dismiss rather than cancel, so this runs only for back or an outside
     * touch. The listener therefore hears exactly one of its three calls.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDialogClosed();
    }
}
