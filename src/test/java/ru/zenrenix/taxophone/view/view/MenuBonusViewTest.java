/*
 * Drives the bonus options page opened from the main screen's bonus row and checks its texts, its
 * switch, how a typed amount is filtered and the amount PaymentManager ends up holding. Each test
 * first sets the client record on the server (balance, step, per-trip maximum or minimum) and then
 * starts the main screen through the base class. Next it types a fixed route, taps the bonus row
 * and builds the page from the activity the main screen started. bonusCap works out the expected
 * custom amount from a quote for the same route, and the quote is dropped both there and after
 * each test.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import crewtypes.CrewTypeManager;
import io.reactivex.rxjava3.core.Single;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;

/** The bonus page the main screen's bonus row opens (views.md B1-B9, B11, P9) against the server stand-in. */
public class MenuBonusViewTest extends PaymentViewsTestBase {

    /**
     * The controller of the opened page, kept so a test can run the page's lifecycle on to
     * destroy, which the activity alone cannot do.
     */
    private ActivityController<PaymentOptionsActivity> page;

    /**
     * Clears the route quote held by the OrderManager singleton so the next test does not reuse
     * one fetched here.
     */
    @After
    public void dropTheQuote() {
        OrderManager.getInstance().resetPreliminaryInfo();
    }

    /** A client with 500 bonuses in steps of 50, at most 300 a trip; the cap for the route the main screen quotes. */
    private double bonusCap() {
        // Set on the server's record before startMain loads the clients, so the main screen and
        // the page see these values.
        client().bonusBalance = 500;
        client().bonusSumRounding = 50;
        client().bonusSumMax = 300;
        // Blocks for the quote of the same route openBonusPage types and takes the cost for the
        // crew type selected now.
        double cost = Single.wrap(OrderManager.getInstance().requestPreliminaryInfo(route(55.75, 37.60, 55.77, 37.66))).blockingGet()
                .getResultForCrewType(CrewTypeManager.getInstance().getSelectedCrewType()).getCost();
        // Dropped again so the main screen requests the quote itself rather than finding this one.
        OrderManager.getInstance().resetPreliminaryInfo();
        // The cap is the smaller of the cost and the per-trip maximum, cut down to a multiple of
        // the step: a cost of 420 gives min(420, 300) = 300 and 300 - 300 % 50 = 300, while 275
        // gives 275 - 275 % 50 = 250.
        double cap = Math.min(cost, 300);
        return cap - cap % 50;
    }

    /** Types the route on the main screen and taps the bonus row. */
    private PaymentOptionsActivity openBonusPage(MainActivity main) {
        ((EditText) main.findViewById(R.id.main_from)).setText("55.75, 37.60");
        ((EditText) main.findViewById(R.id.main_to)).setText("55.77, 37.66");
        // The click starts the page asynchronously, so the next line waits for a started intent;
        // peek leaves that intent queued for next() to take.
        row(main, "Bonuses").performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        page = next(main, PaymentOptionsActivity.class);
        return page.get();
    }

    /**
     * Gives null for a view that is not shown, so a test can assert a hidden view with
     * assertEquals(null, ...).
     */
    private static String text(PaymentOptionsActivity page, int id) {
        TextView view = page.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    private static double bonus() {
        return PaymentManager.getInstance().getBonusAmount();
    }

    @Test
    public void bonusRowShowsTheBalanceAndOpensTheBonusPage() {
        // Called only to set the balance, step and maximum; the cap it returns is not needed here.
        bonusCap();
        MainActivity main = startMain();
        // shows() matches whole lines, so "500.00" must be a shown line of its own in the row.
        assertTrue(shows(row(main, "Bonuses"), "500.00"));
        assertTrue(shows(row(main, "Bonuses"), "Not used"));
        PaymentOptionsActivity page = openBonusPage(main);
        assertTrue(logged("on_bonus_opened"));
        assertEquals("Bonuses", ((Toolbar) page.findViewById(R.id.payment_options_toolbar)).getTitle().toString());
        assertEquals("Pay with bonuses", text(page, R.id.bonus_title));
        assertEquals("500.00", text(page, R.id.bonus_count));
        assertEquals(null, text(page, R.id.view_title));
    }

    @Test
    public void switchingBonusOnUsesTheMaximumWithItsHintsAndOffAgain() {
        bonusCap();
        MainActivity main = startMain();
        PaymentOptionsActivity page = openBonusPage(main);
        SwitchCompat bonusSwitch = page.findViewById(R.id.bonus_switch);
        CustomRadioButtonItemView max = page.findViewById(R.id.bonus_view_max_usage);
        // Turning the switch on selects the maximum-usage option, yet the amount held stays 0, as
        // the asserts below check.
        bonusSwitch.performClick();
        assertTrue(PaymentManager.getInstance().getOptions().isUseBonus());
        assertTrue(max.isChecked() && max.isEnabled());
        assertEquals(0, bonus(), 0);
        assertEquals("Bonuses are charged in steps of 50.00", text(page, R.id.bonus_step_hint));
        assertEquals("Up to 300.00 per trip", text(page, R.id.bonus_max_hint));
        assertTrue(logged("on_bonus_checked"));
        // Pausing and resuming the main screen makes it show the bonus row's status again for the
        // options just changed.
        mainController.pause().resume();
        assertTrue(shows(row(main, "Bonuses"), "Will be used for this trip"));
        bonusSwitch.performClick();
        assertFalse(PaymentManager.getInstance().getOptions().isUseBonus());
        assertEquals(View.GONE, max.getVisibility());
    }

    @Test
    public void typedAmountIsCleanedCappedAndRoundedToTheStep() {
        double cap = bonusCap();
        PaymentOptionsActivity page = openBonusPage(startMain());
        ((SwitchCompat) page.findViewById(R.id.bonus_switch)).performClick();
        // Choosing custom usage fills the field with the cap to two decimals, the same value
        // bonusCap computed.
        page.findViewById(R.id.bonus_view_custom_usage).performClick();
        EditText field = page.findViewById(R.id.bonus_selected_value);
        assertEquals(String.format("%.2f", cap), text(page, R.id.bonus_selected_value));
        field.requestFocus();
        // Leading zeros collapse, so "00" reads back as "0".
        field.setText("00");
        assertEquals("0", field.getText().toString());
        // An amount over the cap is replaced by the cap itself.
        field.setText("99999");
        assertEquals(String.format("%.2f", cap), field.getText().toString());
        // A third decimal is cut rather than rounded (12.345 reads 12.34), and the held amount
        // follows at once with no step rounding while typing.
        field.setText("12.345");
        assertEquals("12.34", field.getText().toString());
        assertEquals(12.34, bonus(), 0);
        // A lone decimal point is cleared to an empty field.
        field.setText(".");
        assertEquals("", field.getText().toString());
        assertTrue(logged("on_bonus_change_by_input"));
        // Done brings the amount to a multiple of the step: 149 becomes 150.00 with the step of
        // 50.
        field.setText("149");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("150.00", field.getText().toString());
        assertEquals(150, bonus(), 0);
    }

    @Test
    public void backWhileTypingLeavesWithTheAmountRoundedToTheStep() {
        bonusCap();
        PaymentOptionsActivity page = openBonusPage(startMain());
        ((SwitchCompat) page.findViewById(R.id.bonus_switch)).performClick();
        page.findViewById(R.id.bonus_view_custom_usage).performClick();
        EditText field = page.findViewById(R.id.bonus_selected_value);
        field.requestFocus();
        field.setText("80");
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // The rest of the page's lifecycle is run to destroy before the amount is read; the 80
        // left in the field comes back as 100, a multiple of the step of 50.
        this.page.pause().stop().destroy();
        assertEquals(100, bonus(), 0);
    }

    @Test
    public void bonusesBelowTheMinimumShowWhatIsMissing() {
        // No step or maximum is set here; a balance of 320 lies below the minimum of 500.
        client().bonusBalance = 320;
        client().bonusSumMin = 500;
        PaymentOptionsActivity page = openBonusPage(startMain());
        assertEquals("Bonuses can be spent after you collect:", text(page, R.id.bonus_min_limit_msg));
        // The missing amount is the minimum less the balance: 500 - 320 = 180.
        assertEquals("180.00 more bonuses", text(page, R.id.bonus_min_limit_value));
        assertEquals("Spending starts from 500.00", text(page, R.id.bonus_max_hint));
        // With the minimum not reached the switch is hidden, so text() gives null.
        assertEquals(null, text(page, R.id.bonus_switch));
    }
}
