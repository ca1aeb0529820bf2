package dialogs;

import ru.zenrenix.taxophone.R;

/** Tells that the order was aborted, with the server's message; the button closes it. */
public class OrderAbortedDialog extends MessageDialog {

    public OrderAbortedDialog() {
        setTitleRes(R.string.order_aborted_dialog_title);
        setButtonRes(R.string.order_aborted_dialog_ok);
    }

    public void setOrderText(String text) {
        setMessage(text);
    }

    public void setOnClose(Runnable onClose) {
        setOnButtonClick(onClose);
    }
}
