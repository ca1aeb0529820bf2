package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import ru.zenrenix.taxophone.R;

/**
 * Starts the app as its launcher does, against the server stand-in on loopback; README's start
 * command runs this and prints what the main screen and then the order screen show.
 */
public class MainActivityTest extends SelectCrewTestBase {

    @Test
    public void launcherShowsTheMainScreenAndItsOrderLeadsToTheCrews() {
        openMain();
        waitFor(() -> screenText(main.findViewById(R.id.main_content)).contains("Add a card"));
        System.out.println("Screen of MainActivity:\n" + screenText(main.findViewById(R.id.main_content)));
        assertEquals("Where are we going?", ((TextView) main.findViewById(R.id.main_title)).getText().toString());
        assertTrue(main.findViewById(R.id.main_payment_options).isShown());

        orderRoute();
        System.out.println("Screen of SelectCrewActivity:\n" + screenText());
    }

    /** The text of every shown TextView (buttons included), one line each, as a person reads it. */
    static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
