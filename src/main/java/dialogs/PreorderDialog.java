package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import ru.zenrenix.taxophone.R;

/** No crew is free now: order for the time the server suggests, try again, or give up. */
public class PreorderDialog extends SafeDialogFragment {

    public interface Listener {
        /** The client takes the suggested time, {@code period} minutes from now. */
        void onPeriodSelected(int period);

        void onCancel();

        void onRetry();
    }

    private Listener listener;
    private long suggestedTime;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The suggested time, in milliseconds since the epoch. */
    public void setSuggestedTime(long suggestedTime) {
        this.suggestedTime = suggestedTime;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String time = DateFormat.getTimeFormat(requireContext()).format(new Date(suggestedTime));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.preorder_dialog_title)
                .setMessage(getString(R.string.preorder_dialog_message, time))
                .setPositiveButton(R.string.preorder_dialog_order, (dialog, which) ->
                        listener.onPeriodSelected((int) ((suggestedTime - System.currentTimeMillis() + 59999) / 60000)))
                .setNeutralButton(R.string.preorder_dialog_retry, (dialog, which) -> listener.onRetry())
                .setNegativeButton(R.string.preorder_dialog_cancel, (dialog, which) -> listener.onCancel())
                .create();
    }
}
