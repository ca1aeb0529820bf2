/*
 * Reports a failed tip payment and forwards Retry or Close to the listener given through
 * setListener. It extends DialogFragment, not SafeDialogFragment, so showSafely is not available
 * on it.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Tells that the tip could not be paid: try again or close. */
public class TipsErrorDialog extends DialogFragment {

    public interface Listener {
        void onRetry();

        void onClose();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back or an outside touch closes it without calling onClose.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.tips_error_dialog_title)
                .setMessage(R.string.tips_error_dialog_message)
                .setPositiveButton(R.string.tips_error_dialog_retry, (dialog, which) -> listener.onRetry())
                .setNegativeButton(R.string.tips_error_dialog_close, (dialog, which) -> listener.onClose())
                .create();
    }
}
