package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;

/** Starts the app as its launcher does; README's start command runs this and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = screenText(activity.findViewById(R.id.main_content));
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
        assertEquals("Where are we going?",
                ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.main_title).isShown());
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
