/*
 * Builds a horizontal, vertically centred row in code, with small_margin padding above and below:
 * an icon, a column of title and subtitle, a value, a spinner hidden at first, and a chevron. The
 * icon, spinner and chevron are squares of payment_icon_size. Each setter changes one child, and
 * setLoading swaps the value with the spinner.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/** A menu row leading elsewhere: icon, title and subtitle, a value (or a spinner), a chevron. */
public class LinkItemView extends LinearLayout {

    public interface ClickListener {
        void onClick();
    }

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView valueView;
    private final ProgressBar progressView;
    private final ImageView linkView;

    public LinkItemView(Context context) {
        super(context);
        // The margin pads the row top and bottom and the text column at both ends; the icon size
        // is the side of all three square images.
        int margin = getResources().getDimensionPixelSize(R.dimen.small_margin);
        int icon = getResources().getDimensionPixelSize(R.dimen.payment_icon_size);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, margin, 0, margin);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(icon, icon));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPaddingRelative(margin, 0, margin, 0);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        texts.addView(titleView);
        texts.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all the width the fixed images and the value
        // leave, so the value and chevron stay at the row's end.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueView = new TextView(context);
        addView(valueView);
        progressView = new ProgressBar(context);
        // Hidden until setLoading(true).
        progressView.setVisibility(GONE);
        addView(progressView, new LayoutParams(icon, icon));
        linkView = new ImageView(context);
        addView(linkView, new LayoutParams(icon, icon));
    }

    public void setTitle(int stringRes) {
        titleView.setText(stringRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(int stringRes) {
        subtitleView.setText(stringRes);
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        // A null typeface with a style gives the default family in bold or normal.
        subtitleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /** The padding around the icon, given as a dimension resource. */
    public void setIconPadding(int dimenRes) {
        int padding = getResources().getDimensionPixelSize(dimenRes);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable icon) {
        linkView.setImageDrawable(icon);
    }

    public void setClickListener(ClickListener listener) {
        // The whole row takes the tap; a new listener replaces the previous one.
        setOnClickListener(v -> listener.onClick());
    }

    /** Null clears the value. */
    public void setValue(String value) {
        valueView.setText(value);
    }

    /** Shows a spinner in place of the value while it loads. */
    public void setLoading(boolean loading) {
        // The two always swap, so only one shows; setLoading(false) shows the value view even if
        // no value was set.
        progressView.setVisibility(loading ? VISIBLE : GONE);
        valueView.setVisibility(loading ? GONE : VISIBLE);
    }
}
