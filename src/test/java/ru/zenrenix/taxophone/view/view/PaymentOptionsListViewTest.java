/*
 * Exercises the payment list on the main screen: the order of its rows, choosing a method by
 * tapping, keeping the choice across restarts, deleting and adding cards, account rows for
 * business, entity and family clients, QR and Google Pay, the promo code row, and scrolling after
 * cards are reloaded. Cards are bound on the server through the app's own requests, and client
 * fields and shared preferences are set before startMain, which loads clients and balances. A
 * row's alpha tells whether it is chosen: 1 for the selected method and 0.35 for one that is not.
 * PaymentManager's options are read after a tap to check which method the app now holds.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import clients.ClientInfoHolder;
import io.reactivex.rxjava3.core.Single;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.codes.CodesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** The main screen's payment list (views.md P1-P13) against the server stand-in. */
public class PaymentOptionsListViewTest extends PaymentViewsTestBase {

    /**
     * Row texts of the two cards bindTwoCards binds, matched as whole lines by row().
     */
    private static final String VISA = "VISA •••• 4242";
    private static final String MASTERCARD = "MASTERCARD •••• 4444";

    /**
     * PaymentManager's current selection, read again after each tap.
     */
    private static PaymentOptions options() {
        return PaymentManager.getInstance().getOptions();
    }

    /**
     * The order of binding fixes the indexes later used in user().cards: 0 for the first number, 1
     * for the second.
     */
    private void bindTwoCards() {
        bind("4242424242424242");
        bind("5555555555554444");
    }

    /**
     * Test mode is set on the PaymentManager singleton and outlives a test, so it is switched off
     * after each one.
     */
    @After
    public void leaveTestMode() {
        PaymentManager.getInstance().setTestMode(false);
    }

    @Test
    public void listWaitsForTheCardsAndShowsTheMethodsInOrder() {
        bindTwoCards();
        MainActivity main = startMain();
        // While the list waited for the cards, a ProgressDialog was the latest dialog; startMain
        // has already waited for it to close.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // titles() writes the first line of each shown row followed by " | ", hence the trailing
        // separator.
        assertEquals("Promo code | Bonuses | Cash | Google Pay | " + VISA + " | " + MASTERCARD + " | Add a card | ", titles(main));
    }

    @Test
    public void tappingARowSelectsItsMethod() {
        bindTwoCards();
        MainActivity main = startMain();
        row(main, MASTERCARD).performClick();
        // The MASTERCARD row belongs to the second bound card, index 1.
        assertTrue(options().isCardSelected(user().cards.get(1).id));
        assertEquals(1f, row(main, MASTERCARD).getAlpha(), 0);
        assertEquals(0.35f, row(main, VISA).getAlpha(), 0);
        row(main, "Cash").performClick();
        assertTrue(options().isCashPayment());
        user().cards.remove(0);  // the VISA removed elsewhere and the cards loaded again, then the list taken off and put back
        // Blocks until the cards are loaded again from the server, which now holds only the second
        // card.
        Single.wrap(PaymentManager.getInstance().loadCards(false)).blockingGet();
        View list = main.findViewById(R.id.main_payment_options);
        ViewGroup host = (ViewGroup) list.getParent();
        // Taking the list off and adding it back detaches and reattaches it; the tap after that
        // checks the list still selects a row from the reloaded cards.
        host.removeView(list);
        host.addView(list);
        row(main, MASTERCARD).performClick();
        assertEquals(1f, row(main, MASTERCARD).getAlpha(), 0);
    }

    @Test
    public void theChosenCardOrCashStaysChosenAtTheNextStart() throws Exception {
        bindTwoCards();
        row(startMain(), MASTERCARD).performClick();
        // After restartPayments a new main screen must show the chosen MASTERCARD row at alpha 1
        // again, and the same then holds for cash.
        restartPayments();
        MainActivity main = startMain();
        assertEquals(1f, row(main, MASTERCARD).getAlpha(), 0);
        row(main, "Cash").performClick();
        restartPayments();
        assertEquals(1f, row(startMain(), "Cash").getAlpha(), 0);
    }

    @Test
    public void deletingACardRemovesItOnTheServerAndFallsBackToCash() {
        bindTwoCards();
        MainActivity main = startMain();
        row(main, VISA).performClick();
        // confirmDelete taps the row's remove control, confirms the dialog and waits for the "Card
        // removed" message.
        confirmDelete(main, VISA);
        assertEquals(1, user().cards.size());
        assertNull(row(main, VISA));
        // Deleting the chosen card leaves cash chosen.
        assertTrue(options().isCashPayment());
    }

    @Test
    public void withoutCashOrCashlessTheNextCardIsChosenAfterADelete() {
        bindTwoCards();
        set("payment_features", "cash", false);
        // With cash turned off in the preferences and the client not allowed to pay cashless,
        // there is no such fallback, so after the VISA is deleted the remaining card is chosen.
        client().paymentAllowed = false;
        MainActivity main = startMain();
        row(main, VISA).performClick();
        confirmDelete(main, VISA);
        // Only the MASTERCARD card is left, so it is now index 0.
        assertTrue(options().isCardSelected(user().cards.get(0).id));
        assertEquals(1f, row(main, MASTERCARD).getAlpha(), 0);
    }

    @Test
    public void accountRowsShowTheClientsBalanceAndSelectCashlessOrQr() {
        set("payment_features", "sbp", true);
        // A BUSINESS client gets a "Company account" row with the client's name, balance, the
        // user's available cashless sum and the minimum limit.
        client().clientType = "BUSINESS";
        client().name = "Acme";
        client().balance = 1500;
        client().minLimit = 100.0;
        user().cashless = 800.0;
        MainActivity main = startMain();
        View company = row(main, "Company account");
        assertTrue(shows(company, "Acme"));
        assertTrue(shows(company, "Balance: 1500.00"));
        // Matched as part of a line, not as a whole line as shows() does.
        assertTrue(screen(company).contains("Available: 800"));
        assertTrue(shows(company, "Minimum balance: 100.00"));
        company.performClick();
        assertTrue(options().isCashlessPayment());
        row(main, "Pay by QR code").performClick();
        assertTrue(options().isQrPayment());
        // After a new main screen loads the changed client, an ENTITY client with a group gets a
        // "Personal account" row and no company row.
        client().clientType = "ENTITY";
        client().groupId = "corp";
        main = startMain();
        assertNull(row(main, "Company account"));
        assertTrue(shows(row(main, "Personal account"), "Balance: 1500.00"));
    }

    @Test
    public void qrStaysOfferedBesideAChosenCardAndEachPickRestylesBothRows() {
        bind("4242424242424242");
        set("payment_features", "sbp", true);
        MainActivity main = startMain();
        row(main, "Pay by QR code").performClick();
        row(main, VISA).performClick();
        assertEquals(0.35f, row(main, "Pay by QR code").getAlpha(), 0);
        // After a pause and resume the QR row is still offered beside the chosen card, and tapping
        // it sets QR to 1 and the card to 0.35.
        mainController.pause().resume();
        row(main, "Pay by QR code").performClick();
        assertEquals(1f, row(main, "Pay by QR code").getAlpha(), 0);
        assertEquals(0.35f, row(main, VISA).getAlpha(), 0);
    }

    @Test
    public void aFamilyGetsItsAccountWithoutCashCodesOrGooglePay() {
        client().clientType = "ENTITY";
        client().groupId = "fam";
        client().family = true;
        client().familyActive = true;
        client().familyMemberVisible = true;
        // A family client sees only the bonus and family rows: no cash, no codes, and no Google
        // Pay even though cards are marked as present.
        PaymentManager.getInstance().setHasCards(true);
        MainActivity main = startMain();
        assertEquals("Bonuses | Family account | ", titles(main));
    }

    @Test
    public void googlePayIsPickedWhenTheUserHasCards() {
        set("app_settings", "test_environment", true);
        PaymentManager.getInstance().setTestMode(true);
        PaymentManager.getInstance().setHasCards(true);
        MainActivity main = startMain();
        row(main, "Google Pay").performClick();
        assertTrue(options().isGPayPayment());
        // logged() looks for an "Analytics" log line starting with the event name.
        assertTrue(logged("on_gpay_select"));
    }

    @Test
    public void addCardStopsAtTheLimitAndOtherwiseAsksForTheAgreement() throws Exception {
        bind("4242424242424242");
        // One bound card against a limit of one: tapping Add a card shows the limit message
        // instead of the form.
        client().cardLimit = 1;
        MainActivity main = startMain();
        row(main, "Add a card").performClick();
        idleMain();
        assertTrue(shows(main.getWindow().getDecorView(), "You cannot add more cards"));
        client().cardLimit = 2;
        client().cardAgreementRequired = true;
        // The new limit and agreement flag take effect only once the clients are loaded again.
        ClientInfoHolder.getInstance().loadClients();
        row(main, "Add a card").performClick();
        // While the agreement dialog is pending the row is not clickable, so a second tap does
        // nothing; cancelling makes it clickable again.
        assertFalse(row(main, "Add a card").isClickable());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "To add a card, accept the terms of card payments."));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMain();
        assertTrue(row(main, "Add a card").isClickable());
    }

    @Test
    public void addCardWithoutAgreementOpensTheFormAndConfirmsTheCard() {
        bind("4242424242424242");
        MainActivity main = startMain();
        row(main, "Add a card").performClick();
        // addCard fills the form started for result and hands its answer back, after which the
        // main screen shows "Card added" and holds a card payment.
        addCard(main, "5555555555554444");
        await(() -> shows(main.getWindow().getDecorView(), "Card added"));
        assertTrue(logged("on_card_add"));
        assertTrue(row(main, MASTERCARD) != null && options().isCardPayment());
    }

    @Test
    public void codesRowOpensTheCodesScreenWhereAPromoTheServerHoldsIsApplied() {
        // The server knows only SPRING, so AUTUMN gets the not-valid message and SPRING closes the
        // codes screen.
        server.promoCodes.put("SPRING", "Spring rides");
        MainActivity main = startMain();
        row(main, "Promo code").performClick();
        assertTrue(logged("on_codes_opened"));
        CodesActivity codes = next(main, CodesActivity.class).get();
        TextView field = codes.findViewById(R.id.codes_code);
        field.setText("AUTUMN");
        codes.findViewById(R.id.codes_apply).performClick();
        await(() -> shows(codes.getWindow().getDecorView(), "This code is not valid"));
        field.setText("SPRING");
        codes.findViewById(R.id.codes_apply).performClick();
        await(codes::isFinishing);
        mainController.pause().resume();
        // After the resume the code row is found by the promo's description in capitals and shows
        // it as applied; tapping it opens the codes screen again with the description and the
        // code.
        View row = row(main, "SPRING RIDES");
        assertTrue(shows(row, "Applied"));
        row.performClick();
        assertTrue(shows(next(main, CodesActivity.class).get().getWindow().getDecorView(), "Spring rides: SPRING"));
    }

    @Test
    public void reloadedCardsScrollTheListToTheBottom() {
        // Six cards are bound so the list can be scrolled at all.
        for (String number : new String[] {"4242424242424242", "5555555555554444", "4000056655665556", "5200828282828210", "4111111111111111", "5105105105105100"}) {
            bind(number);
        }
        MainActivity main = startMain();
        NestedScrollView scroller = main.findViewById(R.id.scroller);
        assertEquals(0, scroller.getScrollY());
        ((PaymentOptionsListView) main.findViewById(R.id.main_payment_options)).onCardsRefreshRequested();
        await(() -> row(main, VISA) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(scroller.getScrollY() > 0);
    }

    private void confirmDelete(Activity main, String card) {
        ArrayList<View> remove = new ArrayList<>();
        // The remove control is found by its content description, not by shown text.
        row(main, card).findViewsWithText(remove, "Remove card", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        remove.get(0).performClick();
        idleMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "Delete this card?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shows(main.getWindow().getDecorView(), "Card removed"));
    }
}
