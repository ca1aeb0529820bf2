/*
 * Shared helpers for the payment view tests: reaching the server's user and client records,
 * binding cards and setting preferences before a start, starting the main screen and waiting for
 * its loads, polling loops that keep the main looper running, and reading what a view tree shows
 * as text. startMain loads clients and balances first, so records changed on the server before the
 * call are the ones the screen sees. Waits check a condition while idling the main looper and
 * sleeping, so background work can post its results to the UI thread. The text helpers walk the
 * view tree and count only shown, non-empty TextViews.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import clients.ClientInfoHolder;
import io.reactivex.rxjava3.core.Single;
import mh.BalanceManager;
import payment.PaymentManager;
import payment.ServerTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import session.SessionHolder;
import taxiserver.TaxiServer;

/** The main screen with its payment list, run against the server stand-in, and ways to look at it. */
public abstract class PaymentViewsTestBase extends ServerTestBase {

    /**
     * The server's record for the signed-in user, found by the session's user id; tests change its
     * fields directly.
     */
    protected TaxiServer.User user() {
        return server.user(SessionHolder.getInstance().getUserId());
    }

    /**
     * The user's first client; tests expect at least one.
     */
    protected TaxiServer.Client client() {
        return user().clients.get(0);
    }

    /** Binds a card through the app's own card form request. */
    protected static void bind(String number) {
        PaymentManager pm = PaymentManager.getInstance();
        // The public key is fetched first because addCard needs it; both calls block, so the card
        // exists on the server before a screen starts.
        String key = Single.wrap(pm.getPublicKey()).blockingGet();
        Single.wrap(pm.addCard(new CardForGate(number, "12/40", "123", "A"), key)).blockingGet();
    }

    protected static void set(String file, String key, boolean value) {
        // apply() writes to disk later, but it updates the in-memory preferences at once, so later
        // reads in the process see the value.
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Kept so tests can pause and resume the main screen to make it refresh.
     */
    protected ActivityController<MainActivity> mainController;

    /** Starts the main screen and waits until its list has loaded the cards and the user's data. */
    protected MainActivity startMain() {
        try {
            ClientInfoHolder.getInstance().loadClients();
            BalanceManager.getInstance().loadBalances();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Ends once the latest dialog is not a showing ProgressDialog, that is, once the list has
        // loaded the cards; with no dialog at all it ends at once.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        // A further 200 ms of idling lets updates posted after the dialog closes reach the views.
        sleepIdle(200);
        return main;
    }

    protected static void await(BooleanSupplier done) {
        // Checks the condition before each assert and idle, and fails with "timed out" after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleepIdle(20);
        }
    }

    /**
     * Idles the main looper and sleeps 10 ms until ms have passed (at least once even for 0), then
     * idles once more so work posted during the last sleep runs.
     */
    protected static void sleepIdle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idleMain();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        idleMain();
    }

    /** The list's shown row that shows this text, or null. */
    protected static View row(Activity a, String text) {
        // Only direct children of the list layout count as rows, and a hidden row is skipped even
        // when its texts match.
        ViewGroup list = a.findViewById(R.id.payment_options_list_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.isShown() && shows(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** The first text of each shown row, top to bottom. */
    protected static String titles(Activity a) {
        ViewGroup list = a.findViewById(R.id.payment_options_list_layout);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isShown()) {
                // The first line of screen() is the row's first shown text, taken as its title.
                out.append(screen(list.getChildAt(i)).split("\n")[0]).append(" | ");
            }
        }
        return out.toString();
    }

    /** Every shown text under the view, one a line. */
    protected static String screen(View view) {
        StringBuilder out = new StringBuilder();
        // Empty TextViews are skipped so they add no blank lines.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    protected static boolean shows(View view, String text) {
        // Wrapping both sides in newlines makes a whole-line match: "500.00" does not match a line
        // "1500.00".
        return ("\n" + screen(view)).contains("\n" + text + "\n");
    }

    /** Whether the analytics logged this event. */
    protected static boolean logged(String event) {
        // The space after the name keeps "on_card_add" from matching a longer event such as
        // "on_card_added".
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith(event + " "));
    }

    /** The screen the activity started last, which must be of this type, set up. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Takes the next started intent off the queue; with none, getComponent() throws, so
        // callers wait first when the start is asynchronous.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /** Fills the card form the screen opened (request 421) and brings its answer back. */
    protected static void addCard(Activity a, String number) {
        // The screen starts the form asynchronously, so this waits for it, then checks its request
        // code is 421.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(421, started.requestCode);
        // Builds the form from the intent the screen sent, fills a fixed expiry and CVC with the
        // given number, and submits.
        AddCardActivity form = Robolectric.buildActivity(AddCardActivity.class, started.intent).setup().get();
        ((TextView) form.findViewById(R.id.add_card_number)).setText(number);
        ((TextView) form.findViewById(R.id.add_card_expiry)).setText("12/40");
        ((TextView) form.findViewById(R.id.add_card_cvc)).setText("123");
        form.findViewById(R.id.add_card_button).performClick();
        await(form::isFinishing);
        // Hands the form's result code and intent back to the screen as the answer to that
        // request, which is how the screen learns of the new card.
        shadowOf(a).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }
}
