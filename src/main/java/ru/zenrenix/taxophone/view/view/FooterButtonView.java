package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;

/** The footer action button: a plain text, or a price with a word or subtitle, and an old price struck through. */
public class FooterButtonView extends LinearLayout {

    /** DOUBLE_WORD: the price and its word on one line. */
    public enum TextMode {
        DOUBLE_WORD
    }

    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView oldPriceView;

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        inflate(context, R.layout.layout_footer_button_view, this);
        titleView = findViewById(R.id.footer_button_title);
        subtitleView = findViewById(R.id.footer_button_subtitle);
        oldPriceView = findViewById(R.id.footer_button_old_price);
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        setWithoutDiscountPrice(null);
    }

    public void setText(@StringRes int text) {
        setText(getContext().getString(text));
    }

    public void setText(String text) {
        titleView.setText(text);
        subtitleView.setVisibility(GONE);
    }

    public void setPriceText(String price, @StringRes int word, TextMode mode) {
        setPriceWithSubtitle(price, getContext().getString(word), mode);
    }

    /** The price with its subtitle: on one line in DOUBLE_WORD mode, else the subtitle below. */
    public void setPriceWithSubtitle(String price, String subtitle, TextMode mode) {
        boolean oneLine = mode == TextMode.DOUBLE_WORD;
        titleView.setText(oneLine ? subtitle + " " + price : price);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(oneLine ? GONE : VISIBLE);
    }

    /** The price before the discount, struck through; null hides it. */
    public void setWithoutDiscountPrice(String price) {
        oldPriceView.setText(price);
        oldPriceView.setVisibility(price != null ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
