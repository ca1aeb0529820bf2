// Stand-in for the taxi server's dispatch side (fleet, offers, prices, orders, chat, road events), under /dispatch.
package taxiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The dispatch side of the taxi server stand-in. A fleet of crews is placed around the first point
 * asked about. Offers are the free crews near a point, nearest first, with ETA and price. The cost
 * of a route is its haversine length times a road factor, priced per crew type (base, per km, per
 * minute, with a minimum). An order's state follows its crew's drive on a clock: server time plus
 * what {@link #advance} added; a crew set to decline refuses the offer when it would accept it, and
 * the client sends the order again, to another crew.
 * Cancelling once a crew is assigned costs the type's fee, which stays as the user's debt until paid.
 */
public class Dispatch {

    static final double SPEED = 30 / 3.6;
    static final double ROAD_FACTOR = 1.3;
    static final double RADIUS = 5000;
    static final long ACCEPT = 10000, START = 10000, BOARD = 60000, CALC = 10000, LEAD = 15 * 60000;
    static final int READY = 1, WAITING = 2;
    static final List<String> STATES = Arrays.asList("waiting_confirm", "crew_assigned", "moving_to_source_address",
            "crew_at_place", "client_inside", "finished", "calc_completed", "pay_type_defined");
    static final List<String> FINAL = Arrays.asList("finished", "calc_completed", "pay_type_defined", "aborted");
    /** Per crew type id: the fleet class serving it, base, per km, per minute, minimum, cancel fee. */
    static final Map<Integer, double[]> TARIFFS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);

    static {
        TARIFFS.put(1, new double[] {1, 99, 12, 3, 150, 100});
        TARIFFS.put(2, new double[] {2, 149, 18, 4, 250, 150});
        TARIFFS.put(3, new double[] {3, 199, 20, 5, 300, 150});
        TARIFFS.put(4, new double[] {1, 0, 0, 0, 0, 0});
        TARIFFS.put(5, new double[] {1, 149, 15, 4, 200, 100});
    }

    private final Object lock;
    private final List<Crew> fleet = new ArrayList<>();
    private final List<Map<String, Object>> roadEvents = new ArrayList<>();
    private final Map<TaxiServer.User, Rider> riders = new HashMap<>();
    private double[] center;
    private volatile long skew;

    Dispatch(Object lock) {
        this.lock = lock;
    }

    // ---- test hooks

    /** Moves the dispatch clock forward. */
    public void advance(long seconds) {
        skew += seconds * 1000;
    }

    /** The user's dispatch state (made on first use). */
    public Rider rider(TaxiServer.User user) {
        synchronized (lock) {
            return riders.computeIfAbsent(user, u -> new Rider());
        }
    }

    /** The fleet, placed around the point given when still empty. */
    public List<Crew> crews(double lat, double lon) {
        synchronized (lock) {
            return fleet(new double[] {lat, lon});
        }
    }

    /** The dispatcher cancels the order; the client is told the reason. */
    public void cancelByDispatcher(long orderId, String reason) {
        synchronized (lock) {
            long now = System.currentTimeMillis() + skew;
            Order o = find(orderId);
            release(o, now);
            o.abortMessage = reason;
            o.ended = now;
            o.cancelNotice = true;
        }
    }

    /** The dispatcher dismisses the order, which the client then closes. */
    public void dismiss(long orderId) {
        synchronized (lock) {
            find(orderId).dismissed = true;
        }
    }

    /** One user's orders and flags; tests may set the flags. */
    public static class Rider {
        public boolean blocked;
        public boolean fraudWarning;
        /** Unpaid cancel fees. */
        public double debt;
        final List<Order> orders = new ArrayList<>();
    }

    /** A crew of the fleet; tests may move it or take it off duty. */
    public static class Crew {
        public final int id;
        public final int crewClass;
        public double lat;
        public double lon;
        public boolean onDuty = true;
        /** The driver declines the offers he gets (at the time he would accept them). */
        public boolean declines;
        final String driverName;
        final String car;
        final String plate;
        final String phone;
        Order order;

        Crew(int id, int crewClass, double lat, double lon) {
            this.id = id;
            this.crewClass = crewClass;
            this.lat = lat;
            this.lon = lon;
            driverName = "Driver " + id;
            car = new String[] {"Kia Rio", "Skoda Octavia", "VW Caravelle"}[crewClass - 1];
            plate = "A" + (100 + id) + "AA";
            phone = "+7900" + (1000000 + id);
        }
    }

    static class Order {
        final long id = IDS.incrementAndGet();
        final String uid = "order-" + id;
        List<double[]> points;
        List<double[]> newPoints;
        long editAt;
        int crewTypeId;
        long time;
        boolean preOrder;
        boolean autoSearch;
        /** No free car serves the order, and one that does is on another trip: the order waits for it. */
        boolean queued;
        /** Set for an order placed for a member of the rider's family. */
        String familyMemberId;
        String familyMemberName;
        String paymentMethod;
        Crew crew;
        double[] crewStart;
        long offered;
        double raise;
        String abortMessage;
        long ended;
        boolean arrivalSaid;
        /** Its crew declined the offer; the client is to choose another. */
        boolean refused;
        /** The crews that declined it, not offered it again. */
        final List<Crew> refusedBy = new ArrayList<>();
        boolean cancelNotice;
        boolean dismissed;
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    // ---- requests

    Object handle(TaxiServer.User user, TaxiServer.Request r) {
        long now = System.currentTimeMillis() + skew;
        Rider rider = rider(user);
        for (Order o : rider.orders) {
            update(o, now);
        }
        String what = r.method + " " + r.segment(0);
        if (what.equals("POST crews")) {
            List<double[]> points = points(r.body);
            return offers(points, r.body.has("crewTypeId") ? r.body.get("crewTypeId").getAsInt() : 0, 0, now);
        } else if (what.equals("POST cost")) {
            return cost(points(r.body));
        } else if (what.equals("GET orders") && r.path.length == 1) {
            List<Object> list = new ArrayList<>();
            for (Order o : rider.orders) {
                if (!"pay_type_defined".equals(state(o, now)) && (o.abortMessage == null || now < o.ended + LEAD)) {
                    list.add(json(user, rider, o, now));
                }
            }
            return list;
        } else if (what.equals("POST orders") && r.path.length == 1) {
            return create(user, rider, r, now);
        } else if (what.equals("GET road-events")) {
            return roadEvents;
        } else if (what.equals("POST road-events")) {
            Map<String, Object> event = new HashMap<>();
            event.put("id", IDS.incrementAndGet());
            event.put("type", r.string("type"));
            event.put("latitude", r.body.get("latitude").getAsDouble());
            event.put("longitude", r.body.get("longitude").getAsDouble());
            event.put("time", now);
            roadEvents.add(event);
            return event;
        } else if (!r.segment(0).equals("orders")) {
            throw new TaxiServer.Fail(404, "no " + what);
        }
        Order o = null;
        for (Order each : rider.orders) {
            o = String.valueOf(each.id).equals(r.segment(1)) ? each : o;
        }
        if (o == null) {
            throw new TaxiServer.Fail(404, "no order " + r.segment(1));
        }
        String state = state(o, now);
        boolean over = FINAL.contains(state);
        switch (r.method + " " + r.segment(2)) {
            case "GET ":
                return json(user, rider, o, now);
            case "GET crews":
                return offers(o.points, o.crewTypeId, o.raise, now);
            case "POST cancel":
                if (over) {
                    throw new TaxiServer.Fail(409, "the order is over");
                }
                double fee = penalty(o, now);
                rider.debt += fee;
                release(o, now);
                o.abortMessage = fee > 0 ? String.format(Locale.US, "Cancelled by the client, fee %.2f", fee) : "Cancelled by the client";
                o.ended = now;
                return json(user, rider, o, now);
            case "POST messages": {
                String text = r.string("text");
                if (!assigned(state) || text == null || text.isEmpty()) {
                    throw new TaxiServer.Fail(409, "no crew to write to, or no text");
                }
                say(o, "client", text, now);
                say(o, "driver", o.crew.driverName + ": got it (" + text + ")", now);
                return o.messages;
            }
            case "POST rating":
                return Settlement.rate(user.order(o.uid), r, over);
            case "POST call":
                if (!assigned(state)) {
                    throw new TaxiServer.Fail(409, "no crew to call back");
                }
                return o.crew.phone;
            case "POST accelerate": {
                double amount = r.body.has("amount") ? r.body.get("amount").getAsDouble() : 0;
                if (!(amount > 0) || o.crew != null || over) {
                    throw new TaxiServer.Fail(409, "only an order still searching may be accelerated, by an amount above 0");
                }
                o.raise += amount;
                update(o, now);
                return json(user, rider, o, now);
            }
            case "POST edit": {
                if (over) {
                    throw new TaxiServer.Fail(409, "the order is over");
                }
                List<double[]> points = points(r.body);
                String method = r.string("paymentMethod") != null ? r.string("paymentMethod") : o.paymentMethod;
                if ("card".equals(method) && TaxiServer.activeCard(user, r.string("cardId")) == null) {
                    throw new TaxiServer.Fail(400, "no active card " + r.string("cardId"));
                }
                o.paymentMethod = method;
                Settlement.chooseBonus(user, user.order(o.uid), r);
                Map<String, Object> result = new HashMap<>();
                result.put("code", READY);
                if (!points.isEmpty() && assigned(state) && !Arrays.deepEquals(points.toArray(), o.points.toArray())) {
                    o.newPoints = points;
                    o.editAt = now + ACCEPT;
                    result.put("code", WAITING);
                    result.put("data", String.valueOf(o.id));
                } else if (!points.isEmpty()) {
                    o.points = points;
                }
                return result;
            }
            default:
                throw new TaxiServer.Fail(404, "no " + r.method + " " + r.segment(2));
        }
    }

    /** One verdict on a request to create an order; an order is made only when "created". */
    private Map<String, Object> create(TaxiServer.User user, Rider rider, TaxiServer.Request r, long now) {
        List<double[]> points = points(r.body);
        int type = r.body.has("crewTypeId") ? r.body.get("crewTypeId").getAsInt() : 0;
        JsonObject route = r.body.getAsJsonObject("route");
        if (type == 0 && route != null && route.has("crewType")) {
            type = route.getAsJsonObject("crewType").get("id").getAsInt();
        }
        type = type == 0 ? 1 : type;
        long time = Math.max(now, r.body.has("time") ? r.body.get("time").getAsLong() : 0);
        boolean scheduled = time > now + LEAD;
        int crewId = r.body.has("crewId") ? r.body.get("crewId").getAsInt() : 0;
        Order again = null;  // the order its crew declined, sent again: it goes to another crew
        for (Order each : rider.orders) {
            again = each.refused && r.body.has("orderId") && each.id == r.body.get("orderId").getAsLong() ? each : again;
        }
        boolean hasCard = false;
        for (TaxiServer.Card card : user.cards) {
            hasCard |= card.active;
        }
        Map<String, Object> answer = new HashMap<>();
        if (points.isEmpty() || !TARIFFS.containsKey(type)) {
            answer.put("error", true);
            answer.put("errorMessage", points.isEmpty() ? "the order has no departure point" : "unknown crew type " + type);
        } else if (rider.blocked) {
            answer.put("blocked", true);
        } else if (rider.fraudWarning) {
            answer.put("fraudWarning", true);
            answer.put("errorMessage", "orders from this device were reported as fraud");
        } else if (rider.debt > 0) {
            answer.put("paymentRequired", true);
            answer.put("errorMessage", String.format(Locale.US, "a debt of %.2f is unpaid", rider.debt));
        } else if ("card".equals(r.string("paymentMethod")) && !hasCard) {
            answer.put("paymentDeclined", true);
        } else {
            fleet(points.get(0));
            Crew crew = null;
            for (Crew c : fleet) {
                crew = c.id == crewId ? c : crew;
            }
            if (crewId == 0 && !scheduled) {
                List<Crew> near = near(points.get(0), type, 0, now);
                near.removeAll(again != null ? again.refusedBy : Collections.emptyList());
                crew = near.isEmpty() ? null : near.get(0);
            }
            if (crewId != 0 && !scheduled && (crew == null || !free(crew, now))) {
                answer.put("crewsBusy", true);
                answer.put("crewUnavailable", crew == null);
            } else if (crew == null && !scheduled) {
                long suggested = 0;
                for (Crew c : fleet) {
                    if (c.crewClass == TARIFFS.get(type)[0] && c.onDuty && c.order != null) {
                        long freeAt = phases(c.order)[6];
                        suggested = suggested == 0 ? freeAt : Math.min(suggested, freeAt);
                    }
                }
                answer.put("noCrews", true);
                answer.put("preorderSuggested", suggested > 0);
                answer.put("suggestedTime", suggested);
            } else {
                Order o = again != null ? again : new Order();
                o.refused = false;
                o.points = points;
                o.crewTypeId = type;
                o.time = time;
                o.preOrder = scheduled;
                o.autoSearch = crewId == 0;
                o.paymentMethod = r.string("paymentMethod");
                if (!scheduled) {
                    offer(o, crew, now);
                }
                if (o != again) {
                    rider.orders.add(o);
                }
                Settlement.chooseBonus(user, user.order(o.uid), r);
                answer.put("created", true);
                answer.put("crewAvailable", o.crew != null || scheduled);
                answer.put("orderId", o.id);
                user.order(o.uid).price = price(o);
                if ("card".equals(o.paymentMethod)) {  // the order's price is held on its card
                    user.order(o.uid).authType = TaxiServer.card(user, r.string("cardId")).authType;
                    TaxiServer.hold(user, user.order(o.uid), price(o), r.string("cardId")).action = user.order(o.uid).authType;
                }
            }
        }
        return answer;
    }

    // ---- the order's course

    /** Applies a change the driver has had time to accept, and finds a crew once the order needs one. */
    private void update(Order o, long now) {
        if (o.newPoints != null && now >= o.editAt) {
            o.points = o.newPoints;
            o.newPoints = null;
        }
        if (o.crew != null && o.crew.declines && now >= o.offered + ACCEPT) {
            release(o, now);
            o.refusedBy.add(o.crew);
            o.crew = null;
            o.refused = true;
        }
        if (o.crew == null && !o.refused && o.abortMessage == null && now >= o.time - LEAD) {
            Crew crew = nearest(o.points.get(0), o.crewTypeId, o.raise, now);
            if (crew != null) {
                offer(o, crew, now);
            }
            o.queued = crew == null && busy(o);
        }
        if (!o.arrivalSaid && "crew_at_place".equals(state(o, now))) {
            o.arrivalSaid = true;
            say(o, "driver", "I am here: " + o.crew.car + ", " + o.crew.plate, now);
        }
    }

    private void offer(Order o, Crew crew, long now) {
        o.crew = crew;
        o.crewStart = new double[] {crew.lat, crew.lon};
        o.offered = now;
        crew.order = o;
    }

    /** When the order reaches crew_assigned, moving, at place, client inside, finished, calc completed, pay type defined. */
    private long[] phases(Order o) {
        long assigned = o.offered + ACCEPT;
        long moving = assigned + START;
        long atPlace = moving + seconds(Math.max(0, road(Arrays.asList(o.crewStart, o.points.get(0))) - 50));
        long inside = Math.max(atPlace + BOARD, o.time);
        long finished = inside + seconds(road(o.points));
        return new long[] {assigned, moving, atPlace, inside, finished, finished + CALC, finished + 2 * CALC};
    }

    private String state(Order o, long now) {
        if (o.abortMessage != null) {
            return "aborted";
        }
        if (o.crew == null) {
            return o.refused ? "driver_refused" : o.queued ? "in_queue" : "new";
        }
        long[] phases = phases(o);
        int i = 0;
        while (i < phases.length && now >= phases[i]) {
            i++;
        }
        return STATES.get(i);
    }

    /** The crew accepted the order and the trip is not over. */
    private static boolean assigned(String state) {
        return STATES.indexOf(state) > 0 && !FINAL.contains(state);
    }

    private double[] position(Order o, long now) {
        long[] p = phases(o);
        if (now < p[1]) {
            return o.crewStart;
        } else if (now < p[2]) {
            return along(Arrays.asList(o.crewStart, o.points.get(0)), (now - p[1]) / (double) (p[2] - p[1]));
        } else if (now < p[3]) {
            return o.points.get(0);
        } else if (now < p[4]) {
            return along(o.points, (now - p[3]) / (double) (p[4] - p[3]));
        }
        return o.points.get(o.points.size() - 1);
    }

    private double penalty(Order o, long now) {
        return assigned(state(o, now)) ? TARIFFS.get(o.crewTypeId)[5] : 0;
    }

    /** The price from the route as it is now, plus any acceleration. */
    private static double price(Order o) {
        return cost(o.crewTypeId, road(o.points)) + o.raise;
    }

    private void release(Order o, long now) {
        if (o.crew != null && o.crew.order == o) {
            double[] at = position(o, now);
            o.crew.lat = at[0];
            o.crew.lon = at[1];
            o.crew.order = null;
        }
    }

    private void say(Order o, String author, String text, long now) {
        Map<String, Object> message = new HashMap<>();
        message.put("author", author);
        message.put("text", text);
        message.put("time", now);
        o.messages.add(message);
    }

    private Map<String, Object> json(TaxiServer.User user, Rider rider, Order o, long now) {
        String state = state(o, now);
        Map<String, Object> m = new HashMap<>();
        m.put("id", o.id);
        m.put("uid", o.uid);
        m.put("state", state);
        m.put("orderStatus", state);
        m.put("crewTypeId", o.crewTypeId);
        m.put("preOrder", o.preOrder);
        m.put("autoSearch", o.autoSearch);
        m.put("editable", !FINAL.contains(state) && STATES.indexOf(state) < STATES.indexOf("client_inside"));
        m.put("paymentMethod", o.paymentMethod);
        m.put("abortMessage", o.abortMessage);
        m.put("familyMemberId", o.familyMemberId);
        m.put("familyMemberName", o.familyMemberName);
        m.put("routeInfo", Collections.singletonMap("points", geo(o.points)));
        m.put("cost", price(o));
        m.put("penalty", penalty(o, now));
        m.put("debt", rider.debt);
        m.put("editing", o.newPoints != null);
        m.put("regionId", region(o.points.get(0)));
        m.put("messages", o.messages);
        int count = 0;
        for (Order each : rider.orders) {
            count += FINAL.contains(state(each, now)) ? 0 : 1;
        }
        m.put("ordersCount", count);
        m.put("crewAvailable", o.crew != null || nearest(o.points.get(0), o.crewTypeId, o.raise, now) != null);
        if (o.crew != null) {
            m.put("taxiOrder", offerJson(o.crew, o.crewStart, o.crewTypeId, o.raise, o.points));
        }
        if (o.crew != null && !FINAL.contains(state)) {
            m.put("waitTime", Math.max(0, (phases(o)[2] - now) / 1000));
        }
        if (o.crew != null && STATES.indexOf(state) > 0) {
            Map<String, Object> crew = new HashMap<>();
            crew.put("driverName", o.crew.driverName);
            crew.put("car", o.crew.car);
            crew.put("plate", o.crew.plate);
            crew.put("phone", o.crew.phone);
            m.put("crew", crew);
            m.put("crewLocation", geo(Arrays.asList(o.crew.order == o ? position(o, now) : new double[] {o.crew.lat, o.crew.lon})).get(0));
        }
        user.order(o.uid).price = price(o);
        if (STATES.indexOf(state) >= STATES.indexOf("finished")) {
            Settlement.autoPay(user, user.order(o.uid), o.paymentMethod);
        }
        Settlement.describe(user, user.order(o.uid), o.paymentMethod, m);
        m.put("cancelNotice", o.cancelNotice);
        m.put("cancelReason", o.cancelNotice ? o.abortMessage : null);
        m.put("dismissed", o.dismissed);
        return m;
    }

    private Order find(long orderId) {
        for (Rider rider : riders.values()) {
            for (Order o : rider.orders) {
                if (o.id == orderId) {
                    return o;
                }
            }
        }
        throw new IllegalArgumentException("no order " + orderId);
    }

    // ---- fleet and offers

    private List<Crew> fleet(double[] at) {
        if (fleet.isEmpty()) {
            center = at;
            for (int i = 0; i < 9; i++) {
                double metres = 400 + 300 * i;
                double angle = Math.toRadians(40 * i);
                fleet.add(new Crew(i + 1, i % 3 + 1, at[0] + metres * Math.cos(angle) / 111320,
                        at[1] + metres * Math.sin(angle) / (111320 * Math.cos(Math.toRadians(at[0])))));
            }
        }
        return fleet;
    }

    private boolean free(Crew c, long now) {
        if (c.order != null && FINAL.contains(state(c.order, now))) {
            release(c.order, now);
        }
        return c.onDuty && c.order == null;
    }

    /** Free crews serving the crew type (all types for 0) near the point, nearest first; an accelerated order looks further. */
    private List<Crew> near(double[] at, int crewTypeId, double raise, long now) {
        List<Crew> list = new ArrayList<>();
        for (Crew c : fleet(at)) {
            boolean serves = crewTypeId == 0 || c.crewClass == TARIFFS.get(crewTypeId)[0];
            if (free(c, now) && serves && (raise > 0 || haversine(at, new double[] {c.lat, c.lon}) <= RADIUS)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Double.compare(haversine(at, new double[] {a.lat, a.lon}), haversine(at, new double[] {b.lat, b.lon})));
        return list;
    }

    /** A car on duty that serves the order is on another trip. */
    private boolean busy(Order o) {
        for (Crew c : fleet(o.points.get(0))) {
            if (c.onDuty && c.order != null && c.order != o && (o.crewTypeId == 0 || c.crewClass == TARIFFS.get(o.crewTypeId)[0])) {
                return true;
            }
        }
        return false;
    }

    private Crew nearest(double[] at, int crewTypeId, double raise, long now) {
        List<Crew> list = near(at, crewTypeId, raise, now);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Map<String, Object>> offers(List<double[]> route, int crewTypeId, double raise, long now) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Crew c : near(route.get(0), crewTypeId, raise, now)) {
            list.add(offerJson(c, new double[] {c.lat, c.lon}, crewTypeId, raise, route));
        }
        return list;
    }

    /** A crew's offer: the crew id, its distance, ETA and the price of the route for its type. */
    private static Map<String, Object> offerJson(Crew c, double[] from, int crewTypeId, double raise, List<double[]> route) {
        double distance = haversine(from, route.get(0));
        int type = crewTypeId != 0 ? crewTypeId : c.crewClass;
        double price = cost(type, road(route)) + raise;
        long eta = seconds(distance * ROAD_FACTOR) / 60000;
        Map<String, Object> offer = new HashMap<>();
        offer.put("id", c.id);
        offer.put("crewTypeId", type);
        offer.put("distance", distance);
        offer.put("eta", eta);
        offer.put("price", price);
        offer.put("displayText", String.format(Locale.US, "%s, %s %s: %d min, %.2f", c.driverName, c.car, c.plate, eta, price));
        return offer;
    }

    private int region(double[] at) {
        return center != null && haversine(center, at) <= 50000 ? 1 : 0;
    }

    // ---- prices and geometry

    /** The preliminary cost of the route for every crew type, by crew type id. */
    private static Map<String, Object> cost(List<double[]> points) {
        double metres = road(points);
        Map<Integer, Map<String, Double>> results = new HashMap<>();
        for (int type : TARIFFS.keySet()) {
            results.put(type, Collections.singletonMap("cost", cost(type, metres)));
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("distance", metres);
        answer.put("minutes", metres / SPEED / 60);
        answer.put("results", results);
        return answer;
    }

    static double cost(int crewTypeId, double metres) {
        double[] t = TARIFFS.get(crewTypeId);
        return Math.max(t[4], t[1] + t[2] * metres / 1000 + t[3] * metres / SPEED / 60);
    }

    private static long seconds(double metres) {
        return (long) (metres / SPEED * 1000);
    }

    /** The road length of the route: the sum of its haversine legs times the road factor. */
    static double road(List<double[]> points) {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            metres += haversine(points.get(i - 1), points.get(i));
        }
        return metres * ROAD_FACTOR;
    }

    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The point the given share of the way along the route. */
    private static double[] along(List<double[]> points, double share) {
        double left = road(points) / ROAD_FACTOR * share;
        for (int i = 1; i < points.size(); i++) {
            double leg = haversine(points.get(i - 1), points.get(i));
            if (left <= leg && leg > 0) {
                double[] a = points.get(i - 1);
                double[] b = points.get(i);
                return new double[] {a[0] + (b[0] - a[0]) * left / leg, a[1] + (b[1] - a[1]) * left / leg};
            }
            left -= leg;
        }
        return points.get(points.size() - 1);
    }

    /** The route's points from a body's {"route": {"points": [{"latitude", "longitude"}, ...]}}. */
    private static List<double[]> points(JsonObject body) {
        List<double[]> points = new ArrayList<>();
        JsonObject route = body.getAsJsonObject("route");
        if (route != null && route.has("points")) {
            for (JsonElement point : route.getAsJsonArray("points")) {
                JsonObject p = point.getAsJsonObject();
                points.add(new double[] {p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()});
            }
        }
        return points;
    }

    private static List<Map<String, Double>> geo(List<double[]> points) {
        List<Map<String, Double>> list = new ArrayList<>();
        for (double[] point : points) {
            Map<String, Double> p = new HashMap<>();
            p.put("latitude", point[0]);
            p.put("longitude", point[1]);
            list.add(p);
        }
        return list;
    }
}
