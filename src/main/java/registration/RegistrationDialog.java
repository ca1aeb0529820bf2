/*
 * Builds a message dialog that asks the client to register before ordering, and shows it under a
 * fixed tag.
 */
package registration;

import androidx.fragment.app.FragmentManager;

import dialogs.MessageDialog;
import ru.zenrenix.taxophone.R;

/** Tells the client to register before ordering. */
public class RegistrationDialog extends MessageDialog {

    public static void show(FragmentManager fragmentManager) {
        RegistrationDialog dialog = new RegistrationDialog();
        dialog.setTitleRes(R.string.registration_dialog_title);
        dialog.setMessageRes(R.string.registration_dialog_message);
        dialog.setButtonRes(R.string.registration_dialog_ok);
        // Every call uses the same tag, so the fragment manager can find this dialog by it.
        dialog.showSafely(fragmentManager, "REGISTRATION_DIALOG_TAG");
    }
}
