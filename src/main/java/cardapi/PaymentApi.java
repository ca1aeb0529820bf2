package cardapi;

import android.util.Pair;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.CrashLogger;
import paymentapi.ApiClient;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardToken;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * The user's bank cards on the payment gateway (the taxi server's card endpoints). Every call blocks.
 */
public final class PaymentApi {

    private static final Type CARDS = new TypeToken<List<PaymentCard>>() {
    }.getType();

    private PaymentApi() {
    }

    /** With preAuth, only the cards that may be held on (the active ones). */
    public static List<PaymentCard> getCards(boolean preAuth) throws IOException {
        return ApiClient.get("/cards?preAuth=" + preAuth, CARDS);
    }

    /**
     * The cards (mode 0: all, otherwise the active ones), and whether they changed since the last
     * such call. Null cards when the server fails: the caller clears its loading flag first.
     */
    public static Pair<List<PaymentCard>, Boolean> getCardsWithState(int mode, long timeoutMs) {
        try {
            CardsState state = ApiClient.get("/cards/state?mode=" + mode, CardsState.class, (int) timeoutMs);
            return new Pair<>(state.cards, state.changed);
        } catch (IOException e) {
            CrashLogger.getInstance().log(e);
            return new Pair<>(null, false);
        }
    }

    public static List<PaymentCard> getGroupCards(boolean preAuth, String gid) throws IOException {
        return ApiClient.get("/groups/" + ApiClient.encode(gid) + "/cards?preAuth=" + preAuth, CARDS);
    }

    /** Binds the card; publicKey is the key {@link PaymentKeyApi#getPublicKey()} gave. */
    public static PaymentCard addCard(CardForGate card, String publicKey) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("card", card);
        body.put("key", publicKey);
        return ApiClient.post("/cards", body, PaymentCard.class);
    }

    /** False when the server fails: the caller clears its processing flag first. */
    public static Boolean deleteCard(String cardId) {
        try {
            return ApiClient.post("/cards/delete", cardBody(cardId), Boolean.class);
        } catch (IOException e) {
            CrashLogger.getInstance().log(e);
            return false;
        }
    }

    public static CardToken getCardToken(CardForGate card) throws IOException {
        return ApiClient.post("/cards/token", card, CardToken.class);
    }

    public static Boolean setCardActive(String cardId, boolean active) throws IOException {
        Map<String, Object> body = cardBody(cardId);
        body.put("active", active);
        return ApiClient.post("/cards/active", body, Boolean.class);
    }

    private static Map<String, Object> cardBody(String cardId) {
        Map<String, Object> body = new HashMap<>();
        body.put("cardId", cardId);
        return body;
    }

    private static class CardsState {
        List<PaymentCard> cards;
        boolean changed;
    }
}
