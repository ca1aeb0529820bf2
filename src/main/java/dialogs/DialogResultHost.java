package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Shown when the order screen has no order to create or follow: the client goes back to start again. */
public class DialogResultHost extends SafeDialogFragment {

    public interface Listener {
        /** The client goes back to start the order again. */
        void onRetry();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.launch_type_dialog_title)
                .setMessage(R.string.launch_type_dialog_message)
                .setPositiveButton(R.string.launch_type_dialog_back, (dialog, which) -> listener.onRetry())
                .create();
    }
}
