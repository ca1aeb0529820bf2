package prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * The client's cards and each group's cards, as last loaded from the server.
 */
public final class CardCache {

    private static List<PaymentCard> cards;
    private static final Map<String, List<PaymentCard>> groupCards = new HashMap<>();

    private CardCache() {
    }

    /** Null until cards are saved. */
    public static List<PaymentCard> getCards() {
        return cards;
    }

    public static void save(List<PaymentCard> list) {
        cards = new ArrayList<>(list);
    }

    public static void add(PaymentCard card) {
        if (cards == null) {
            cards = new ArrayList<>();
        }
        cards.add(card);
    }

    public static void remove(PaymentCard card) {
        if (cards != null) {
            cards.removeIf(cached -> cached.getId().equals(card.getId()));
        }
    }

    public static void clear() {
        cards = null;
    }

    public static void clearGroups() {
        groupCards.clear();
    }

    /** Never null; an unknown group has no cards. */
    public static List<PaymentCard> getGroupCards(String groupId) {
        List<PaymentCard> list = groupCards.get(groupId);
        return list != null ? list : new ArrayList<>();
    }

    public static void saveGroupCards(String groupId, List<PaymentCard> list) {
        groupCards.put(groupId, new ArrayList<>(list));
    }

    /** The state of the cache the server is asked against: 1 when cards are cached, else 0. */
    public static int getMode() {
        return cards != null ? 1 : 0;
    }
}
