// Stand-in for the taxi server (dispatch and payment gateway): a small working replacement on loopback.
package taxiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the taxi server (its payment side: clients, balances, the card gateway, card holds,
 * order payments, cashless payments, tips, Google Pay and the payment provider's configuration).
 * An HTTP server on a free loopback port that keeps everything in memory per user (the X-User-Id
 * header) and computes each answer from the request and that state. Bad input gets a 4xx answer
 * whose body is the message as a JSON string. A waiting transaction is confirmed when it is next
 * read (polled): success while its card is still bound and active, otherwise failed.
 */
public class TaxiServer {

    static final String WAITING = "waiting_confirm";
    static final String SUCCESS = "success";
    static final String FAILED = "failed";
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** The dispatch side (fleet, orders, chat, road events); tests use its hooks. */
    public final Dispatch dispatch = new Dispatch(this);
    /** The information side (news, order history, trip media); tests use its hooks. */
    public final Info info = new Info(this);
    final BankForm bankForm = new BankForm(this);
    /** The settling of finished orders (split, payment, tips, rating). */
    private final Settlement settlement = new Settlement(this);
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, List<Card>> groupCards = new HashMap<>();
    /** The promo codes the server holds, each with its campaign's title; tests add them. */
    public final Map<String, String> promoCodes = new HashMap<>();

    private TaxiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        context("/clients", this::clients);
        context("/balance", this::balance);
        context("/balance/topup", this::topUp);
        context("/balance/promo", this::promo);
        context("/balance/invoice", Settlement::invoice);
        server.createContext("/bank", bankForm);
        context("/key", (user, r) -> user.key != null ? user.key : (user.key = UUID.randomUUID().toString()));
        context("/cards", this::cards);
        context("/groups", this::groups);
        context("/orders", this::orders);
        context("/config", this::config);
        context("/card-requests", this::cardRequests);
        context("/gpay", this::gpay);
        context("/dispatch", dispatch::handle);
        context("/dispatch/debt", (user, r) -> Debts.pay(user, dispatch.rider(user)));
        context("/news", info::news);
        context("/history", info::history);
        server.createContext("/media", info::media);
    }

    public static TaxiServer start() throws IOException {
        TaxiServer taxiServer = new TaxiServer();
        taxiServer.server.start();
        return taxiServer;
    }

    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user's state (made on first use, with one individual client); tests may change it. */
    public synchronized User user(String userId) {
        return users.computeIfAbsent(userId, id -> new User());
    }

    /** Binds a card to a company group (done by the company, not through the app); returns its id. */
    public synchronized String addGroupCard(String groupId, String number) {
        Card card = newCard(number);
        groupCards.computeIfAbsent(groupId, g -> new ArrayList<>()).add(card);
        return card.id;
    }

    // ---- handlers: each gets the caller's state and the request, and returns the answer

    /** The clients, each with the bonus programme's verdicts worked out from its state. */
    private Object clients(User user, Request r) {
        for (Client c : user.clients) {
            c.bonusUsageAllowed = c.bonusAllowed && c.bonusBalance > 0 && c.bonusBalance >= c.bonusSumMin;
            c.bonusPaymentLimit = c.bonusSumMax > 0 ? Math.min(c.bonusBalance, c.bonusSumMax) : c.bonusBalance;
        }
        return user.clients;
    }

    private Object balance(User user, Request r) {
        Map<String, Double> held = new HashMap<>();
        for (Order order : user.orders.values()) {
            Txn hold = order.hold;
            if (hold != null && SUCCESS.equals(hold.status) && (order.payment == null || !SUCCESS.equals(order.payment.status))) {
                held.merge(hold.cardId, hold.amount, Double::sum);
            }
        }
        Map<String, Object> entries = new HashMap<>();
        held.forEach((cardId, amount) -> entries.put(cardId, Collections.singletonMap("amount", amount)));
        Map<String, Object> answer = new HashMap<>();
        answer.put("balance", user.cashless);
        answer.put("fromClient", !user.clients.isEmpty() && !user.clients.get(0).isEntity());
        answer.put("blocked", user.blocked);
        answer.put("currentId", user.lastHoldCard);
        answer.put("entries", entries);
        answer.put("bonusActive", user.bonusActive);
        answer.put("promoOnly", user.promoOnly);
        answer.put("promoTitle", user.promoTitle);
        answer.put("promoActive", user.promoCode != null);
        answer.put("promoUsed", user.promoUsed);
        answer.put("promoCode", user.promoCode);
        answer.put("referralActive", user.referralSubtitle != null);
        answer.put("referralSubtitle", user.referralSubtitle);
        Settlement.balance(user, answer);
        return answer;
    }

    /** Tops up the cashless account (opening it when the user has none) by the amount above 0. */
    private Object topUp(User user, Request r) {
        user.cashless = (user.cashless != null ? user.cashless : 0) + r.amount();
        return balance(user, r);
    }

    /** A promo code the server holds becomes the user's promo, not yet spent; any other is refused. */
    private Object promo(User user, Request r) {
        String code = r.string("code");
        if (!promoCodes.containsKey(code)) {
            throw new Fail(404, "unknown promo code");
        }
        user.promoCode = code;
        user.promoTitle = promoCodes.get(code);
        user.promoUsed = false;
        return balance(user, r);
    }

    private Object cards(User user, Request r) {
        String action = r.method + " " + r.segment(0);
        switch (action) {
            case "GET ":
                return cardList(user.cards, "true".equals(r.query.get("preAuth")));
            case "GET state": {
                Map<String, Object> answer = new HashMap<>();
                // mode 0: the app has no cards cached, so its cache always needs filling.
                answer.put("cards", cardList(user.cards, false));
                answer.put("changed", "0".equals(r.query.get("mode")) || user.cardsRevision != user.cardsSent);
                user.cardsSent = user.cardsRevision;
                return answer;
            }
            case "POST ": {
                if (user.key == null || !user.key.equals(r.string("key"))) {
                    throw new Fail(403, "unknown public key");
                }
                JsonObject data = r.body.getAsJsonObject("card");
                String expiry = string(data, "expiry");
                if (expiry == null || !expiry.matches("(0[1-9]|1[0-2])/\\d\\d")
                        || YearMonth.of(2000 + Integer.parseInt(expiry.substring(3)), Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now())) {
                    throw new Fail(400, "card expired or expiry not MM/YY");
                }
                String cvc = string(data, "cvc");
                if (cvc == null || !cvc.matches("\\d{3,4}")) {
                    throw new Fail(400, "cvc must be 3 or 4 digits");
                }
                Card card = newCard(string(data, "number"));
                user.cards.add(card);
                user.cardsRevision++;
                return card;
            }
            case "POST delete":
                user.cards.remove(card(user, r.string("cardId")));
                user.cardsRevision++;
                return true;
            case "POST active":
                card(user, r.string("cardId")).active = r.body.get("active").getAsBoolean();
                user.cardsRevision++;
                return true;
            case "POST token": {
                String number = r.string("number");
                if (number != null && !number.isEmpty()) {
                    checkNumber(number);
                }
                return Collections.singletonMap("token", "token-" + IDS.incrementAndGet());
            }
            default:
                throw new Fail(404, "no " + action);
        }
    }

    private Object groups(User user, Request r) {
        String groupId = r.segment(0);
        boolean member = false;
        for (Client client : user.clients) {
            member |= groupId.equals(client.groupId);
        }
        if (!member || !"cards".equals(r.segment(1))) {
            throw new Fail(403, "not a member of group " + groupId);
        }
        List<Card> cards = groupCards.get(groupId);
        return cardList(cards != null ? cards : new ArrayList<>(), "true".equals(r.query.get("preAuth")));
    }

    private Object orders(User user, Request r) {
        if (r.path.length < 2) {
            throw new Fail(404, "no order action");
        }
        Order order = user.order(r.path[0]);
        String action = r.method + " " + String.join("/", Arrays.asList(r.path).subList(1, r.path.length));
        switch (action) {
            case "POST hold":  // at the trip's end: the card's check, where the order asks one, comes with its payment (payment/card)
                return hold(user, order, r.amount(), r.string("cardId"));
            case "POST hold/change": {
                Txn hold = found(order.hold, "hold");
                String transactionId = r.string("transactionId");
                if (transactionId != null && !transactionId.equals(hold.id)) {
                    throw new Fail(404, "no hold " + transactionId);
                }
                if (FAILED.equals(hold.status)) {
                    throw new Fail(409, "the hold failed");
                }
                hold.amount = r.amount();
                hold.holdAmount = String.valueOf(hold.amount);
                hold.status = WAITING;
                return hold;
            }
            case "GET hold":
                return advance(user, Settlement.authorised(order, found(order.hold, "hold")));
            case "POST hold/card": {
                // The client moves the hold to another card; it waits to be confirmed again.
                Txn hold = found(order.hold, "hold");
                if (!hold.cardId.equals(r.string("fromCardId"))) {
                    throw new Fail(409, "the hold is not on card " + r.string("fromCardId"));
                }
                Card card = activeCard(user, r.string("cardId"));
                if (card == null) {
                    throw new Fail(400, "no active card " + r.string("cardId"));
                }
                hold.cardId = user.lastHoldCard = card.id;
                hold.status = WAITING;
                return hold;
            }
            case "GET auth": {
                Map<String, Object> answer = new HashMap<>();
                answer.put("authRequired", order.authType != null);
                answer.put("authType", order.authType);
                answer.put("authUrl", "web_form".equals(order.authType) ? bankForm.open(order) : null);
                return answer;
            }
            case "POST payment":
                return pay(user, order, r);
            case "GET payment": {
                String orderId = r.query.get("orderId");
                if (orderId != null && !orderId.equals(String.valueOf(order.orderId))) {
                    throw new Fail(404, "no payment for order " + orderId);
                }
                return Settlement.authorised(order, found(order.payment, "payment"));
            }
            case "POST cashless": {
                double amount = r.amount();
                if (user.cashless == null || user.blocked) {
                    throw new Fail(403, "no open cashless account");
                }
                Txn txn = new Txn("cashless-", amount, null);
                if (amount > user.cashless) {
                    txn.status = FAILED;
                } else {
                    user.cashless -= amount;
                }
                return order.cashless = txn;
            }
            case "GET cashless":
                return advance(user, found(order.cashless, "cashless payment"));
            case "POST tips":
                return order.tips = settlement.confirmable(order, new Txn("tips-", r.amount(), r.string("cardId") != null ? r.string("cardId") : firstActiveCard(user)));
            case "GET tips":
                return advance(user, Settlement.authorised(order, found(order.tips, "tips")));
            default:
                return settlement.handle(user, order, action, r);
        }
    }

    /** Holds the amount on the card (null: the first active one); its action says if the bank wants it confirmed by the amount held or on its page. */
    static Txn hold(User user, Order order, double amount, String cardId) {
        Txn hold = new Txn("hold-", amount, cardId != null ? card(user, cardId).id : firstActiveCard(user));
        hold.holdAmount = String.valueOf(hold.amount);
        user.lastHoldCard = hold.cardId;
        return order.hold = hold;
    }

    /**
     * Prepares the order's payment (the order's price, or the held amount when no price is known)
     * and, when ending, charges it: from the group client's balance for a group id, otherwise from
     * the order's hold, which must cover it; a payment waiting for the client is left to the client,
     * and a failed payment stands until the client starts another.
     */
    private Txn pay(User user, Order order, Request r) {
        order.orderId = r.body.get("orderId").getAsLong();
        if (order.payment == null || FAILED.equals(order.payment.status) && !r.body.get("ending").getAsBoolean()) {
            double amount = order.price > 0 ? order.price : order.hold != null ? order.hold.amount : 0;
            if (amount <= 0) {
                throw new Fail(409, "the order has no price and no hold");
            }
            order.payment = new Txn("pay-", amount, null);
        }
        Txn payment = order.payment;
        if (!r.body.get("ending").getAsBoolean() || !WAITING.equals(payment.status) || payment.action != null || payment.forClient) {
            return payment;
        }
        String groupId = r.string("groupId");
        if (groupId != null) {
            Client client = null;
            for (Client c : user.clients) {
                client = c.isEntity() && groupId.equals(c.groupId) ? c : client;
            }
            if (client == null) {
                throw new Fail(403, "no client of group " + groupId);
            }
            payment.status = client.paymentAllowed && client.balance >= payment.amount ? SUCCESS : FAILED;
            client.balance -= SUCCESS.equals(payment.status) ? payment.amount : 0;
        } else {
            Txn hold = order.hold != null ? advance(user, order.hold) : null;
            payment.cardId = hold != null ? hold.cardId : null;
            payment.status = hold != null && SUCCESS.equals(hold.status) && hold.amount >= payment.amount ? SUCCESS : FAILED;
        }
        return payment;
    }

    private Object config(User user, Request r) {
        String cid = r.query.get("cid");
        if (cid == null || cid.isEmpty()) {
            throw new Fail(400, "no cid");
        }
        return user.configs.computeIfAbsent(cid, c -> {
            Map<String, Object> config = new HashMap<>();
            config.put("cid", c);
            config.put("terminalId", "terminal-" + IDS.incrementAndGet());
            return config;
        });
    }

    /** A card request for an order is taken once sent; the check also needs an active card. */
    private Object cardRequests(User user, Request r) {
        String orderUid = r.string("orderUid");
        if (orderUid == null || orderUid.isEmpty()) {
            throw new Fail(400, "no order");
        }
        if ("check".equals(r.segment(0))) {
            return user.cardRequests.contains(orderUid) && activeCard(user, null) != null;
        }
        user.cardRequests.add(orderUid);
        return true;
    }

    private Object gpay(User user, Request r) {
        Map<String, Object> answer = new HashMap<>();
        if ("transactions".equals(r.segment(0))) {
            if (!(r.body.has("totalSum") && r.body.get("totalSum").getAsDouble() >= 0)) {  // 0: a new order's price is not known yet
                throw new Fail(400, "totalSum must not be below 0");
            }
            answer.put("id", "gpay-" + IDS.incrementAndGet());
            answer.put("amount", r.body.get("totalSum").getAsDouble());
            answer.put("merchantId", r.string("gpayMerchantId"));
            answer.put("orderId", r.body.get("orderId"));
            String cardId = "gpay-card-" + IDS.incrementAndGet();
            user.gpayCards.add(cardId);
            answer.put("cardId", cardId);
            return answer;
        }
        String token = r.string("gpayTransactionId");
        if (token == null || token.isEmpty()) {
            throw new Fail(400, "no Google Pay token");
        }
        if (!(r.body.has("sumToPay") && r.body.get("sumToPay").getAsDouble() > 0)) {
            throw new Fail(400, "sumToPay must be above 0");
        }
        Txn txn = new Txn("gpay-pay-", r.body.get("sumToPay").getAsDouble(), null);
        // Tips are the only Google Pay payment made here: they are booked on the order the transaction id names,
        // and wait for the bank's page as tips by card do.
        Order order = user.orders.get(r.string("transactionId"));
        if (order != null) {
            order.tips = settlement.confirmable(order, txn);
        }
        txn.status = txn.confirmation == null ? SUCCESS : WAITING;
        return txn;
    }

    // ---- state

    /** One user's state. Fields are public so tests can set them. */
    public static class User {
        public final List<Client> clients = new ArrayList<>();
        public final List<Card> cards = new ArrayList<>();
        /** The cashless account's balance; null: the user has none. */
        public Double cashless;
        public boolean blocked;
        /** The promo and referral programmes are on; promoOnly: promo codes only. */
        public boolean bonusActive = true;
        public boolean promoOnly;
        /** The promo code the user entered (null: none), its campaign's title, and whether a trip spent it. */
        public String promoCode;
        public String promoTitle;
        public boolean promoUsed;
        /** Null: no referral reward is active. */
        public String referralSubtitle;
        /** The referral code the user joined with; null: none. */
        public String referralCode;
        /** The app asks for its rating once the user has paid for this many trips. */
        public int rateAfterTrips = 1;
        final Map<String, Order> orders = new HashMap<>();
        /** Cards the gateway made of Google Pay tokens. */
        final Set<String> gpayCards = new HashSet<>();
        /** The amounts of the invoices the user asked for, to top up the cashless account. */
        public final List<Double> invoices = new ArrayList<>();
        final Set<String> cardRequests = new HashSet<>();
        final Map<String, Object> configs = new HashMap<>();
        String key;
        String lastHoldCard;
        int cardsRevision;
        int cardsSent = -1;

        User() {
            addClient();
        }

        public Client addClient() {
            Client client = new Client();
            clients.add(client);
            return client;
        }

        /** The payment record of the order with this uid. */
        public Order order(String uid) {
            return orders.computeIfAbsent(uid, u -> new Order());
        }
    }

    /** A client the user orders for; the first is the user's own. Sent as the app's ClientInfo. */
    public static class Client {
        public final int id = IDS.incrementAndGet();
        /** "INDIVIDUAL", "ENTITY" for a company's client paying through its group, or "BUSINESS". */
        public String clientType = "INDIVIDUAL";
        public String groupId;
        public boolean cardAllowed = true;
        public boolean cardBindingAvailable = true;
        public boolean cashOnly;
        public boolean paymentAllowed = true;
        public boolean cardListAvailable;
        public boolean fixedPayment;
        public boolean hasLimit;
        public double limit;
        public double balance;
        public double bonusBalance;
        public boolean guest;
        /** Null: the client gave no phone. */
        public String phone;
        public boolean phoneConfirmed;
        public String name;
        // The bonus programme (amounts in money): step, minimum balance to spend, maximum per trip
        public boolean bonusAllowed = true;
        public double bonusSumRounding = 1;
        public double bonusSumMin;
        public double bonusSumMax;
        public boolean showBonusRounding = true;
        public boolean showBonusSumMax = true;
        boolean bonusUsageAllowed;
        double bonusPaymentLimit;
        public boolean fundsVisible = true;
        /** A family account: an "ENTITY" client whose group is the family. */
        public boolean family;
        public boolean familyActive;
        public boolean familyMemberVisible;
        public boolean individualOnly;
        public boolean disabled;
        /** The lowest the balance may go; null: none. */
        public Double minLimit;
        public boolean canAddFunds;
        /** The most cards the client may bind; 0: no limit. */
        public int cardLimit;
        public boolean cardAgreementRequired;

        boolean isEntity() {
            return "ENTITY".equals(clientType);
        }
    }

    public static class Card {
        public final String id = "card-" + IDS.incrementAndGet();
        String title;
        String brand;
        boolean active = true;
        /** How the bank wants an order's hold on this card authorised, as Order.authType. */
        public String authType;
    }

    /** An order's payments; price is the order's cost as the dispatch side knows it (0: unknown). */
    public static class Order {
        public double price;
        /** How the bank wants the order's card authorised: "amount", "web_form", or null: not at all. */
        public String authType;
        Long orderId;
        Txn hold;
        Txn payment;
        Txn cashless;
        Txn tips;
        public final Settlement.Bill bill = new Settlement.Bill();
    }

    static class Txn {
        final String id;
        String status = WAITING;
        double amount;
        String holdAmount;
        String cardId;
        /** A card payment or hold waiting for the client: "amount" or "web_form", with the bank's page in url. */
        String action;
        String url;
        /** The order's payment the server could not make by itself: it waits for the client, ending it charges nothing. */
        boolean forClient;
        /** Tips waiting for the bank's page. */
        String confirmation;
        String confirmationPath;

        Txn(String prefix, double amount, String cardId) {
            this.id = prefix + IDS.incrementAndGet();
            this.amount = amount;
            this.cardId = cardId;
        }
    }

    // ---- helpers

    private static void checkNumber(String number) {
        if (number == null || !number.matches("\\d{12,19}") || !luhn(number)) {
            throw new Fail(400, "card number fails the Luhn check");
        }
    }

    private static Card newCard(String number) {
        checkNumber(number);
        Card card = new Card();
        card.brand = number.startsWith("4") ? "visa" : number.matches("5[1-5].*|2[2-7].*") ? "mastercard" : "card";
        card.title = card.brand.toUpperCase() + " •••• " + number.substring(number.length() - 4);
        return card;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static List<Card> cardList(List<Card> cards, boolean activeOnly) {
        List<Card> list = new ArrayList<>();
        for (Card card : cards) {
            if (card.active || !activeOnly) {
                list.add(card);
            }
        }
        return list;
    }

    static Card card(User user, String cardId) {
        for (Card card : user.cards) {
            if (card.id.equals(cardId)) {
                return card;
            }
        }
        throw new Fail(404, "unknown card " + cardId);
    }

    /** The user's active card with this id, or the first active card for null; null when none. */
    static Card activeCard(User user, String cardId) {
        for (Card card : user.cards) {
            if (card.active && (cardId == null || card.id.equals(cardId))) {
                return card;
            }
        }
        return null;
    }

    private static String firstActiveCard(User user) {
        Card card = activeCard(user, null);
        if (card == null) {
            throw new Fail(400, "no active card");
        }
        return card.id;
    }

    static Txn advance(User user, Txn txn) {
        if (WAITING.equals(txn.status) && txn.confirmation == null && txn.action == null) {
            txn.status = txn.cardId == null || activeCard(user, txn.cardId) != null ? SUCCESS : FAILED;
        }
        return txn;
    }

    static Txn found(Txn txn, String what) {
        if (txn == null) {
            throw new Fail(404, "no " + what);
        }
        return txn;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // ---- HTTP

    interface Handler {
        Object handle(User user, Request request);
    }

    static class Request {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();

        /** The i-th path segment after the handler's own, "" when absent. */
        String segment(int i) {
            return i < path.length ? path[i] : "";
        }

        String string(String name) {
            return TaxiServer.string(body, name);
        }

        double amount() {
            double amount = body.has("amount") ? body.get("amount").getAsDouble() : 0;
            if (!(amount > 0)) {
                throw new Fail(400, "amount must be above 0");
            }
            return amount;
        }
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void context(String path, Handler handler) {
        server.createContext(path, exchange -> {
            int code = 200;
            Object answer;
            try {
                String userId = exchange.getRequestHeaders().getFirst("X-User-Id");
                if (userId == null) {
                    throw new Fail(401, "no X-User-Id");
                }
                Request request = new Request();
                request.method = exchange.getRequestMethod();
                String rest = exchange.getRequestURI().getPath().substring(path.length());
                request.path = rest.isEmpty() || rest.equals("/") ? new String[0] : rest.substring(1).split("/");
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                if ("POST".equals(request.method)) {
                    JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                    request.body = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
                }
                synchronized (this) {
                    answer = handler.handle(user(userId), request);
                }
            } catch (Fail fail) {
                code = fail.code;
                answer = fail.getMessage();
            } catch (RuntimeException e) {
                code = 400;
                answer = "bad request: " + e;
            }
            byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
