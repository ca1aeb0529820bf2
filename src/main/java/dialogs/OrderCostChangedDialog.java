/*
 * Shows how much the order's price rose and passes the client's accept or decline to a listener.
 * Unlike the setter-based dialogs, it takes both the difference and the listener through its
 * constructor and keeps them final.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** Shows how much the price went up: accept the new price or decline. */
public class OrderCostChangedDialog extends SafeDialogFragment {

    public interface Listener {
        void onAccept();

        void onDecline();
    }

    /**
     * Passed to getString as the format argument of the message resource, so that resource decides
     * how many decimals and which symbols appear.
     */
    private final double costDifference;
    private final Listener listener;

    public OrderCostChangedDialog(double costDifference, Listener listener) {
        this.costDifference = costDifference;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_cost_changed_dialog_title)
                .setMessage(getString(R.string.order_cost_changed_dialog_message, costDifference))
                .setPositiveButton(R.string.order_cost_changed_dialog_accept, (dialog, which) -> listener.onAccept())
                .setNegativeButton(R.string.order_cost_changed_dialog_decline, (dialog, which) -> listener.onDecline())
                .create();
    }
}
