package helpers;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** Coloured parts of a text. */
public final class SpanUtils {

    private SpanUtils() {
    }

    /** Colours [start, end) of the text; a start of -1 (not found) leaves it plain. */
    public static CharSequence colorize(String text, int start, int end, int color) {
        if (start < 0) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
