/*
 * Says an order could not be created, showing a message from the caller, and offers Retry or Exit
 * through the callback. The message and callback are set through setters before showing. This
 * dialog never calls onError on the callback.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** The order was not created (an error or a fraud check): try again or leave. */
public class OrderDialogHost extends SafeDialogFragment {

    public interface DialogCallback {
        void onError(int code);

        void onExit();

        void onRetry();
    }

    private DialogCallback callback;
    /**
     * Shown unchanged; if it is null, AlertDialog shows only the title and the buttons.
     */
    private String message;

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_error_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.order_error_dialog_retry, (dialog, which) -> callback.onRetry())
                .setNegativeButton(R.string.order_error_dialog_exit, (dialog, which) -> callback.onExit())
                .create();
    }
}
