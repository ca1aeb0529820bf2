package dialogs;

/** The order screen only holds a field of this type; nothing uses it. */
public class OrderTimer {
}
