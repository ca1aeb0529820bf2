/*
 * Tests PaymentManager and its PaymentOptions for one active order, id 77 with uid "u-77", against
 * the TaxiServer that ServerTestBase starts for each test. setUpOrder makes that order active in
 * OrderManager and takes the server user for the session's id. Tests then change state on that
 * user (balances, cards, order prices), reload it into the app where needed, and call the manager,
 * which reads it from the server. The first group covers one payment job each; the second checks
 * the limits, rejections and polling outcomes those jobs rest on. The helpers at the end turn Rx
 * results into plain values, failures into their messages, and rejected checks into assertions.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.reactivestreams.Publisher;

import clients.ClientInfoHolder;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import mh.BalanceManager;
import models.ActiveOrder;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentConfig;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.TransactionResult;
import session.SessionHolder;
import taxiserver.TaxiServer;

/** Jobs 12-22 of the payment core for an active order, against the server stand-in. */
public class PaymentManagerOrderTest extends ServerTestBase {

    /**
     * The uid of order 77, passed with every server call for it and used to reach its server
     * record through user.order(UID).
     */
    private static final String UID = "u-77";

    private PaymentManager pm;
    private TaxiServer.User user;
    private ActiveOrder order;

    @Before
    public void setUpOrder() {
        // The session's user on the server. Its first client owns the order, so balances set on
        // clients.get(0) are the ones this order can draw on.
        user = server.user(SessionHolder.getInstance().getUserId());
        // Made active before each test, because the isActiveOrder... getters and setters act on
        // whatever order OrderManager holds as active.
        order = new ActiveOrder(77, UID, "calc_completed", user.clients.get(0).id);
        OrderManager.getInstance().setActiveOrder(order);
        // ServerTestBase's @Before runs first and clears the singleton, so each test gets a fresh
        // manager.
        pm = PaymentManager.getInstance();
    }

    // ---- one test per job

    @Test
    public void bonusDiscountTakesWhatTheClientCanPay() throws Exception {
        user.cashless = 300.0;
        user.clients.get(0).balance = 100;
        // Without this, ClientInfoHolder and BalanceManager keep the values loaded in
        // ServerTestBase, and subtractBonus would not see 300 and 100.
        reload();
        PaymentOptions options = pm.getPaymentOptions();
        pm.setPaymentFlow(true);
        // With useBonus off, only the cashless 300 is taken: 1000 - 300 = 700.
        assertEquals(700, options.subtractBonus(1000), 0.001);  // the cashless balance only
        options.setUseBonus(true);
        assertEquals(600, options.subtractBonus(1000), 0.001);  // capped at balance 100 + cashless 300
        // The 400 available is more than the 300 asked, and the result stops at 0 rather than
        // going to -100.
        assertEquals(0, options.subtractBonus(300), 0.001);
        options.setBonusSum(150);
        // 1000 - 150 = 850, even though 400 is available.
        assertEquals(850, options.subtractBonus(1000), 0.001);  // an entered bonus sum as it is
        assertTrue(options.isPaymentRequired());
    }

    @Test
    public void checkAmountsStoresASplitThatAddsUp() {
        // Total 500 for the split below: bonus 100 + cash 150 + 0 + card 250 = 500, with the card
        // part allowed by the last argument.
        pm.applySnapshot(new PaymentOptionsSnapshot(500));
        Completable.wrap(pm.checkAmounts(100, 150, 0, 250, true)).blockingAwait();
        PaymentOptions options = pm.getPaymentOptions();
        assertEquals(150, options.getCashSum(), 0);
        assertEquals(250, options.getCardSum(), 0);
        assertEquals(100, pm.getBonusAmount(), 0);
        // Re-checking the stored split with both parts allowed must complete without error.
        Completable.wrap(pm.checkCurrentAmounts(true, true)).blockingAwait();
    }

    @Test
    public void serverPaymentStateOfTheOrderIsTakenIn() {
        PaymentOptions options = pm.getPaymentOptions();
        options.selectCard("card-1");
        // With card-1 selected and paySystem CARD, the 500 sent as cash moves to the card. Status
        // success makes isPaid true, and holdStatus waiting_confirm makes isHoldWaiting true.
        options.applyPaymentInfo(json("{totalSum:500,cashSum:500,cashAllowed:true,clientUseBankCard:true}", PaymentInfo.class),
                json("{status:'success',holdStatus:'waiting_confirm',paySystem:'CARD'}", AutoPaymentForState.class), "Ann");
        assertEquals(500, pm.getTotalAmount(), 0);
        assertEquals(500, options.getCardSum(), 0);  // an unpaid card order pays its cash part by card
        assertEquals(0, options.getCashSum(), 0);
        assertTrue(options.isClientUseCash());
        assertTrue(options.isHoldWaiting());
        assertTrue(pm.isPaid());
        assertTrue(pm.isPaymentReady());
    }

    @Test
    public void snapshotEditIsAppliedAndCompared() {
        PaymentOptionsSnapshot edit = new PaymentOptionsSnapshot(800);
        edit.setCashlessSum(300);
        edit.setCardSum(500);
        edit.setCashlessAllowed(true);
        // A fresh manager does not match an 800 total with a card and cashless split.
        assertFalse(pm.isSameSnapshot(edit));
        pm.applySnapshot(edit);
        // After the edit is applied, the manager reports the same values.
        assertTrue(pm.isSameSnapshot(edit));
        assertEquals(800, pm.getTotalAmount(), 0);
        assertTrue(pm.getPaymentOptions().isCashlessPayment());
        edit.setCardSum(400);
        // Changing the already applied object makes it differ, so the manager compares against
        // values it holds, not against this reference.
        assertFalse(pm.isSameSnapshot(edit));
    }

    @Test
    public void holdIsTakenOnTheCardAndChanged() {
        addCard();
        // holdAmount emits the very order it was given.
        assertSame(order, get(pm.holdAmount(order, UID, null, 450)));
        TransactionResult hold = first(pm.getHoldTransaction(UID));
        assertTrue(hold.isCompleted());
        // Hold amounts come back as strings with one decimal place.
        assertEquals("450.0", hold.getHoldAmount());
        TransactionResult changed = first(pm.changeHold(UID, 300));
        assertTrue(changed.isPending());
        assertEquals("300.0", changed.getHoldAmount());
        // changeOrderHold with a hold id the server does not know fails, and the message names
        // that id.
        assertTrue(error(Flowable.fromPublisher(pm.changeOrderHold(UID, "hold-0", 200)).firstOrError()).contains("no hold hold-0"));
    }

    @Test
    public void orderIsPaidFromItsHold() {
        addCard();
        // The price is below the 500 held below, so the hold covers it.
        // pollingTurnsAWaitingPaymentIntoSuccessOrFailure has the reverse case.
        user.order(UID).price = 400;
        get(pm.holdAmount(order, UID, null, 500));
        // The first request reports pending. Each later read of the same transaction, by order, by
        // uid and id, and through the observed stream, reports it completed.
        assertTrue(get(pm.requestTransaction(order, false)).isPending());
        assertTrue(get(pm.getTransaction(order, true)).isCompleted());
        assertTrue(get(pm.getOrderTransaction(UID, "77")).isCompleted());
        assertTrue(first(pm.observeTransactionResult(order, true)).isCompleted());
    }

    @Test
    public void googlePayPaysTheOrderWithTheSheetsToken() {
        pm.applySnapshot(new PaymentOptionsSnapshot(500));
        PaymentOptions options = pm.getPaymentOptions();
        options.setPaymentType("gPay");
        // With type gPay and the 500 snapshot, the transaction carries amount "500.0" and the
        // order id "77".
        GpayTransaction transaction = get(pm.requestGpayTransaction());
        assertEquals("500.0", field(transaction, "amount"));
        assertEquals("77", field(transaction, "orderId"));
        pm.resetOptions();  // a fresh options object finds the order's transaction again
        pm.getPaymentOptions().applyPaymentInfo(json("{totalSum:500}", PaymentInfo.class), null, null);
        // The same transaction id comes back, so the server keeps the order's Google Pay
        // transaction across an options reset.
        assertEquals(field(transaction, "id"), field(pm.getPaymentOptions().getGpayTransaction(), "id"));

        PaymentsClient client = pm.getPaymentsClient();
        assertNull(client.loadPaymentData(PaymentDataRequest.fromJson("{}")));  // unpaid unless a token is set
        // The token is static, so the finally block below clears it and later tests again get the
        // null result seen just above.
        PaymentsClient.setTestToken("tok-1");
        try {
            // The returned payment data's paymentMethodData holds the token under tokenizationData
            // and the card under info. Both are passed on as the sheet's result would be.
            JsonObject method = JsonParser.parseString(client.loadPaymentData(PaymentDataRequest.fromJson("{}")).toJson())
                    .getAsJsonObject().getAsJsonObject("paymentMethodData");
            String token = method.getAsJsonObject("tokenizationData").get("token").getAsString();
            PaymentOptions.GpayCardInfo card = new Gson().fromJson(method.get("info"), PaymentOptions.GpayCardInfo.class);
            assertEquals("success", field(get(pm.payOrderWithGooglePay(card, token, 500)), "status"));
        } finally {
            PaymentsClient.setTestToken(null);
        }
        pm.setGpayPaid(true);
        assertTrue(pm.isActiveOrderPaid());
        pm.clearOrderGpay(77);
        // The paid mark belongs to order 77, and clearOrderGpay(77) removes it.
        assertFalse(pm.isActiveOrderPaid());
    }

    @Test
    public void tipsArePaidByCard() {
        addCard();
        TipsTransaction tips = get(pm.payTips(UID, 150));
        // Tips start as waiting_confirm; observeTips then polls until the server reports success.
        assertEquals("waiting_confirm", field(tips, "status"));
        assertEquals("150.0", field(tips, "amount"));
        assertEquals("success", field(first(pm.observeTips(UID)), "status"));
    }

    @Test
    public void cardRequestIsSentAndChecked() {
        assertTrue(get(pm.sendCardRequest()));
        assertTrue(pm.isActiveOrderCardRequested());
        // The request is stored, but the check stays false while the user has no card.
        assertFalse(get(pm.checkCardRequest()));  // no active card yet
        addCard();
        assertTrue(get(pm.checkCardRequest()));
        // The mark is cleared by the order id as a string.
        pm.unmarkOrderCardRequested("77");
        assertFalse(pm.isActiveOrderCardRequested());
    }

    @Test
    public void paymentConfigIsLoadedForTheDevice() {
        PaymentConfig config = get(pm.loadPaymentConfig("dev-1"));
        // The loaded config is kept as the very instance getPaymentConfig returns.
        assertSame(config, pm.getPaymentConfig());
        assertEquals("dev-1", field(config, "cid"));
        assertTrue(field(config, "terminalId").startsWith("terminal-"));
    }

    @Test
    public void perOrderFlagsStayWithTheirOrder() {
        pm.setActiveOrderCashless(true);
        pm.setActiveOrderAutopay(true);
        pm.markOrderRated(order);
        pm.saveOrderCardNumber(77, "card-1");
        OrderManager.getInstance().setActiveOrder(new ActiveOrder(78, "u-78", null, 0));
        // Order 78 sees none of the flags set for 77, so they are stored per order, not globally.
        assertFalse(pm.isActiveOrderCashless() || pm.isActiveOrderAutopay());
        OrderManager.getInstance().setActiveOrder(order);
        assertTrue(pm.isActiveOrderCashless() && pm.isActiveOrderAutopay() && pm.isOrderRated(order));
        assertEquals("card-1", pm.getOrderCardNumber(77));
        pm.clearOrderCashless(77);
        assertFalse(pm.isActiveOrderCashless());
        // clearOrderCashless removes only the cashless flag; autopay stays.
        assertTrue(pm.isActiveOrderAutopay());
        pm.clearOrder("77");
        assertFalse(pm.isActiveOrderAutopay() || pm.isOrderRated(order));
        // After clearOrder the card number reads as an empty string, not null.
        assertEquals("", pm.getOrderCardNumber(77));
    }

    // ---- the rules the jobs rest on

    @Test
    public void bonusIsCappedByTheLimitAndOffOutsideThePaymentFlow() throws Exception {
        TaxiServer.Client client = user.clients.get(0);
        user.cashless = 100.0;
        client.balance = 200;
        client.hasLimit = true;
        client.limit = 250;
        reload();
        PaymentOptions options = pm.getPaymentOptions();
        pm.setPaymentFlow(true);
        options.setUseBonus(true);
        // 200 + 100 = 300 is over the limit, so 250 is taken: 1000 - 250 = 750.
        assertEquals(750, options.subtractBonus(1000), 0.001);  // balance 200 + cashless 100 capped at 250
        pm.setPaymentFlow(false);
        assertFalse(options.isUseBonus());
        // Leaving the flow switches useBonus off, so only the cashless 100 is taken: 1000 - 100 =
        // 900.
        assertEquals(900, options.subtractBonus(1000), 0.001);  // the cashless balance only
    }

    @Test
    public void amountChecksRejectABadSplit() {
        pm.applySnapshot(new PaymentOptionsSnapshot(500));
        // 100 + 150 + 0 + 200 = 450, not 500.
        rejected(pm.checkAmounts(100, 150, 0, 200, true));  // misses the total
        // The parts add up to 500, but false forbids the 300 card part.
        rejected(pm.checkAmounts(0, 200, 0, 300, false));   // card part not allowed
        // -50 + 250 + 0 + 300 = 500 adds up, yet a negative part is refused.
        rejected(pm.checkAmounts(-50, 250, 0, 300, true));  // negative part
        // Rejected checks store nothing, so the card sum stays 0.
        assertEquals(0, pm.getPaymentOptions().getCardSum(), 0);
        pm.getPaymentOptions().selectCard("card-1");
        pm.setBonusAmount(120);
        // With 120 in bonus, the selected card takes 500 - 120 = 380.
        Completable.wrap(pm.checkCurrentAmounts(true, true)).blockingAwait();  // the card takes 380
        rejected(pm.checkCurrentAmounts(true, false));  // bonus part not allowed
    }

    @Test
    public void cashlessBalanceShortOfTheTotalPaysItsPart() throws Exception {
        user.cashless = 300.0;
        // Only balances are reloaded; the cashless 300 is what the cashless part can take.
        BalanceManager.getInstance().loadBalances();
        PaymentOptions options = pm.getPaymentOptions();
        options.setPaymentType("cashless_n_cash");
        PaymentInfo info = json("{totalSum:1000,cashSum:1000}", PaymentInfo.class);
        options.suspendUpdates();
        options.applyPaymentInfo(info, null, null);
        assertEquals(0, options.getCashlessSum(), 0);  // suspended: the server's split stands
        options.resumeUpdates();
        options.applyPaymentInfo(info, null, null);
        // Once updates resume, the cashless part takes the whole 300 balance, which is short of
        // the 1000 total, so the cash part keeps the rest.
        assertEquals(300, options.getCashlessSum(), 0);
        assertTrue(options.isCashlessMode());
        options.markSumEdited();
        options.suspendUpdates();
        // markSumEdited came first. The edit and lock end even while updates are suspended,
        // because the server's split differs.
        options.applyPaymentInfo(json("{totalSum:1000,cashSum:400,cashlessSum:300,cardSum:300}", PaymentInfo.class), new AutoPaymentForState(), null);
        assertFalse(options.isLocked());  // the server's new split (cash to card) ends the edit
        assertFalse(options.isSumEdited());
    }

    @Test
    public void pollingTurnsAWaitingPaymentIntoSuccessOrFailure() {
        user.cashless = 250.0;
        assertEquals("waiting_confirm", field(get(pm.payCashless(UID, 100)), "status"));
        assertEquals("success", field(first(pm.observeCashless(UID)), "status"));
        // The successful payment took 100 from the server balance: 250 - 100 = 150.
        assertEquals(150, user.cashless, 0.001);
        TaxiServer.Card card = addCard();
        user.order(UID).price = 400;
        get(pm.holdAmount(order, UID, null, 300));  // the hold does not cover the price
        assertTrue(first(pm.observeTransactionResult(order, true)).isFailed());
        // The failed state also comes out of getTransaction, as an error with "transaction
        // failed".
        assertTrue(error(pm.getTransaction(order, true)).contains("transaction failed"));
        get(pm.payTips(UID, 50));
        user.cards.remove(card);  // the card is gone before the tips are confirmed
        assertEquals("failed", field(first(pm.observeTips(UID)), "status"));
    }

    @Test
    public void corporateOrderIsChargedToItsGroup() throws Exception {
        // An ENTITY client with a group and a 1000 balance. loadClients below brings it into
        // ClientInfoHolder before the order uses it.
        TaxiServer.Client company = user.addClient();
        company.clientType = "ENTITY";
        company.groupId = "g-1";
        company.balance = 1000;
        ClientInfoHolder.getInstance().loadClients();
        user.order("u-78").price = 400;
        assertTrue(get(pm.getTransaction(new ActiveOrder(78, "u-78", null, company.id), true)).isCompleted());
        // The order's 400 is taken from the company client's balance: 1000 - 400 = 600.
        assertEquals(600, company.balance, 0.001);
    }

    @Test
    public void serverRefusesWhatItCannotDo() {
        // The order of calls matters: there is no card, no price, no hold and no cashless balance
        // yet when these run.
        assertTrue(error(pm.holdAmount(order, UID, null, 100)).contains("no active card"));
        assertTrue(error(pm.getTransaction(order, true)).contains("no price and no hold"));
        assertTrue(error(pm.payCashless(UID, 100)).contains("no open cashless account"));
        user.cashless = 50.0;
        // A balance of 50 cannot cover 100. The payment is returned as failed rather than as an
        // error, and the balance is left as it was.
        assertEquals("failed", field(get(pm.payCashless(UID, 100)), "status"));  // too little balance
        assertEquals(50, user.cashless, 0);
        assertTrue(error(pm.payOrderWithGooglePay(null, null, 500)).contains("no Google Pay token"));
        // Cleared last, so the calls above still have order 77.
        OrderManager.getInstance().setActiveOrder(null);
        assertTrue(error(pm.sendCardRequest()).contains("no order"));
    }

    // ---- helpers

    private TaxiServer.Card addCard() {
        // A card with default fields, added to the server user and returned so a test can remove
        // it again.
        TaxiServer.Card card = new TaxiServer.Card();
        user.cards.add(card);
        return card;
    }

    private static void reload() throws Exception {
        // Clients and then balances are loaded again from the server, so server-side changes made
        // in a test become visible to the options.
        ClientInfoHolder.getInstance().loadClients();
        BalanceManager.getInstance().loadBalances();
    }

    private static <T> T json(String json, Class<T> type) {
        // Fields missing from the JSON keep Gson's defaults.
        return new Gson().fromJson(json, type);
    }

    /** A field of a model that has no getter for it, as the server sent it. */
    private static String field(Object model, String name) {
        // The model is serialized and the property read back as a string, so a double 500 reads
        // "500.0". It fails if the property is absent or null.
        return new Gson().toJsonTree(model).getAsJsonObject().get(name).getAsString();
    }

    private static <T> T get(SingleSource<T> single) {
        // Blocks until the Single succeeds; an error is thrown at the caller.
        return Single.wrap(single).blockingGet();
    }

    private static <T> T first(Publisher<T> flow) {
        // Blocks for the first item, so a polling stream yields its first result.
        return Flowable.fromPublisher(flow).blockingFirst();
    }

    private static <T> T first(ObservableSource<T> flow) {
        return Observable.wrap(flow).blockingFirst();
    }

    private static String error(SingleSource<?> single) {
        try {
            // blockingGet rethrows the Single's error as a RuntimeException, whose message is
            // returned.
            Single.wrap(single).blockingGet();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        // A Single that succeeds fails the test here.
        throw new AssertionError("no error");
    }

    private static void rejected(CompletableSource check) {
        // The check must end with IllegalArgumentException; any other error, or completing
        // normally, fails the test.
        Completable.wrap(check).test().assertError(IllegalArgumentException.class);
    }
}
