/*
 * Tests two rules behind the payment screens: an edited order's snapshot keeps its own method and
 * bonus apart from the live options and PaymentPrefs, and a card token request returns a
 * CardForGate and signals true on the manager's result subject.
 */
package payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import prefs.PaymentPrefs;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;

/** Rules under the payment views' jobs that the view tests do not reach. */
public class PaymentViewsSupportTest extends ServerTestBase {

    @Test
    public void anEditedOrderKeepsItsMethodAndBonusApartFromTheNewOrder() {
        PaymentOptions live = PaymentManager.getInstance().getOptions();
        live.selectCash();
        PaymentOptionsSnapshot order = new PaymentOptionsSnapshot(500);

        order.selectCard("card-1");
        order.setUseBonus(true);
        live.selectQr();

        assertTrue(order.isCardSelected("card-1") && order.isUseBonus());
        assertFalse(order.isQrPayment());
        assertTrue(live.isQrPayment());
        // Turning bonus on in the snapshot reaches neither the live options nor the stored
        // preference.
        assertFalse(live.isUseBonus() || PaymentPrefs.isUseBonus());
    }

    @Test
    public void theCardTokenOpensTheAgreementPathAndMakesAddingACardAvailableAgain() {
        PaymentManager pm = PaymentManager.getInstance();

        Object token = Single.wrap(pm.getCardToken(new CardForGate("", "", "", ""))).blockingGet();

        assertTrue(token instanceof CardForGate);
        // Exactly one value, true, with no error and no completion.
        Observable.wrap(pm.getResultSubject()).test().assertValuesOnly(true);
    }
}
