/*
 * Drives the add-card form, the bank's authorisation page and the top-up screen from a plain
 * caller Activity. Each screen is built from the intent its static starter sent, and the test
 * checks both the screen's result and the state left on the TaxiServer user returned by user().
 * await() runs the main Looper repeatedly, because the screens call the server in the background.
 */
package ru.zenrenix.taxophone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.core.Single;
import mh.BalanceManager;
import models.ActiveOrder;
import payment.PaymentManager;
import payment.ServerTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import session.SessionHolder;
import taxiserver.TaxiServer;

/** The card form, the bank's authorisation page and the top-up, started as their callers start them. */
public class PaymentScreensTest extends ServerTestBase {

    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void cardFormRefusesEmptyOrBadDataThenAddsTheCard() throws Exception {
        AddCardActivity.start(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The form is started for a result with this request code.
        assertEquals(421, started.requestCode);
        AddCardActivity form = Robolectric.buildActivity(AddCardActivity.class, started.intent).setup().get();
        TextView error = form.findViewById(R.id.add_card_error);
        submit(form, "4242424242424241", "12/40", "");
        // An empty CVC is refused at once, with no wait for the server.
        assertEquals(form.getString(R.string.add_card_empty_field), error.getText().toString());
        submit(form, "4242424242424241", "12/40", "123");
        await(() -> error.getText().toString().equals(form.getString(R.string.add_card_invalid)));
        // The bad number is refused only after background work, and no card reaches the server
        // user.
        assertTrue(user().cards.isEmpty());

        submit(form, "4242424242424242", "12/40", "123");
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        List<PaymentCard> cards = Single.wrap(PaymentManager.getInstance().loadCards(false)).blockingGet();
        assertEquals(1, cards.size());
        // The card listed by the manager is the one now stored on the server.
        assertEquals(user().cards.get(0).id, cards.get(0).getId());
    }

    @Test
    public void bankPageReturnsOkAndAuthorisesTheOrder() throws Exception {
        // This order needs web-form authorisation, so its payment info carries an auth URL.
        user().order("u-5").authType = "web_form";
        ActiveOrder order = new ActiveOrder(5, "u-5", null, 0);
        // The auth URL is handed to the manager as the order tag before the screen is started.
        PaymentManager.getInstance().setOrderTag(Single.wrap(PaymentManager.getInstance().loadPaymentInfo(order, false)).blockingGet().getAuthUrl());
        PaymentAuthActivity.startForPayment(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(525, started.requestCode);
        PaymentAuthActivity screen = Robolectric.buildActivity(PaymentAuthActivity.class, started.intent).setup().get();

        // The test is the WebView's browser: it opens the page and hands on where the page leads.
        WebView page = screen.findViewById(R.id.payment_auth_page);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // With redirects off, the 302 and its Location can be read here and passed to the WebView
        // client.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // The client must take over the redirect target rather than let the page load it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location")));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // After the page's redirect the server no longer requires authorisation for the order.
        assertFalse(Single.wrap(PaymentManager.getInstance().loadPaymentInfo(order, false)).blockingGet().isAuthRequired());
    }

    @Test
    public void topUpRefusesZeroThenGrowsTheBalanceAndRunsTheCallback() throws Exception {
        user().cashless = 100.0;
        AtomicBoolean filled = new AtomicBoolean();
        FundsFillingActivity.start(caller, () -> filled.set(true));
        FundsFillingActivity screen = Robolectric.buildActivity(FundsFillingActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ((TextView) screen.findViewById(R.id.funds_filling_amount)).setText("0");
        screen.findViewById(R.id.funds_filling_button).performClick();
        // An amount of 0 is refused with the error text, and the callback is not run.
        assertEquals(screen.getString(R.string.funds_filling_amount_error),
                ((TextView) screen.findViewById(R.id.funds_filling_error)).getText().toString());

        ((TextView) screen.findViewById(R.id.funds_filling_amount)).setText("250");
        screen.findViewById(R.id.funds_filling_button).performClick();
        await(filled::get);
        assertTrue(screen.isFinishing());
        assertEquals(350, user().cashless, 0.001);
        // 100 + 250 = 350, both on the server and in BalanceManager, so the screen reloads
        // balances before running the callback.
        assertEquals(350, BalanceManager.getInstance().getBalance(), 0.001);
    }

    private TaxiServer.User user() {
        return server.user(SessionHolder.getInstance().getUserId());
    }

    /** Types the card into the form and presses "Add card". */
    private static void submit(Activity form, String number, String expiry, String cvc) {
        ((TextView) form.findViewById(R.id.add_card_number)).setText(number);
        ((TextView) form.findViewById(R.id.add_card_expiry)).setText(expiry);
        ((TextView) form.findViewById(R.id.add_card_cvc)).setText(cvc);
        form.findViewById(R.id.add_card_button).performClick();
    }

    /** Runs the main Looper until the condition holds (the work runs in the background). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries, 25 ms apart (about five seconds), running the main Looper each time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idleMain();
        }
        assertTrue(condition.getAsBoolean());
    }
}
