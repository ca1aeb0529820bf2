package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import crewtypes.CrewTypeHolder;
import orders.OrderManager;
import payment.ServerTestBase;
import ru.zenrenix.taxophone.R;
import session.SessionHolder;

/** Opens SelectCrewActivity as MainActivity does, against the dispatch stand-in on loopback. */
public abstract class SelectCrewTestBase extends ServerTestBase {

    /** The fleet is placed around the first point asked about: Economy crews 1, 4, 7 at 0.4, 1.3, 2.2 km. */
    protected static final double LAT = 55.75, LON = 37.61;

    protected MainActivity main;
    private ActivityController<MainActivity> mainScreen;
    protected ActivityController<SelectCrewActivity> screen;

    @After
    public void closeScreens() {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.destroy();
        }
        OrderManager.getInstance().resetAll();
        try {
            Thread.sleep(300);  // a poll under way stores its answer: it is forgotten too, as by a new process
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        OrderManager.getInstance().resetAll();
        CrewTypeHolder.getInstance().setCrewType(null);
    }

    /** The main screen as the launcher opens it (it loads the user's data and orders in the background). */
    protected MainActivity openMain() {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        return main;
    }

    /** Types the route ("lat, lon" from and to) on the main screen and taps Order: the order screen it starts. */
    protected SelectCrewActivity orderRoute(String from, String to) {
        openMain();
        ((EditText) main.findViewById(R.id.main_from)).setText(from);
        ((EditText) main.findViewById(R.id.main_to)).setText(to);
        main.findViewById(R.id.main_order).performClick();
        return follow();
    }

    /** A route from the fleet's centre 1.1 km north (1.45 km by road: Economy's minimum, 150). */
    protected SelectCrewActivity orderRoute() {
        return orderRoute(LAT + ", " + LON, (LAT + 0.01) + ", " + LON);
    }

    /** The app started again (its order state, screens and pending starts lost with the process): the order screen its launch opens. */
    protected SelectCrewActivity relaunch() {
        mainScreen.destroy();
        closeScreens();
        screen = null;
        while (shadowOf(main).getNextStartedActivity() != null) {
            // a start the old main screen left pending
        }
        openMain();
        return follow();
    }

    /** Builds the order screen MainActivity started next (waiting for its background load first); the one before is closed. */
    protected SelectCrewActivity follow() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(SelectCrewActivity.class.getName(), next[0].getComponent().getClassName());
        if (screen != null && !screen.get().isDestroyed()) {
            screen.destroy();  // the screen left before
        }
        screen = Robolectric.buildActivity(SelectCrewActivity.class, next[0]).setup();
        idleMain();
        return screen.get();
    }

    /** Runs the main Looper until the condition holds, letting background work (the 3 s order poll) run; at most 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The text the order screen shows, one line per shown TextView, as a person reads it. */
    protected String screenText() {
        return MainActivityTest.screenText(screen.get().getWindow().getDecorView());
    }

    /** Waits until the order screen shows the text. */
    protected void waitForText(String text) {
        try {
            waitFor(() -> screenText().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" on the screen:\n" + screenText());
        }
    }

    /** The text of the latest dialog while it shows ("" when none shows). */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? MainActivityTest.screenText(dialog.getWindow().getDecorView()) : "";
    }

    /** Taps what reads the text (or its clickable parent) once enabled, in the latest dialog while it shows, else on the order screen (the main one before it opens); waits for it. */
    protected void tap(String text) {
        View[] found = new View[1];
        try {
            waitFor(() -> (found[0] = find(shownRoot(), text)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("nothing reads \"" + text + "\" on:\n" + MainActivityTest.screenText(shownRoot()));
        }
        View view = found[0];
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        found[0] = view;
        waitFor(() -> found[0].isEnabled());  // as a finger can
        view.performClick();
        idleMain();
    }

    private View shownRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : (screen != null ? screen.get() : main).getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The orders the dispatch stand-in holds for the app's user, oldest first. */
    protected List<?> serverOrders() {
        return (List<?>) field(server.dispatch.rider(server.user(SessionHolder.getInstance().getUserId())), "orders");
    }

    /** Sets the dispatch clock to the given seconds after the user's last order was offered to its crew. */
    protected void clockAt(long seconds) {
        long offered = (long) field(serverOrders().get(serverOrders().size() - 1), "offered");
        long now = System.currentTimeMillis() + (long) field(server.dispatch, "skew");
        server.dispatch.advance((offered + seconds * 1000 - now) / 1000);
    }

    /** A field of a stand-in's record (its records are package-private). */
    protected static Object field(Object record, String name) {
        try {
            Field field = record.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(record);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
