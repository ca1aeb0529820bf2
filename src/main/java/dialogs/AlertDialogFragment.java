package dialogs;

/** A title, a message and one button, given as texts. */
public class AlertDialogFragment extends MessageDialog {

    public void setOnButtonClickListener(Runnable listener) {
        setOnButtonClick(listener);
    }
}
