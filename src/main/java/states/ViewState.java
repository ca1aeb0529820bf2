package states;

/** Where a payment options list is shown. */
public enum ViewState {
    MAIN_SCREEN,
    ORDER_EDIT,
    FINISH_ORDER_SCREEN
}
