package models;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import crew.Crew;
import orderdata.RouteInfo;
import tariffs.TariffItem;
import taxi.TaxiOrder;
import xg.OrderServiceItem;

/**
 * The order the client is following, as the taxi server reports it.
 */
public class ActiveOrder {

    /** States after which the order is over. */
    private static final List<String> FINAL_STATES = Arrays.asList("finished", "calc_completed", "pay_type_defined", "aborted");

    private long id;
    private String uid;
    private String state;
    private int clientId;
    /** Null until a crew is assigned. */
    private Crew crew;
    private int crewTypeId;
    /** The offer the order was placed with. */
    private TaxiOrder taxiOrder;
    private RouteInfo routeInfo;
    private List<TariffItem> tariffs;
    /** Null when the order has no payment method set. */
    private String paymentMethod;
    /** Set when the order is placed for a family member. */
    private String familyMemberId;
    private String familyMemberName;
    private boolean preOrder;
    private boolean delayed;
    private boolean editable;
    private boolean extraInfo;
    private String abortMessage;
    /** The client's current orders, this one included. */
    private int ordersCount;

    public ActiveOrder(long id, String uid, String state, int clientId) {
        this.id = id;
        this.uid = uid;
        this.state = state;
        this.clientId = clientId;
    }

    public long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    /** The order's state on the server, e.g. "calc_completed" once the cost is calculated. */
    public String getState() {
        return state;
    }

    /** The client the order is paid by; 0 or below when none is set. */
    public int getClientId() {
        return clientId;
    }

    public static Collection<String> getFinalStates() {
        return FINAL_STATES;
    }

    public Crew getCrew() {
        return crew;
    }

    public Crew getCrewInfo() {
        return getCrew();
    }

    public boolean hasCrew() {
        return crew != null;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public TaxiOrder getTaxiOrder() {
        return taxiOrder;
    }

    public TaxiOrder getOrder() {
        return getTaxiOrder();
    }

    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    public List<TariffItem> getTariffs() {
        return tariffs;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getFamilyMemberId() {
        return familyMemberId;
    }

    public String getFamilyMemberName() {
        return familyMemberName;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public boolean isPreorder() {
        return isPreOrder();
    }

    /** A delayed order gets no card hold notices. */
    public boolean isDelayed() {
        return delayed;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean hasExtraInfo() {
        return extraInfo;
    }

    public String getAbortMessage() {
        return abortMessage;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    /** The server takes payment for the order now. */
    private boolean availableForPayment;

    public boolean isAvailableForPayment() {
        return availableForPayment;
    }

    // The order's end and its payment

    private boolean done;
    private boolean paidByCard;
    private boolean paidByBonus;
    /** Set when the dispatcher cancelled the order; the client is told why. */
    private boolean cancelNotice;
    private String cancelReason;
    /** Null until known. */
    private String finishTime;
    private List<OrderServiceItem> services;

    /** The order is over (aborted too). */
    public boolean isFinished() {
        return FINAL_STATES.contains(state);
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    /** The order is paid for and closed. */
    public boolean isDone() {
        return done;
    }

    /** The trip is over and the order is not paid yet. */
    public boolean isAwaitingPayment() {
        return isFinished() && !isAborted() && !done;
    }

    /** The payment type is defined, so the payment can no longer be changed. */
    public boolean isPaymentClosed() {
        return "pay_type_defined".equals(state);
    }

    public boolean isPaidByCard() {
        return paidByCard;
    }

    public boolean isPaidByBonus() {
        return paidByBonus;
    }

    public boolean hasCancelNotice() {
        return cancelNotice;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    /** Null when the order has none. */
    public List<OrderServiceItem> getServices() {
        return services;
    }
}
