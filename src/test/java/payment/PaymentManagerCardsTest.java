/*
 * Exercises the singleton PaymentManager and its PaymentOptions against the test server. It covers
 * resets, switches read from SharedPreferences, client rights, currency formatting, card loading,
 * adding, deleting and toggling, per-client memory, method choice and the bonus split. Tests
 * change behaviour by writing preferences through set or by editing the server's user, clients and
 * cards, then reloading clients or cards. Async calls are forced to finish through get, which
 * blocks on a Single, or by waiting on the loading and process subjects.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import clients.ClientInfoHolder;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardCheck;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;
import session.SessionHolder;
import settings.AppSettings;
import taxiserver.TaxiServer;

/** Jobs 1-11 of the payment core (manager, settings, cards, method, split) against the server stand-in. */
public class PaymentManagerCardsTest extends ServerTestBase {

    /**
     * Passes the Luhn check; the same digits ending in 1 fail it, which the validation and refusal
     * tests rely on.
     */
    private static final String GOOD = "4242424242424242";

    private static PaymentManager pm() {
        return PaymentManager.getInstance();
    }

    @After
    public void clearTestMode() {
        // Test mode survives reset, so it is switched off here to keep it from reaching later
        // tests.
        PaymentManager.getInstance().setTestMode(false);
    }

    @Test
    public void resetAndWipeClearTheChoiceAndTheCache() throws Exception {
        String a = serverCard();
        get(pm().loadCards(false));
        PaymentOptions options = pm().getPaymentOptions();
        assertSame(pm(), PaymentManager.getInstance());
        // Loading selected the first card because nothing had been chosen yet.
        assertTrue(options.isCardSelected(a));
        // resetPaymentState returns the same options object to cash with no card.
        pm().resetPaymentState();
        assertTrue(options.isCashPayment());
        assertNull(options.getSelectedCardId());
        pm().clearCache();
        assertTrue(pm().getCards().isEmpty());
        // reset replaces the PaymentOptions object itself, while the Google Pay builder is still
        // supplied.
        pm().reset();
        assertNotSame(options, pm().getPaymentOptions());
        assertNotNull(pm().getGpayRequestBuilder());  // Google Pay still works
        assertNull(pm().getPaymentOptions().getSelectedCardId());
    }

    @Test
    public void settingsFollowTheStoredSwitches() {
        assertTrue(pm().isTipsAllowed());
        set("app_settings", "cashless_disabled", true);
        set("app_settings", "payment_system_enabled", false);
        set("app_settings", "payment_mode", "webform");
        // No reload follows the writes, so the manager must read these preferences on each call.
        assertFalse(pm().isCashlessEnabled());
        assertFalse(pm().isTipsAllowed());
        assertTrue(pm().isPaymentSystemDisabled());
        assertTrue(pm().isWebFormMode());
        assertFalse(pm().isApplicationMode());
        pm().setTestMode(true);
        pm().reset();
        assertTrue(pm().isTestMode());
    }

    @Test
    public void clientRightsFollowTheServerProfile() throws Exception {
        assertTrue(pm().canBindCard());
        assertFalse(pm().isPaymentConfigured(ClientInfoHolder.getInstance().getCurrentClient()));
        // A loaded card makes the current client count as configured for payment.
        serverCard();
        get(pm().loadCards(false));
        assertTrue(pm().isPaymentConfigured(ClientInfoHolder.getInstance().getCurrentClient()));
        assertFalse(pm().isCashOnlyClient());
        // Marking the first client cash-only and reloading clients withdraws card binding and
        // Google Pay.
        user().clients.get(0).cashOnly = true;
        user().addClient();
        ClientInfoHolder.getInstance().loadClients();
        assertFalse(pm().canBindCard());
        assertTrue(pm().isCashOnlyClient());
        assertFalse(pm().canUseGooglePay());
    }

    @Test
    public void amountsAreFormattedInTheAppCurrency() {
        // The default is two currency digits, so 150.5 shows as 150.50.
        assertEquals("150.50", pm().formatAmount(150.5));
        assertEquals(2, pm().getCurrencyDigits());
        set("app_settings", "currency", "JPY");
        set("app_settings", "currency_format", "%.0f JPY");
        // The stored pattern %.0f drops decimals, matching JPY's zero digits.
        assertEquals(0, pm().getCurrencyDigits());
        assertEquals("1234 JPY", pm().formatPrice(1234));
        // The symbol comes from the currency code, not from the format string.
        assertEquals("¥", pm().getCurrencySymbol(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadsTheClientsCardsAndTheGroupCards() throws Exception {
        String a = serverCard();
        String b = serverCard();
        pm().loadCardsInBackground();
        // blockingFirst waits for the loading subject's first value; by then the load has ended
        // and the cards are cached in server order.
        assertEquals(true, Observable.wrap(pm().getLoadingSubject()).blockingFirst());
        assertFalse(pm().isLoading());
        assertEquals(Arrays.asList(a, b), ids(pm().getCards()));
        assertTrue(pm().getPaymentOptions().isCardSelected(a));

        // A second client, a legal entity with group g1 and an open card list, gets its own group
        // card.
        TaxiServer.Client company = user().addClient();
        company.clientType = "ENTITY";
        company.groupId = "g1";
        company.cardListAvailable = true;
        String g = server.addGroupCard("g1", GOOD);
        ClientInfoHolder.getInstance().loadClients();
        List<List<PaymentCard>> lists = Flowable.fromPublisher(pm().loadAllGroupCards(false)).toList().blockingGet();
        assertEquals(1, lists.size());
        assertEquals(Arrays.asList(g), ids(pm().getGroupCards("g1")));
        // Group cards are kept apart from the personal list.
        assertEquals(Arrays.asList(a, b), ids(pm().getCards()));
    }

    @Test
    public void addsACardWithTheGatewayKey() throws Exception {
        assertTrue(get(pm().validateCard(new CardCheck("4242 4242 4242 4242", "12/40", "123"))));
        String key = get(pm().getPublicKey());
        // The card is sent with the key just fetched; the refusal test shows that another key is
        // rejected.
        PaymentCard card = get(pm().addCard(new CardForGate(GOOD, "12/40", "123", "IVAN PETROV"), key));
        assertEquals(Arrays.asList(card.getId()), ids(pm().getCards()));
        // The new card is in the cache at once and also comes back from the server.
        assertEquals(Arrays.asList(card.getId()), ids(get(pm().loadCards(false))));
        assertNotNull(get(pm().getCardToken(new CardForGate(GOOD, "12/40", "123", "IVAN PETROV"))));
    }

    @Test
    public void deletesACardAndClearsEachClientsMethod() throws Exception {
        String a = serverCard();
        serverCard();
        int other = user().addClient().id;
        ClientInfoHolder.getInstance().loadClients();
        get(pm().loadCards(false));
        // Another client is set to pay by card before the delete.
        pm().saveClientPaymentType("card", other);
        pm().deleteCard(pm().getCards().get(1));
        // The process subject's first value marks the delete done, after which isProcessing is
        // false.
        assertEquals(true, Observable.wrap(pm().getProcessSubject()).blockingFirst());
        assertFalse(pm().isProcessing());
        assertEquals(Arrays.asList(a), ids(pm().getCards()));
        // Deleting clears the other client's stored method too, leaving an empty string.
        assertEquals("", pm().getClientPaymentMethod(other));
        assertEquals(Arrays.asList(a), ids(get(pm().loadCards(false))));
    }

    @Test
    public void switchesACardOffAndOn() throws Exception {
        String a = serverCard();
        String b = serverCard();
        get(pm().loadCards(false));
        assertTrue(get(pm().setCardActive(a, false)));
        // With true, the load leaves out the deactivated card a.
        assertEquals(Arrays.asList(b), ids(get(pm().loadCards(true))));
        assertTrue(get(pm().setCardActive(a, true)));
        assertEquals(Arrays.asList(a, b), ids(get(pm().loadCards(true))));
    }

    @Test
    public void remembersEachClientsCardAndMethod() throws Exception {
        int me = ClientInfoHolder.getInstance().getCurrentClientId();
        int other = user().addClient().id;
        ClientInfoHolder.getInstance().loadClients();
        String a = serverCard();
        String b = serverCard();
        pm().saveClientCardId(b, me);
        // The later null does not undo b for this client: after b is selected and cards load,
        // getClientCardId(me) is b.
        pm().saveClientCardId(null, me);
        pm().saveClientPaymentType("card", me);
        pm().saveClientCardId(a, other);
        pm().saveClientPaymentType("cash", other);
        pm().getPaymentOptions().selectCard(b);
        get(pm().loadCards(false));
        assertTrue(pm().getPaymentOptions().isCardSelected(b));
        assertEquals(b, pm().getClientCardId(me));
        // Clearing touches only the current client; the other client keeps card a and cash.
        pm().clearCurrentClientPayment();
        assertNull(pm().getClientCardId(me));
        assertEquals("", pm().getClientPaymentMethod(me));
        assertEquals(a, pm().getClientCardId(other));
        assertEquals("cash", pm().getClientPaymentMethod(other));
    }

    @Test
    public void choosesAMethodAndRestoresTheSavedOne() throws Exception {
        String a = serverCard();
        get(pm().loadCards(false));
        PaymentOptions options = pm().getPaymentOptions();
        assertEquals(a, options.getSelectedCard().getId());
        options.saveSettings();
        // Without test mode and the test-environment flag, choosing Google Pay leaves the card
        // choice in place.
        options.selectGpay();
        assertTrue(options.isCardPayment());
        set("app_settings", "test_environment", true);
        pm().setTestMode(true);
        // With both set, Google Pay is taken.
        options.selectGpay();
        assertTrue(options.isGPayPayment());
        options.selectQr();
        assertTrue(pm().isFastPaymentSelected());
        // resetSettings and resetOptions bring back the choice that saveSettings stored, card a.
        options.resetSettings();
        pm().resetOptions();
        assertTrue(pm().getPaymentOptions().isCardSelected(a));
    }

    @Test
    public void splitsTheAmountAfterBonusIntoTheChosenMethod() throws Exception {
        user().clients.get(0).balance = 300;
        ClientInfoHolder.getInstance().loadClients();
        pm().applySnapshot(new PaymentOptionsSnapshot(1000));
        PaymentOptions options = pm().getPaymentOptions();
        options.setBonusSum(200);
        options.selectCard("card-1");
        options.recalculateSums();
        // 1000 - 200 bonus = 800 goes to the card, and nothing to cash.
        assertEquals(800, options.getCardSum(), 0);
        assertEquals(0, options.getCashSum(), 0);
        assertTrue(options.isCardMode());
        options.selectCashless();
        options.recalculateSums();
        // Switching to cashless moves the 800 there and zeroes the card part.
        assertEquals(800, options.getCashlessSum(), 0);
        assertEquals(0, options.getCardSum(), 0);
        // The limit is the client's balance of 300.
        assertEquals(300, pm().getAvailableLimit(), 0);
        pm().setPayAmount(1500);
        // Raising the pay amount to 1500 leaves the maximum at the snapshot's 1000.
        assertEquals(1000, options.getMaxPayableSum(), 0);
    }

    // ---- rules

    @Test
    public void cardSelectionKeepsFixedPaymentAndNeverLeavesCardWithoutACard() throws Exception {
        String a = serverCard();
        serverCard();
        user().clients.get(0).fixedPayment = true;
        ClientInfoHolder.getInstance().loadClients();
        get(pm().loadCards(false));
        // A fixed-payment client gets no payment type from loading cards alone.
        assertEquals("", pm().getPaymentOptions().getPaymentType());
        pm().saveClientPaymentType("card", ClientInfoHolder.getInstance().getCurrentClientId());
        get(pm().loadCards(false));
        // Once card is saved as the client's method, the reload picks the first card.
        assertTrue(pm().getPaymentOptions().isCardSelected(a));
    }

    @Test
    public void fallsBackToCashWhenTheStoredMethodCannotBeUsed() throws Exception {
        PaymentOptions options = pm().getPaymentOptions();
        options.selectCashless();
        assertTrue(options.isCashlessPayment());
        set("app_settings", "cashless_disabled", true);
        // With cashless disabled, the stored choice reads as cash at once, without a reload.
        assertFalse(options.isCashlessPayment());
        assertTrue(options.isCashPayment());
        options.selectCashless();
        set("payment_features", "sbp", true);
        // The sbp feature brings cashless back although cashless_disabled stays true.
        assertEquals("cashless", options.getPaymentType());

        serverCard();
        set("app_settings", "card_payment_enabled", false);
        // With card payments off, loading returns and caches no cards and leaves cash selected.
        assertTrue(get(pm().loadCards(false)).isEmpty());
        assertTrue(pm().getCards().isEmpty());
        assertTrue(options.isCashPayment());
        set("payment_features", "cash", false);
        get(pm().loadCards(false));
        // With cash also off and no card, no method is ready.
        assertFalse(pm().isPaymentReady());
    }

    @Test
    public void deletingTheSelectedCardFallsBackToTheNextCardThenToCash() throws Exception {
        String a = serverCard();
        String b = serverCard();
        int me = ClientInfoHolder.getInstance().getCurrentClientId();
        get(pm().loadCards(false));
        PaymentOptions options = pm().getPaymentOptions();
        pm().saveClientCardId(a, me);
        pm().deleteCard(options.getSelectedCard());
        Observable.wrap(pm().getProcessSubject()).blockingFirst();
        // Right after the delete nothing is selected; the next load picks b.
        assertNull(options.getSelectedCard());
        get(pm().loadCards(false));
        assertTrue(options.isCardSelected(b));
        pm().deleteCard(options.getSelectedCard());
        Observable.wrap(pm().getProcessSubject()).blockingFirst();
        get(pm().loadCards(false));
        // Deleting the last card leaves cash after the load.
        assertTrue(options.isCashPayment());
    }

    @Test
    public void validationRejectsBadCards() throws Exception {
        // A bad check digit, a past expiry, month 13, a two-digit CVC and a too-short number must
        // each fail.
        assertFalse(get(pm().validateCard(new CardCheck("4242424242424241", "12/40", "123"))));
        assertFalse(get(pm().validateCard(new CardCheck(GOOD, "01/20", "123"))));
        assertFalse(get(pm().validateCard(new CardCheck(GOOD, "13/40", "123"))));
        assertFalse(get(pm().validateCard(new CardCheck(GOOD, "12/40", "12"))));
        assertFalse(get(pm().validateCard(new CardCheck("4242", "12/40", "123"))));
    }

    @Test
    public void serverRefusalsSurfaceAsErrors() throws Exception {
        String key = get(pm().getPublicKey());
        // fails checks only that the error message contains the given fragment.
        fails(pm().addCard(new CardForGate("4242424242424241", "12/40", "123", "I"), key), "Luhn");
        fails(pm().addCard(new CardForGate(GOOD, "12/40", "123", "I"), "other-key"), "unknown public key");
        fails(pm().addCard(new CardForGate(GOOD, "01/20", "123", "I"), key), "expired");
        assertTrue(pm().getCards().isEmpty());
        fails(pm().getCardToken(new CardForGate("1234567890123", "12/40", "123", "I")), "Luhn");
        fails(pm().setCardActive("card-0", false), "unknown card");
        // An empty id is refused with its own message, distinct from an unknown one.
        fails(pm().setCardActive("", false), "empty card id");
    }

    @Test
    public void failedDeleteOrLoadEndsInAnErrorAndLeavesTheManagerIdle() throws Exception {
        serverCard();
        PaymentCard card = get(pm().loadCards(false)).get(0);
        // Removing the card on the server makes the delete fail.
        user().cards.clear();
        pm().deleteCard(card);
        // The failure arrives through the process subject as an IOException.
        Observable.wrap(pm().getProcessSubject()).test().awaitDone(10, TimeUnit.SECONDS).assertError(IOException.class);
        assertFalse(pm().isProcessing());
        // The cached card stays after the failed delete.
        assertEquals(1, pm().getCards().size());
        // Pointing the server URL at a missing path makes the load fail the same way.
        AppSettings.setServerUrl(server.getUrl() + "/gone");
        pm().loadCardsInBackground();
        Observable.wrap(pm().getLoadingSubject()).test().awaitDone(10, TimeUnit.SECONDS).assertError(IOException.class);
        assertFalse(pm().isLoading());
    }

    // ---- helpers

    private TaxiServer.User user() {
        return server.user(SessionHolder.getInstance().getUserId());
    }

    /** Binds a card on the server side for the app's user; returns its id. */
    private String serverCard() {
        // Each new Card carries its own id, which the tests then look for.
        TaxiServer.Card card = new TaxiServer.Card();
        user().cards.add(card);
        return card.id;
    }

    private static void set(String file, String key, Object value) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        // Booleans use putBoolean; anything else is cast to String, so other types would throw
        // ClassCastException.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously, so the next manager call already sees the value.
        editor.commit();
    }

    private static <T> T get(SingleSource<T> single) {
        // Blocks until the Single succeeds, rethrowing its error.
        return Single.wrap(single).blockingGet();
    }

    private static void fails(SingleSource<?> single, String message) {
        // Waits up to 10 s, then passes only if the error's message is non-null and contains the
        // fragment.
        Single.wrap(single).test().awaitDone(10, TimeUnit.SECONDS)
                .assertError(e -> e.getMessage() != null && e.getMessage().contains(message));
    }

    private static List<String> ids(List<PaymentCard> cards) {
        // Keeps list order, so assertions check order as well as membership.
        List<String> ids = new ArrayList<>();
        for (PaymentCard card : cards) {
            ids.add(card.getId());
        }
        return ids;
    }
}
