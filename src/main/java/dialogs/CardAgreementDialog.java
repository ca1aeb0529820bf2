/*
 * Asks the user to accept the card-binding agreement and reports the answer to a Listener.
 * Accepting opens AddCardActivity, then calls onReset. Declining calls onCancelled, then onReset.
 * It extends DialogFragment directly, so it has its own showSafely.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

/** Asks the user to accept the card-binding agreement before a card is added. */
public class CardAgreementDialog extends DialogFragment {

    public interface Listener {
        void onErrorRes(int errorRes);

        void onReset();

        void onCancelled();
    }

    /**
     * This must be set before a button is tapped; both outcomes call it without a null check.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the dialog unless the host's state is already saved. */
    public void showSafely(FragmentManager fragmentManager, String tag) {
        // FragmentManager throws IllegalStateException when show commits after the state is saved,
        // so the dialog is skipped then.
        if (!fragmentManager.isStateSaved()) {
            show(fragmentManager, tag);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_agreement_title)
                .setMessage(R.string.card_agreement_text)
                .setPositiveButton(R.string.card_agreement_accept, (dialog, which) -> onAccepted())
                .setNegativeButton(R.string.card_agreement_decline, (dialog, which) -> onDeclined())
                .create();
    }

    private void onAccepted() {
        // The card screen is started before the listener resets its state.
        AddCardActivity.start(requireActivity());
        listener.onReset();
    }

    private void onDeclined() {
        // onCancelled comes before onReset, so the host sees the refusal while its state is still
        // intact.
        listener.onCancelled();
        listener.onReset();
    }
}
