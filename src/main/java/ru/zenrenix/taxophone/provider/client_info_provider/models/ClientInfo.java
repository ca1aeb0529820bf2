package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * A client the user may order for (the user's own profile or a company's), as the server sends it.
 */
public class ClientInfo {

    /** BUSINESS: a business account paying from its own cashless balance. */
    public enum ClientType {
        INDIVIDUAL, ENTITY, BUSINESS
    }

    private int id;
    private ClientType clientType;
    private String groupId;
    private boolean cardAllowed;
    private boolean cardBindingAvailable;
    private boolean cashOnly;
    private boolean paymentAllowed;
    private boolean cardListAvailable;
    private boolean fixedPayment;
    private boolean hasLimit;
    private double limit;
    private double balance;
    private double bonusBalance;
    private boolean guest;
    private String phone;
    private boolean phoneConfirmed;
    private String name;
    // The bonus programme: amounts in money; usage and payment limit are the server's verdicts
    private boolean bonusAllowed;
    private boolean bonusUsageAllowed;
    private double bonusPaymentLimit;
    private double bonusSumRounding;
    private double bonusSumMin;
    private double bonusSumMax;
    private boolean showBonusRounding;
    private boolean showBonusSumMax;
    /** The balances are shown for this client. */
    private boolean fundsVisible;
    /** A family account: an entity client whose group is the family. */
    private boolean family;
    private boolean familyActive;
    private boolean familyMemberVisible;
    private boolean individualOnly;
    private boolean disabled;
    /** The lowest the balance may go; null: none. */
    private Double minLimit;
    private boolean canAddFunds;
    /** The most cards the client may bind; 0: no limit. */
    private int cardLimit;
    private boolean cardAgreementRequired;

    public int getId() {
        return id;
    }

    public ClientType getClientType() {
        return clientType;
    }

    /** A corporate client is a legal entity's; it pays through its group. */
    public boolean isCorporate() {
        return clientType == ClientType.ENTITY;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isCardAllowed() {
        return cardAllowed;
    }

    public boolean isCardBindingAvailable() {
        return cardBindingAvailable;
    }

    public boolean isCashOnly() {
        return cashOnly;
    }

    public boolean isPaymentAllowed() {
        return paymentAllowed;
    }

    public boolean isCardListAvailable() {
        return cardListAvailable;
    }

    public boolean hasFixedPayment() {
        return fixedPayment;
    }

    public boolean hasLimit() {
        return hasLimit;
    }

    public double getLimit() {
        return limit;
    }

    public double getBalance() {
        return balance;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    /** Uses the app without an account. */
    public boolean isGuest() {
        return guest;
    }

    public boolean hasPhone() {
        return phone != null && !phone.isEmpty();
    }

    public boolean isPhoneConfirmed() {
        return phoneConfirmed;
    }

    public String getName() {
        return name;
    }

    public boolean isBonusAllowed() {
        return bonusAllowed;
    }

    public boolean isBonusUsageAllowed() {
        return bonusUsageAllowed;
    }

    public double getBonusPaymentLimit() {
        return bonusPaymentLimit;
    }

    public double getBonusSumRounding() {
        return bonusSumRounding;
    }

    public double getBonusSumMin() {
        return bonusSumMin;
    }

    public double getBonusSumMax() {
        return bonusSumMax;
    }

    public boolean isShowBonusRounding() {
        return showBonusRounding;
    }

    public boolean isShowBonusSumMax() {
        return showBonusSumMax;
    }

    /** What bonuses may pay now; in order edit no bonus is offered without it. */
    public double getBalanceLimit() {
        return getBonusPaymentLimit();
    }

    public boolean isFundsVisible() {
        return fundsVisible;
    }

    public boolean isFamily() {
        return family;
    }

    public String getFamilyId() {
        return getGroupId();
    }

    public boolean hasFamilyId() {
        return groupId != null && !groupId.isEmpty();
    }

    public boolean isFamilyActive() {
        return familyActive;
    }

    public boolean isFamilyMemberVisible() {
        return familyMemberVisible;
    }

    public boolean isCashlessAllowed() {
        return isPaymentAllowed();
    }

    public boolean isPersonal() {
        return clientType == ClientType.INDIVIDUAL;
    }

    /** A company employee's client (a family's is not). */
    public boolean isCorporateMember() {
        return isCorporate() && !family;
    }

    public boolean isBusiness() {
        return clientType == ClientType.BUSINESS;
    }

    public boolean isEntity() {
        return isCorporate();
    }

    public boolean isIndividualOnly() {
        return individualOnly;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** The user's own cashless account pays for this client (an entity's pays from its group). */
    public boolean hasCashlessBalance() {
        return !isCorporate();
    }

    public boolean hasMinLimit() {
        return minLimit != null;
    }

    /** 0 when there is none. */
    public double getMinLimit() {
        return minLimit != null ? minLimit : 0;
    }

    public boolean canAddFunds() {
        return canAddFunds;
    }

    public int getCardLimit() {
        return cardLimit;
    }

    public boolean isCardAgreementRequired() {
        return cardAgreementRequired;
    }

    /** The client pays from a group's account (its company's or family's). */
    public boolean hasAccount() {
        return hasFamilyId();
    }

    public String getAccountId() {
        return getGroupId();
    }
}
