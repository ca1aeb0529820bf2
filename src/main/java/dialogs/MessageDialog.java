/*
 * Builds a one-button AlertDialog from fields set beforehand. Each of title, message and button
 * label comes from its text if one is set, and otherwise from its resource id. Subclasses preset
 * resource ids in their constructors, and RoadEventDialog sets the message inside onCreateDialog
 * before calling up. A click runs the stored Runnable.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/** A title, a message and one button, given as resources or texts; the button runs the given action. */
public class MessageDialog extends SafeDialogFragment {
    /**
     * Used only when the matching text field is null.
     */
    private int titleRes;
    private int messageRes;
    private int buttonRes;
    /**
     * Starts as a no-op, so a click with no action set just closes the dialog.
     */
    private Runnable onButtonClick = () -> { };
    private String title;
    private String message;
    private String buttonText;

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setButtonRes(int buttonRes) {
        this.buttonRes = buttonRes;
    }

    public void setOnButtonClick(Runnable onButtonClick) {
        this.onButtonClick = onButtonClick;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(title != null ? title : getText(titleRes))
                .setMessage(message != null ? message : getText(messageRes))
                .setPositiveButton(buttonText != null ? buttonText : getText(buttonRes), (dialog, which) -> onButtonClick.run())
                .create();
    }
}
