package dialogs;

/** The order screen only holds a field of this type; nothing shows it. */
public class CrewSelectDialog {
}
