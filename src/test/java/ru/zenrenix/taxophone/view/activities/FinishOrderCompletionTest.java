/*
 * Drives FinishOrderActivity past payment, on its completion view. Most tests start with
 * finishTrip: it picks cash unless a method is already ready, creates the finished order, opens
 * the screen and waits for a completion logged after the payment. Tips go through the tip helper,
 * and ratings go through synthetic taps on the rating bar. The result is read back from the
 * server's order, from views, from started intents or from dialogs. Work that runs after a delay,
 * such as the rate dialog, needs the main Looper's clock moved on, which awaitRunning and settle
 * do. Screens opened a second time are kept in reopened and torn down after each test.
 */
package ru.zenrenix.taxophone.view.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.wallet.PaymentsClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.core.Completable;
import mh.BalanceManager;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import yg.OrderHistoryRepository;

/**
 * The finish screen once the trip is paid (finish-order.md §1 J12-J19, J24, J25): tips, sharing and
 * the app's rating, the trip's rating, details, media, Done, the cancel notice, back; against the stand-ins.
 */
public class FinishOrderCompletionTest extends FinishOrderTestBase {

    /**
     * Card number bound before the tests that tip by card or check Done after a card tip.
     */
    private static final String CARD = "4242424242424242";

    /** Screens opened again for the same order; the base destroys the one it opened. */
    private final List<ActivityController<FinishOrderActivity>> reopened = new ArrayList<>();

    /**
     * Teardown for what the tests create beyond the base: the reopened screens and the Google Pay
     * test token.
     */
    @After
    public void closeReopened() {
        // Each screen goes through pause, stop and destroy in that order, the same way the sharing
        // and viewer screens are closed inside the tests.
        reopened.forEach(screen -> screen.pause().stop().destroy());
        // With no token, the Google Pay sheet closes unpaid, and the Google Pay tips test expects
        // exactly that before it sets a token.
        PaymentsClient.setTestToken(null);
    }

    /**
     * Tips of 50 by the bound card. Once thanked, the tip link is disabled so it cannot be pressed
     * again, the send button is enabled again, and the first service on the order carries 50.
     */
    @Test
    public void tipsByCardAreBookedOnTheOrderAndThanked() {
        bind(CARD);
        FinishOrderActivity a = finishTrip();
        tip(a, "50", R.id.completion_award_send);
        await(() -> a.findViewById(R.id.completion_tips_success).isShown());
        assertFalse(a.findViewById(R.id.completion_award_link).isEnabled());
        assertTrue(a.findViewById(R.id.completion_award_send).isEnabled());
        // A delta of 0 asks for an exact match. bookedTips reloads the order from the server
        // before it reads the sum.
        assertEquals(50, bookedTips(), 0);
    }

    /**
     * The first press has no token, so the sheet closes and the panel stays open for another try.
     * The second press, with a token, books 40.
     */
    @Test
    public void tipsByGooglePayWaitForTheSheetThenAreBookedOnTheOrder() {
        FinishOrderActivity a = finishTrip();
        tip(a, "40", R.id.completion_award_gpay);  // the user closes the sheet
        assertTrue(a.findViewById(R.id.completion_award_panel).isShown());
        PaymentsClient.setTestToken("gpay-token-1");
        a.findViewById(R.id.completion_award_gpay).performClick();
        await(() -> a.findViewById(R.id.completion_tips_success).isShown());
        assertEquals(40, bookedTips(), 0);
    }

    /**
     * The news item is added on the server before the main screen starts. The main screen then
     * forwards to the finish screen, and the first activity the finish screen starts must be
     * NewsActivity.
     */
    @Test
    public void newsArrivedDuringTheTripOpenFromTheFinishScreenTheLaunchOpens() {
        order(311);  // finished: the launch has till 330 s (pay_type_defined) to find it unpaid
        server.info.addNews("Winter tariffs", "Prices change on Monday");
        MainActivity main = startMain();
        // Nothing is tapped: the main screen has to start the finish screen on its own for this
        // finished, unpaid order.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Kept in reopened so closeReopened destroys it after the test.
        reopened.add(next(main, FinishOrderActivity.class));
        assertEquals(NewsActivity.class.getName(), shadowOf(reopened.get(0).get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A referral subtitle makes the sharing screen open first. shouldShowSharing turning false
     * shows it is offered once. The rate dialog must wait until the sharing screen is closed and
     * destroyed.
     */
    @Test
    public void sharingComesFirstAndTheRateDialogFollowsWhenItCloses() {
        user().referralSubtitle = "Invite a friend";
        FinishOrderActivity a = finishTrip();
        // awaitRunning is used rather than await so the main clock moves while polling, letting
        // delayed starts happen.
        awaitRunning(() -> shadowOf(a).peekNextStartedActivity() != null);
        ActivityController<SharingActivity> sharing = next(a, SharingActivity.class);
        settle();
        assertFalse(showing(rateTitle()));  // not while the sharing screen is open
        assertFalse(BalanceManager.getInstance().shouldShowSharing());
        sharing.get().findViewById(R.id.sharing_close).performClick();
        // Destroyed here because this controller is not in reopened and teardown would not touch
        // it.
        sharing.pause().stop().destroy();
        dialog(rateTitle());
    }

    /**
     * A store app is registered as resolving the market details URI for this package, so the
     * intent the positive button fires has an activity to resolve to. Afterwards the rate option
     * is switched off for good.
     */
    @Test
    public void rateNowOpensTheAppsStorePageAndIsNotAskedAgain() {
        FinishOrderActivity a = finishTrip();
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.applicationInfo = new ApplicationInfo();
        // The package name is set on both the activity info and its application info.
        storeApp.activityInfo.packageName = storeApp.activityInfo.applicationInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        awaitRunning(() -> showing(rateTitle()));
        press(dialog(rateTitle()), BUTTON_POSITIVE);
        assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());
        assertFalse(BalanceManager.getInstance().isRateEnabled());
    }

    /**
     * With rateAfterTrips at 2, one paid trip is not enough. At 1, each reopen of the same order
     * qualifies. Neutral ("later") lets the dialog come back on the next reopen, and negative
     * ("never") stops it.
     */
    @Test
    public void rateDialogWaitsForEnoughPaidTripsAndComesBackAfterLaterButNotAfterNever() {
        user().rateAfterTrips = 2;
        finishTrip();
        settle();
        assertFalse(showing(rateTitle()));  // one paid trip of two
        user().rateAfterTrips = 1;
        // Reopens the same order, which counts as the qualifying opening now that one trip is
        // enough.
        reopen();
        awaitRunning(() -> showing(rateTitle()));
        press(dialog(rateTitle()), BUTTON_NEUTRAL);  // later
        reopen();
        awaitRunning(() -> showing(rateTitle()));
        press(dialog(rateTitle()), BUTTON_NEGATIVE);  // never
        reopen();
        settle();
        assertFalse(showing(rateTitle()));
    }

    /**
     * Two stars opens the feedback dialog before anything is sent. The comment typed there is sent
     * together with the rating, and the thanks view appears once the server has both.
     */
    @Test
    public void lowRatingAsksWhatWentWrongThenSendsTheRatingWithTheComment() {
        FinishOrderActivity a = finishTrip();
        rate(a, 2);
        AlertDialog feedback = dialog(a.getString(R.string.negative_feedback_dialog_title));
        ((TextView) feedback.findViewById(R.id.negative_feedback_comment)).setText("Dirty car");
        press(feedback, BUTTON_POSITIVE);
        await(() -> a.findViewById(R.id.completion_rating_thanks).isShown());
        assertEquals(2, serverOrder().bill.rating);
        assertEquals("Dirty car", serverOrder().bill.comment);
    }

    /**
     * The details link starts OrdersHistoryActivity and selects the current order id in the
     * history repository before it opens.
     */
    @Test
    public void orderDetailsOpenTheHistoryWithThisOrderSelected() {
        FinishOrderActivity a = finishTrip();
        a.findViewById(R.id.completion_order_details).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(OrdersHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(OrderManager.getInstance().getOrderId(), OrderHistoryRepository.getInstance().getSelectedItem().getOrderId());
    }

    /**
     * Sets up two orders: an earlier one the dispatcher cancelled, with no files, and the finished
     * one with one JPEG. The completion lists the file. In the history, choosing the earlier
     * trip's row changes the details to zero files, yet the finish screen's media list keeps its
     * single entry and still opens the viewer on that file.
     */
    @Test
    public void tripMediaOpenInTheViewerAndStayAfterAnotherTripIsChosenInTheHistory() {
        long earlier = order(0);  // an earlier trip, without files: the dispatcher cancelled it
        server.dispatch.cancelByDispatcher(earlier, "No cars");
        // The manager's state of the earlier order is reset so that finishedOrder makes the
        // current order afresh.
        OrderManager.getInstance().resetAll();
        String file = server.info.addMedia(finishedOrder(), "image/jpeg", new byte[] {1, 2, 3});
        FinishOrderActivity a = open(true);
        // Waits for both the completion and the one media entry, since the files can arrive after
        // the completion is shown.
        await(() -> showsCompletion(a) && ((ViewGroup) a.findViewById(R.id.completion_media)).getChildCount() == 1);
        ViewGroup media = a.findViewById(R.id.completion_media);
        a.findViewById(R.id.completion_order_details).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        OrdersHistoryActivity history = next(a, OrdersHistoryActivity.class).get();
        TextView details = history.findViewById(R.id.orders_history_details);
        ArrayList<View> rows = new ArrayList<>();
        await(() -> {  // this trip, selected, shows its file; the list holds the earlier trip
            // findViewsWithText appends without clearing, so repeated polls can add the same row
            // again. Only the first entry is used.
            history.getWindow().getDecorView().findViewsWithText(rows, "Order " + earlier + ":", View.FIND_VIEWS_WITH_TEXT);
            return details.getText().toString().endsWith("media files: 1") && !rows.isEmpty();
        });
        // Choosing the earlier trip in the history changes what the history selects, not what the
        // finish screen shows.
        rows.get(0).performClick();
        await(() -> details.getText().toString().endsWith("media files: 0"));
        // The tap is expected to start the viewer from the finish screen itself, since next reads
        // that screen's started intents.
        media.getChildAt(0).performClick();
        ActivityController<MediaViewerActivity> viewer = next(a, MediaViewerActivity.class);
        // The viewer's WebView must have loaded the media URL ending in the server-assigned file
        // name.
        assertTrue(shadowOf((WebView) viewer.get().findViewById(R.id.media_viewer_web)).getLastLoadedUrl().endsWith("/media/" + file));
        viewer.get().finish();
        viewer.pause().stop().destroy();
        assertEquals(1, media.getChildCount());
    }

    /**
     * After a card tip, Done starts MainActivity, finishes the screen, clears the active order,
     * empties the cards PaymentManager holds and logs on_tips_applied.
     */
    @Test
    public void doneAfterATipClosesTheOrderAndGoesToTheMainScreen() {
        bind(CARD);
        FinishOrderActivity a = finishTrip();
        tip(a, "50", R.id.completion_award_send);
        await(() -> a.findViewById(R.id.completion_tips_success).isShown());
        a.findViewById(R.id.completion_done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(OrderManager.getInstance().getActiveOrder());
        assertTrue(PaymentManager.getInstance().getCards().isEmpty());
        assertTrue(logged("on_tips_applied"));
    }

    /**
     * A dismissal from the dispatcher while the completion is open ends the screen the same way
     * Done does: it finishes, MainActivity starts next, and no active order remains.
     */
    @Test
    public void anOrderTheDispatcherDismissesIsClosedAsByDone() {
        FinishOrderActivity a = finishTrip();
        server.dispatch.dismiss(OrderManager.getInstance().getOrderId());
        await(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(OrderManager.getInstance().getActiveOrder());
    }

    /**
     * The cancel is made on the server first. The order state is then loaded once, blocking, so
     * the screen opens already knowing about it, and the dialog's text is the dispatcher's reason.
     */
    @Test
    public void theDispatchersCancelIsToldWithItsReasonAndOkClosesTheOrder() {
        server.dispatch.cancelByDispatcher(order(10), "The car broke down");  // a crew was assigned
        Completable.wrap(OrderManager.getInstance().loadOrderState()).blockingAwait();
        FinishOrderActivity a = open(true);
        press(dialog("The car broke down"), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(OrderManager.getInstance().getActiveOrder());
    }

    /**
     * The tips panel sits over the main completion view. The first back only hides it and keeps
     * the screen open; the second back finishes the screen.
     */
    @Test
    public void backLeavesTheTipsPanelFirstThenTheScreen() {
        FinishOrderActivity a = finishTrip();
        a.findViewById(R.id.completion_award_link).performClick();
        a.onBackPressed();
        assertTrue(a.findViewById(R.id.completion_main).isShown());
        assertFalse(a.findViewById(R.id.completion_award_panel).isShown());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * With 100 on the account against a trip of 150, the screen stays on the payment options.
     * Opening the bonus panel switches the window to resize for the keyboard. Back hides the panel
     * and its top bar and restores pan mode without finishing.
     */
    @Test
    public void bonusPanelResizesTheWindowAndBackClosesItBeforeTheScreen() {
        user().cashless = 100.0;  // the account falls short of the trip (150): the screen asks how to pay
        PaymentManager.getInstance().getOptions().selectCashless();
        finishedOrder();
        FinishOrderActivity a = open(true);
        await(() -> showsOptions(a));
        row(a, "Bonuses").performClick();
        assertTrue(a.findViewById(R.id.finish_payment_bonus).isShown());
        // The expected mode ORs the hidden-state flag with the adjust flag, so both the state bits
        // and the adjust bits must match.
        assertEquals(SOFT_INPUT_STATE_HIDDEN | SOFT_INPUT_ADJUST_RESIZE, a.getWindow().getAttributes().softInputMode);
        a.onBackPressed();
        assertFalse(a.findViewById(R.id.finish_payment_bonus).isShown());
        assertFalse(a.findViewById(R.id.top_bar_view).isShown());
        assertEquals(SOFT_INPUT_STATE_HIDDEN | SOFT_INPUT_ADJUST_PAN, a.getWindow().getAttributes().softInputMode);
        assertFalse(a.isFinishing());
    }

    /**
     * With the server stopped, sending a rating fails. The error text appears on screen, and the
     * bar is not left as an indicator, so the user can rate again.
     */
    @Test
    public void aRatingTheServerDidNotGetIsToldInASnackbarAndCanBeGivenAgain() {
        FinishOrderActivity a = finishTrip();
        server.stop();
        rate(a, 5);
        await(() -> screenShows(a, a.getString(R.string.finish_completion_rating_error)));
        assertFalse(((RatingBar) a.findViewById(R.id.completion_rating)).isIndicator());
    }

    /**
     * Removing the user's cards on the server after binding makes the charge fail. The error
     * dialog offers a retry (positive, which reopens the panel) or closing (negative, which
     * returns to the main view). The second failure comes from the stopped server, and the send
     * button is enabled again after it.
     */
    @Test
    public void failedOrUnsentTipsOfferToTryAgainInThePanelOrToCloseIt() {
        bind(CARD);
        FinishOrderActivity a = finishTrip();
        user().cards.clear();  // the card is gone by the time the bank charges it
        tip(a, "50", R.id.completion_award_send);
        String error = a.getString(R.string.tips_error_dialog_title);
        AlertDialog failed = dialog(error);
        assertTrue(a.findViewById(R.id.completion_main).isShown());
        assertTrue(a.findViewById(R.id.completion_award_link).isEnabled());
        press(failed, BUTTON_POSITIVE);  // try again
        assertTrue(a.findViewById(R.id.completion_award_panel).isShown());
        server.stop();  // now the tips do not reach the server
        a.findViewById(R.id.completion_award_send).performClick();
        await(() -> showing(error));
        assertTrue(a.findViewById(R.id.completion_award_send).isEnabled());
        press(dialog(error), BUTTON_NEGATIVE);  // close
        assertTrue(a.findViewById(R.id.completion_main).isShown());
        assertFalse(a.findViewById(R.id.completion_award_panel).isShown());
    }

    /**
     * Without a card, tipping shows the screen's notice. With a card, a sum of 0 sends nothing: no
     * error dialog appears and the reloaded order has no services at all.
     */
    @Test
    public void tipsNeedACardAndAnAmountAboveZero() {
        FinishOrderActivity a = finishTrip();
        tip(a, "50", R.id.completion_award_send);  // no card yet
        await(() -> screenShows(a, a.getString(R.string.dialog_about_unable_to_cancel_order_title)));
        bind(CARD);
        tip(a, "0", R.id.completion_award_send);
        settle();
        assertFalse(showing(a.getString(R.string.tips_error_dialog_title)));
        assertTrue(a.findViewById(R.id.completion_award_send).isEnabled());
        Completable.wrap(OrderManager.getInstance().loadOrderState()).blockingAwait();
        assertNull(OrderManager.getInstance().getActiveOrder().getServices());
    }

    /**
     * Card tips when the server asks for the bank's web form.
     */
    @Test
    public void tipsTheBankMustAuthoriseOpenItsPageAndAreThankedOnceItHas() throws Exception {
        bind(CARD);
        tipThroughTheBanksPage(finishTrip(), "30", R.id.completion_award_send);
    }

    /**
     * Google Pay tips when the server asks for the bank's web form. The token is cleared again in
     * closeReopened.
     */
    @Test
    public void tipsByGooglePayTheBankMustAuthoriseOpenItsPageAndAreThankedOnceItHas() throws Exception {
        PaymentsClient.setTestToken("gpay-token-1");
        tipThroughTheBanksPage(finishTrip(), "40", R.id.completion_award_gpay);
    }

    /** Tips the bank wants the order's card authorised for: the tips' page opens, the user confirms there, the tips are thanked and booked. */
    private void tipThroughTheBanksPage(FinishOrderActivity a, String amount, int button) throws Exception {
        // With web_form set on this order, the tips payment needs the bank's page before it is
        // booked.
        serverOrder().authType = "web_form";
        tip(a, amount, button);
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(351, started.requestCode);
        // The auth screen is built from the intent the finish screen started, so its WebView holds
        // the URL the finish screen passed.
        WebView page = Robolectric.buildActivity(PaymentAuthActivity.class, started.intent).setup().get().findViewById(R.id.payment_auth_page);
        // Robolectric's WebView loads nothing. The test fetches the page itself without following
        // redirects and hands the Location header to the page's client, as a browser would on a
        // redirect.
        HttpURLConnection bank = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        bank.setInstanceFollowRedirects(false);
        page.getWebViewClient().shouldOverrideUrlLoading(page, bank.getHeaderField("Location"));  // the user confirms on the page
        // No result is delivered back to the finish screen here; the test only waits for the
        // success view.
        await(() -> a.findViewById(R.id.completion_tips_success).isShown());
        assertEquals(Double.parseDouble(amount), bookedTips(), 0);
    }

    // ---- helpers

    /** The trip paid on its screen in cash (unless the user chose another method), the screen showing the completion. */
    private FinishOrderActivity finishTrip() {
        // When no payment method is ready, cash is chosen so the trip pays without asking.
        // Otherwise the method chosen earlier, such as a bound card, stays.
        if (!PaymentManager.getInstance().isPaymentReady()) {
            PaymentManager.getInstance().getOptions().selectCash();
        }
        finishedOrder();
        FinishOrderActivity a = open(true);
        // The completion is shown at once (once more if the order's first update comes before the payment), and again once paid
        // with what was paid: the test works on the last.
        await(() -> ShadowLog.getLogsForTag("Analytics").stream().dropWhile(l -> !l.msg.startsWith("payment_success "))
                .anyMatch(l -> l.msg.startsWith("completion_shown ")));
        return a;
    }

    /** Opens the screen for the same order again, as the order screen does. */
    private FinishOrderActivity reopen() {
        // A bare host activity receives the start, so startReady builds the same intent the order
        // screen would send.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FinishOrderActivity.startReady(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Cleared so the host keeps no pending start.
        shadowOf(host).clearNextStartedActivities();
        // setup runs the new screen through create, start and resume. It is kept in reopened for
        // teardown.
        reopened.add(Robolectric.buildActivity(FinishOrderActivity.class, intent).setup());
        FinishOrderActivity a = reopened.get(reopened.size() - 1).get();
        await(() -> showsCompletion(a));
        return a;
    }

    /** Opens the tips panel, types the amount and presses the button. */
    private static void tip(Activity a, String amount, int button) {
        // The tip link opens the panel that holds the amount field and the send and Google Pay
        // buttons.
        a.findViewById(R.id.completion_award_link).performClick();
        ((TextView) a.findViewById(R.id.completion_award_amount)).setText(amount);
        a.findViewById(button).performClick();
        // Runs the main-thread work queued by the clicks before the caller checks anything.
        idleMain();
    }

    /** The tips the server booked on the order, as the order's state tells them. */
    private static double bookedTips() {
        Completable.wrap(OrderManager.getInstance().loadOrderState()).blockingAwait();
        // Reads the first service only. If no tips were booked the services list can be null, and
        // this call would then throw, so the zero-tips test checks for null directly.
        return OrderManager.getInstance().getActiveOrder().getServices().get(0).getSum();
    }

    /** Taps the rating bar on the given star. */
    private static void rate(Activity a, int stars) {
        RatingBar bar = a.findViewById(R.id.completion_rating);
        // x is the middle of the chosen star inside the padding. With width 500, no padding and 5
        // stars, rating 2 gives 500 × 1.5 / 5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / bar.getNumStars();
        // A down and an up at the same x, with y at 10, make a tap that the bar reads as a rating
        // at that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        idleMain();
    }

    private static String rateTitle() {
        // Read from the application so it can be called without an activity.
        return RuntimeEnvironment.getApplication().getString(R.string.rate_app_dialog_title);
    }

    /** Whether a dialog with this text is on screen. */
    private static boolean showing(String text) {
        // isShowing is checked because getShownDialogs keeps dialogs that have since been
        // dismissed.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && shows(d.getWindow().getDecorView(), text));
    }

    /** Waits while the main Looper's clock goes on, so delayed work (the rate check 500 ms after completion) runs. */
    private static void awaitRunning(BooleanSupplier done) {
        await(() -> {
            // Each poll moves the main clock 50 ms, so a 500 ms delay has passed after about ten
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /** Lets the screen's delayed and background work run for a while. */
    private static void settle() {
        // 40 rounds move the main clock 2 s in all, well past the 500 ms rate check. After that, a
        // false from showing means no dialog will come.
        for (int i = 0; i < 40; i++) {
            sleepIdle(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
