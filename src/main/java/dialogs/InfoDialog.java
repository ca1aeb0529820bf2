package dialogs;

/** A title, a message and one button, given as resources. */
public class InfoDialog extends MessageDialog {

    public void setTitle(int titleRes) {
        setTitleRes(titleRes);
    }

    public void setMessage(int messageRes) {
        setMessageRes(messageRes);
    }

    public void setPositiveButtonText(int buttonRes) {
        setButtonRes(buttonRes);
    }

    public void setPositiveClickListener(Runnable listener) {
        setOnButtonClick(listener);
    }
}
