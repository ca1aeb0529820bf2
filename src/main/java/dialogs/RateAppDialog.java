/*
 * Asks for an app rating with three buttons, each mapped to one listener method: positive to
 * onRateNow, neutral to onRateLater, negative to onRateNever. It extends DialogFragment directly,
 * so it has none of the showSafely checks of SafeDialogFragment.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Asks the user to rate the app: now, later or never. */
public class RateAppDialog extends DialogFragment {

    public interface Listener {
        void onRateNow();

        void onRateNever();

        void onRateLater();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back or an outside touch closes the dialog without calling any of the three methods.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_app_dialog_title)
                .setMessage(R.string.rate_app_dialog_message)
                .setPositiveButton(R.string.rate_app_dialog_now, (dialog, which) -> listener.onRateNow())
                .setNeutralButton(R.string.rate_app_dialog_later, (dialog, which) -> listener.onRateLater())
                .setNegativeButton(R.string.rate_app_dialog_never, (dialog, which) -> listener.onRateNever())
                .create();
    }
}
