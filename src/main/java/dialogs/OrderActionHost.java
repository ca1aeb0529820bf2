package dialogs;

/** Hears how an order action (sending an edited route) goes. */
public interface OrderActionHost {

    interface Callback {
        void updateProgress(int progress);

        void onSuccess();

        void onFailure();
    }
}
