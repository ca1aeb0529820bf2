package dialogs;

/** A listener slot the order screen implements; it has no members and nothing calls it. */
public interface ConfirmListenerHost {

    interface Listener {
    }
}
