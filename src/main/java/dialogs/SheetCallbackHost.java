/*
 * Offers to let the system search for a car rather than the client choosing one, and passes the
 * answer to the listener as onAccepted or onDeclined. The listener is the only state and is set
 * before showing.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Offers to let the system find a car instead of picking one. */
public class SheetCallbackHost extends SafeDialogFragment {

    public interface Listener {
        void onAccepted();

        void onDeclined();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Closing the dialog without a button calls neither listener method.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.auto_search_offer_title)
                .setMessage(R.string.auto_search_offer_message)
                .setPositiveButton(R.string.auto_search_offer_accept, (dialog, which) -> listener.onAccepted())
                .setNegativeButton(R.string.auto_search_offer_decline, (dialog, which) -> listener.onDeclined())
                .create();
    }
}
