/*
 * Pays for a finished trip on FinishOrderActivity and checks the result on the server's bill, the
 * user's account, the bonus balance and the screen. Most tests start from openShort: a business
 * account of 100 against a trip of 150, one card and cashless chosen, so the screen stops on the
 * options, and options waits until the wait flap is gone before any tap. A method is picked with
 * choose and charged with pay, and the test then awaits the completion or an error text. Bank
 * checks, Google Pay, lost network and a dead server port are produced by changing server data,
 * the test token, the connectivity shadow or the server URL.
 */
package ru.zenrenix.taxophone.view.activities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.wallet.PaymentsClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import mh.BalanceManager;
import models.ActiveOrder;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import settings.AppSettings;
import taxiserver.TaxiServer;

/** Paying for a finished trip on the finish screen (finish-order.md §1 J1-J11, J20-J23) against the server stand-in. */
public class FinishOrderPaymentTest extends FinishOrderTestBase {

    /**
     * Row title of the card that openShort binds, as the options list shows it.
     */
    private static final String VISA = "VISA •••• 4242";

    /** A business client whose account (100) falls short of the trip (150), with a card: the screen waits for the user. */
    private FinishOrderActivity openShort() {
        businessAccount(100);
        bind("4242424242424242");
        PaymentManager.getInstance().getOptions().selectCashless();
        order(312);  // just over, when the order screen opens the finish screen
        return options(open(true));
    }

    /** Waits for the options with the client's data in (the wait flap keeps the user's taps off till then). */
    private static FinishOrderActivity options(FinishOrderActivity a) {
        await(() -> showsOptions(a) && !a.findViewById(R.id.user_data_wait_flap).isShown());
        return a;
    }

    /**
     * Clicks the row with this title. Callers rely on the sleep so the server has the choice
     * before they assert on the bill.
     */
    private static void choose(FinishOrderActivity a, String row) {
        row(a, row).performClick();
        sleepIdle(600);  // the choice is sent and the order followed again
    }

    /**
     * Returns the first view under root whose text contains this string, ignoring case. It throws
     * if none matches.
     */
    private static View text(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Opened from the main screen, the unpaid trip shows its cost and every method row, with the
     * pay button on screen and the bill still unpaid.
     */
    @Test
    public void openedFromTheMainScreenATripStillToPayShowsItsCostAndMethods() {
        businessAccount(100);
        PaymentManager.getInstance().getOptions().selectCashless();
        finishedOrder();
        FinishOrderActivity a = options(open(false));
        assertTrue(shows(content(a), "Trip cost: 150.00"));
        // The expected string ends with a separator after the last row.
        assertEquals("Bonuses | Company account | Cash | Pay by QR code | Add a card | ", titles(a));
        assertTrue(a.findViewById(R.id.finish_payment_pay).isShown());
        assertFalse(serverOrder().bill.paid);
        assertTrue(logged("order_opened") && logged("screen_view"));
    }

    /**
     * With two cards bound and the second selected, the trip is held and paid without the options.
     * The server's payment records the second card's id, read through SelectCrewTestBase.field.
     */
    @Test
    public void aCardTripIsHeldOnItsCardAndPaidFromTheHoldWithoutAsking() {
        bind("4242424242424242");
        bind("5555555555554444");
        PaymentManager.getInstance().getOptions().selectCard(user().cards.get(1).id);  // the second card
        finishedOrder();
        FinishOrderActivity a = open(true);
        await(() -> showsCompletion(a));
        assertTrue(serverOrder().bill.paid);
        assertEquals(150, serverOrder().bill.cardPaid, 0);
        assertEquals(user().cards.get(1).id, SelectCrewTestBase.field(SelectCrewTestBase.field(serverOrder(), "payment"), "cardId"));
    }

    /**
     * QR code sets the bill's method but keeps the options, with a hint in place of the pay
     * button. Choosing cash afterwards ends the trip, and the completion shows 150 in cash.
     */
    @Test
    public void choosingTheQrCodeShowsHowToPayAndChoosingCashSendsItAndTheTripIsOver() {
        FinishOrderActivity a = openShort();
        choose(a, "Pay by QR code");
        sleepIdle(1000);  // the order is followed again
        assertEquals("qr", serverOrder().bill.method);
        assertTrue(showsOptions(a) && a.findViewById(R.id.finish_payment_qr_hint).isShown());
        assertFalse(a.findViewById(R.id.finish_payment_pay).isShown());
        choose(a, "Cash");
        await(() -> showsCompletion(a));
        assertEquals("cash", serverOrder().bill.method);
        assertTrue(shows(content(a), "Cash: 150.00"));
    }

    /**
     * Worked case: the account goes from 500 to 500 − 150 = 350, and the bill records 150 paid
     * from it.
     */
    @Test
    public void payingFromTheAccountChargesItAndShowsWhatWasPaid() {
        FinishOrderActivity a = openShort();
        user().cashless = 500.0;  // the company tops the account up
        pay(a);
        await(() -> showsCompletion(a));
        assertEquals(350, user().cashless, 0);
        assertEquals(150, serverOrder().bill.cashlessPaid, 0);
        assertTrue(shows(content(a), "Account: 150.00"));
        assertTrue(screenShows(a, "Payment successful"));
    }

    /**
     * The bill is already paid when pay is pressed, so the account keeps all 500.
     */
    @Test
    public void payingATripSettledMeanwhileEndsOnTheCompletionChargingNothing() {
        FinishOrderActivity a = openShort();
        user().cashless = 500.0;
        serverOrder().bill.paid = true;  // the company settled it meanwhile
        pay(a);
        await(() -> showsCompletion(a));
        assertEquals(500, user().cashless, 0);
    }

    /**
     * Only the tapped card is charged 150; the account stays at 100.
     */
    @Test
    public void payingByCardChargesTheCardTappedOnTheScreen() {
        FinishOrderActivity a = openShort();
        choose(a, VISA);
        pay(a);
        await(() -> showsCompletion(a));
        assertEquals(150, serverOrder().bill.cardPaid, 0);
        assertEquals(100, user().cashless, 0);
        assertTrue(screenShows(a, "Payment successful"));
    }

    /**
     * Removing the user's card makes the bank decline. The options stay open with pay enabled.
     * Putting the same card back lets the second pay go through.
     */
    @Test
    public void aDeclinedCardShowsTheErrorAndPayingAgainOnceTheBankTakesItGoesThrough() {
        FinishOrderActivity a = openShort();
        TaxiServer.Card card = user().cards.remove(0);  // the bank declines the card
        choose(a, VISA);
        pay(a);
        await(() -> screenShows(a, "Payment failed. Try again or choose another payment method"));
        assertTrue(showsOptions(a));
        assertTrue(a.findViewById(R.id.finish_payment_pay).isEnabled());
        assertFalse(serverOrder().bill.paid);
        user().cards.add(card);
        pay(a);
        await(() -> showsCompletion(a));
        assertEquals(150, serverOrder().bill.cardPaid, 0);
    }

    /**
     * With the amount check, paying opens a dialog for the held sum. A wrong sum fails the payment
     * and leaves the bill unpaid, while the held sum pays 150.
     */
    @Test
    public void theAmountCheckFailsOnAWrongAmountAndPaysWithTheHeldOne() {
        FinishOrderActivity a = openShort();
        serverOrder().authType = "amount";
        choose(a, VISA);
        pay(a);
        confirmAmount(false);
        await(() -> screenShows(a, "Payment failed. Try again or choose another payment method"));
        assertFalse(serverOrder().bill.paid);
        pay(a);
        confirmAmount(true);
        await(() -> showsCompletion(a));
        assertEquals(150, serverOrder().bill.cardPaid, 0);
    }

    /** Types into the card check the amount the bank held, or a wrong one. */
    private void confirmAmount(boolean right) {
        AlertDialog check = dialog("A small amount has been held on your card. Enter it to confirm the card");
        double held = serverOrder().bill.checkAmount;
        ((TextView) check.findViewById(R.id.card_auth_amount)).setText(String.valueOf(right ? held : held + 1));
        press(check, BUTTON_POSITIVE);
    }

    /**
     * With web_form set, paying starts the bank's page for a result. The card is charged only
     * after that page leads back and its result reaches the finish screen.
     */
    @Test
    public void theBanksPageAuthorisesTheCardAndThePaymentGoesOn() throws Exception {
        FinishOrderActivity a = openShort();
        serverOrder().authType = "web_form";
        choose(a, VISA);
        pay(a);
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(525, started.requestCode);
        PaymentAuthActivity bank = Robolectric.buildActivity(PaymentAuthActivity.class, started.intent).setup().get();
        // The test is the WebView's browser: it opens the page and hands on where the page leads.
        WebView page = bank.findViewById(R.id.payment_auth_page);
        // Robolectric's WebView loads nothing, so the test fetches the page and hands the redirect
        // target to the page's client.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        page.getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location"));
        // Delivers the auth screen's result code and intent to the finish screen, as the framework
        // would on return.
        shadowOf(a).receiveResult(started.intent, shadowOf(bank).getResultCode(), shadowOf(bank).getResultIntent());
        await(() -> showsCompletion(a));
        assertEquals(150, serverOrder().bill.cardPaid, 0);
    }

    /**
     * Google Pay needs the test environment setting and test mode. A first pay with no token
     * leaves the trip unpaid with pay enabled, and a second pay with a token charges 150 while the
     * account stays at 100.
     */
    @Test
    public void googlePayClosedLeavesTheTripToPayAndPaidChargesItsCard() {
        businessAccount(100);
        bind("4242424242424242");
        set("app_settings", "test_environment", true);
        PaymentManager.getInstance().setTestMode(true);
        startMain();  // where the user ordered from: it loads the cards
        PaymentManager.getInstance().getOptions().selectCashless();
        finishedOrder();
        FinishOrderActivity a = options(open(true));
        choose(a, "Google Pay");
        pay(a);  // the user closes the sheet
        idleMain();
        assertTrue(a.findViewById(R.id.finish_payment_pay).isEnabled());
        assertFalse(serverOrder().bill.paid);
        PaymentsClient.setTestToken("gpay-token");
        try {
            pay(a);
            await(() -> showsCompletion(a));
        } finally {
            PaymentsClient.setTestToken(null);
        }
        assertEquals(150, serverOrder().bill.cardPaid, 0);
        assertEquals(100, user().cashless, 0);
    }

    /**
     * Worked split: with 100 in bonuses and 60 chosen for a trip of 150, the server records {0,
     * 90, 60, 0}. After paying, the account is 100 − 90 = 10 and the bonuses 100 − 60 = 40.
     */
    @Test
    public void theBonusPanelSplitsTheTripBetweenBonusesAndTheAccount() {
        client().bonusBalance = 100;
        FinishOrderActivity a = openShort();
        row(a, "Bonuses").performClick();
        View bar = a.findViewById(R.id.top_bar_view);
        assertTrue(bar.isShown() && shows(bar, "Bonuses"));
        assertTrue(logged("on_payment_distribution_open"));
        ((SwitchCompat) a.findViewById(R.id.bonus_switch)).performClick();
        a.findViewById(R.id.bonus_view_custom_usage).performClick();
        TextView amount = a.findViewById(R.id.bonus_selected_value);
        amount.setText("60");
        // The DONE action commits the typed value, as the keyboard's done key would.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        a.findViewById(R.id.finish_payment_bonus_apply).performClick();
        await(() -> serverOrder().bill.split != null);
        assertArrayEquals(new double[] {0, 90, 60, 0}, serverOrder().bill.split, 0);
        assertFalse(bar.isShown());
        pay(a);
        await(() -> showsCompletion(a));
        assertEquals(10, user().cashless, 0);
        assertEquals(40, client().bonusBalance, 0);
    }

    /**
     * A card added from the options appears as a new row and becomes the chosen card payment.
     */
    @Test
    public void aCardAddedOnTheScreenIsOfferedAndChosen() {
        FinishOrderActivity a = openShort();
        row(a, "Add a card").performClick();
        addCard(a, "5555555555554444");
        await(() -> row(a, "MASTERCARD •••• 4444") != null);
        assertEquals(2, user().cards.size());
        assertTrue(PaymentManager.getInstance().getOptions().isCardPayment());
    }

    /**
     * After cash ends the trip, a card added from the tips panel is listed there next to the card
     * already bound.
     */
    @Test
    public void aCardAddedForATipJoinsTheTipsCards() {
        FinishOrderActivity a = openShort();
        choose(a, "Cash");
        await(() -> showsCompletion(a));
        a.findViewById(R.id.completion_award_link).performClick();
        a.findViewById(R.id.completion_award_add_card).performClick();
        addCard(a, "5555555555554444");
        await(() -> shows(a.findViewById(R.id.completion_award_cards), "MASTERCARD •••• 4444"));
        assertTrue(shows(a.findViewById(R.id.completion_award_cards), VISA));
    }

    /**
     * The top-up screen is built from the intent the row's Top up link started.
     */
    @Test
    public void toppingUpTheAccountReloadsItsBalanceOnTheScreen() {
        FinishOrderActivity a = openShort();
        text(row(a, "Company account"), "Top up").performClick();
        FundsFillingActivity topUp = Robolectric.buildActivity(FundsFillingActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((TextView) topUp.findViewById(R.id.funds_filling_amount)).setText("250");
        topUp.findViewById(R.id.funds_filling_button).performClick();
        // The flap shows while the balance reloads and hides when it is done. Both waits are
        // needed, or the check could read the row before the reload: 100 + 250 = 350.
        await(() -> a.findViewById(R.id.user_data_wait_flap).isShown());
        await(() -> !a.findViewById(R.id.user_data_wait_flap).isShown());
        assertEquals(350, user().cashless, 0);
        assertTrue(screen(row(a, "Company account")).contains("Available: 350"));
    }

    /**
     * The invoice panel slides in over 500 ms of main-clock time. After closing, the request
     * button is gone from the views entirely, not just hidden, and the options remain.
     */
    @Test
    public void anInvoiceIsRequestedFromThePanelThatSlidesIn() {
        FinishOrderActivity a = openShort();
        a.findViewById(R.id.finish_payment_invoice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));  // the panel slides
        assertTrue(a.findViewById(R.id.invoice_request).isShown());
        ((TextView) a.findViewById(R.id.invoice_amount)).setText("1000");
        a.findViewById(R.id.invoice_request).performClick();
        await(() -> screenShows(a, "The invoice has been requested"));
        assertEquals(1, user().invoices.size());
        assertEquals(1000, user().invoices.get(0), 0);
        a.findViewById(R.id.invoice_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));  // the panel slides
        assertNull(a.findViewById(R.id.invoice_request));
        assertTrue(showsOptions(a));
    }

    /**
     * The hold on a web_form card is announced in a dialog. Clearing the cards then makes the
     * server's payment fail, and the second dialog sends the user back to the options with the
     * bill unpaid.
     */
    @Test
    public void aHeldAmountIsAnnouncedAndAPaymentFailingAfterItAsksForAnotherMethod() {
        businessAccount(100);
        bind("4242424242424242");
        user().cards.get(0).authType = "web_form";  // the trip's hold waits for the bank's page
        PaymentManager.getInstance().getOptions().selectCard(user().cards.get(0).id);
        finishedOrder();
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        FinishOrderActivity a = open(true);
        press(dialog("The amount is held on your card. Waiting for the bank to confirm the payment"), BUTTON_POSITIVE);
        user().cards.clear();  // the bank declines the card
        Single.wrap(PaymentManager.getInstance().createPayment(order, false)).blockingGet();  // the server's payment of the order starts
        press(dialog("We couldn't charge your card. Please choose another payment method"), BUTTON_POSITIVE);
        assertTrue(showsOptions(a));
        assertFalse(serverOrder().bill.paid);
    }

    /**
     * Offline, pressing pay shows no failure. With the URL restored and the network back, paying
     * again charges the card 150 and the offline notice is gone.
     */
    @Test
    public void offlineThePaymentWaitsAndItGoesThroughWhenTheConnectionIsBack() throws Exception {
        FinishOrderActivity a = openShort();
        choose(a, VISA);
        // Keeps the working URL for later, while the app now points at a port with nothing on it.
        String url = unreachable();
        network(a, false);
        assertTrue(screenShows(a, "No internet connection"));
        pay(a);
        sleepIdle(1000);
        assertFalse(screenShows(a, "Payment failed. Try again or choose another payment method"));
        AppSettings.setServerUrl(url);
        network(a, true);
        pay(a);  // the server's payment waits for the client, who pays again once online
        await(() -> showsCompletion(a));
        assertFalse(screenShows(a, "No internet connection"));
        assertEquals(150, serverOrder().bill.cardPaid, 0);
    }

    /**
     * The cash choice fails against the dead port and the error text shows. With the URL restored,
     * choosing cash again is sent and ends the trip.
     */
    @Test
    public void cashTheServerDidNotGetIsToldAndCashChosenAgainEndsTheTrip() throws Exception {
        FinishOrderActivity a = openShort();
        String url = unreachable();  // the connection drops as the user chooses cash
        row(a, "Cash").performClick();
        await(() -> screenShows(a, "Payment failed. Try again or choose another payment method"));
        AppSettings.setServerUrl(url);
        choose(a, "Cash");
        await(() -> showsCompletion(a));
        assertEquals("cash", serverOrder().bill.method);
    }

    /** Points the app at a port nothing answers on; the server's address. */
    private static String unreachable() throws Exception {
        String url = AppSettings.getServerUrl();
        // Port 0 asks the system for a free port. The socket is closed when the try ends, so
        // nothing listens there when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            // Only a trailing :port is replaced: a URL ending in :8080 ends in the free port
            // instead.
            AppSettings.setServerUrl(url.replaceFirst(":\\d+$", ":" + socket.getLocalPort()));
        }
        return url;
    }

    /** The device loses or regains its network, as Android tells the app. */
    private static void network(FinishOrderActivity a, boolean online) {
        ShadowConnectivityManager app = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // A connected Wi-Fi entry when online, null when offline, for code that asks for the
        // active network.
        app.setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Every callback registered with the screen's ConnectivityManager is told onAvailable or
        // onLost with the same network.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            if (online) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
        idleMain();
    }

    /**
     * With the account raised to 500, the balances and the order state are reloaded while payment
     * is still needed. The account row must then show 500.
     */
    @Test
    public void anOrderAnswerWhilePaymentIsRequiredRefreshesTheMethods() throws Exception {
        FinishOrderActivity a = openShort();
        user().cashless = 500.0;
        BalanceManager.getInstance().loadBalances();
        Completable.wrap(OrderManager.getInstance().loadOrderState()).blockingAwait();  // as the order updater polls
        idleMain();
        assertTrue(screen(row(a, "Company account")).contains("Available: 500"));
    }

    /**
     * At 200 the order is still client_inside, so the finish screen closes, starts MainActivity
     * and leaves the bill unpaid.
     */
    @Test
    public void aTripNotOverYetSendsTheUserBackToTheMainScreen() {
        PaymentManager.getInstance().getOptions().selectCash();
        order(200);
        assertEquals("client_inside", OrderManager.getInstance().getActiveOrder().getState());
        FinishOrderActivity a = open(true);
        await(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(serverOrder().bill.paid);
    }
}
