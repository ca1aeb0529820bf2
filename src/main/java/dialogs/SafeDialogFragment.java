package dialogs;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** A dialog that is shown only while its host can still show it. */
public class SafeDialogFragment extends DialogFragment {

    /** Shows the dialog unless the host's state is already saved. */
    public void showSafely(FragmentManager fragmentManager, String tag) {
        if (!fragmentManager.isStateSaved()) {
            show(fragmentManager, tag);
        }
    }

    /** Shows the dialog unless the host is finishing or its state is already saved. */
    public void showSafely(FragmentManager fragmentManager, String tag, Activity host) {
        if (!host.isFinishing()) {
            showSafely(fragmentManager, tag);
        }
    }

    public void show(FragmentManager fragmentManager, String tag, Activity host) {
        showSafely(fragmentManager, tag, host);
    }

    public void showDialog(FragmentManager fragmentManager, String tag, Activity host) {
        showSafely(fragmentManager, tag, host);
    }

    public void showDialog(FragmentManager fragmentManager, String tag) {
        showSafely(fragmentManager, tag);
    }

    /** The dialog is on screen. */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }
}
