package viewstate;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import modes.SelectCrewMode;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

/**
 * The order sheet's views and state at one moment, as the sheet animations and drags read them.
 */
public class OrderView {

    public ViewGroup rootView;
    public ViewGroup draggableView;
    /** The sheet: the container of the order content or of the panel shown in its place. */
    public InterceptableFrameLayout interceptView;
    /** The bottom block under the sheet (control bar, chat). */
    public ViewGroup bottomView;
    /** The dim over the map. */
    public View overlayView;
    /** The touch being dragged; null for an animation. */
    public MotionEvent motionEvent;
    public OrderContentView contentView;
    public OrderControlView controlView;
    /** The view faded with the sheet: the panel shown or the order content. */
    public View alphaView;
    public boolean hasActiveOrder;
    public boolean hasDestination;
    public boolean headerCollapsed;
    public boolean routeShown;
    public boolean costVisible;
    public boolean hasCrew;
    public String orderState;
    public int controlHeight;
    public int contentHeight;
    public SelectCrewMode orderMode;
    /** For {@code AnimatorHelper.animateIn}: slide the sheet in (true) or out. */
    public boolean flag;
}
