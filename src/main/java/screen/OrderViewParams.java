package screen;

import viewstate.OrderView;

/** The name some callers give {@link OrderView}. */
public class OrderViewParams extends OrderView {
}
