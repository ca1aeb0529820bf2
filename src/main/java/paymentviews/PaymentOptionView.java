/*
 * Builds a payment row in code as a horizontal LinearLayout whose children sit in a fixed order:
 * icon, text column, spinner, remove icon and check icon. The setters change only text, drawables,
 * typeface and visibility, so that order holds for the row's life. A subclass adds content by
 * inserting into the protected text column or before the last child, as CashlessItemView does.
 */
package paymentviews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/** A payment method row: icon, title with a comment under it, spinner, remove icon, radio icon. */
public class PaymentOptionView extends LinearLayout {

    /**
     * Holds the title first and the comment after it; CashlessItemView inserts at indices 1 and 2,
     * which puts its subtitle and amount between the two.
     */
    protected final LinearLayout texts;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView commentView;
    private final ProgressBar progressView;
    private final ImageView removeView;
    private final ImageView checkView;

    public PaymentOptionView(Context context) {
        super(context);
        int margin = getResources().getDimensionPixelSize(R.dimen.small_margin);
        int icon = getResources().getDimensionPixelSize(R.dimen.payment_icon_size);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, margin, 0, margin);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon slot is twice as wide as it is tall: a 24-pixel icon size gives a 48 by 24
        // slot.
        addView(iconView, new LayoutParams(2 * icon, icon));
        texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPaddingRelative(margin, 0, margin, 0);
        titleView = new TextView(context);
        commentView = new TextView(context);
        commentView.setVisibility(GONE);
        texts.addView(titleView);
        texts.addView(commentView);
        // Zero width with weight 1 gives the text column whatever width the fixed slots leave, and
        // more when the spinner or remove icon is gone.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        progressView = new ProgressBar(context);
        progressView.setVisibility(GONE);
        addView(progressView, new LayoutParams(icon, icon));
        removeView = new ImageView(context);
        removeView.setImageResource(android.R.drawable.ic_menu_delete);
        removeView.setContentDescription(context.getString(R.string.payment_remove_card));
        removeView.setVisibility(GONE);
        addView(removeView, new LayoutParams(icon, icon));
        checkView = new ImageView(context);
        // Added last and kept last, which lets a subclass place its own view just before it with
        // getChildCount() - 1.
        addView(checkView, new LayoutParams(icon, icon));
    }

    public void setTitle(int stringRes) {
        titleView.setText(stringRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        // Setting a listener makes the remove icon clickable, so a tap on it reaches this listener
        // and not the row's click listener.
        removeView.setOnClickListener(listener);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Icons keep their aspect in the icon slot, so neither flag changes how one is drawn. */
    public void setIcon(Drawable icon, boolean wide, boolean unused) {
        iconView.setImageDrawable(icon);
    }

    public void setActiveTitle(boolean active) {
        // A null family keeps the default typeface and switches only its style.
        titleView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setCheckIcon(Drawable icon) {
        checkView.setImageDrawable(icon);
    }

    /** Null or empty hides the comment. */
    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setCardProgress(boolean progress) {
        progressView.setVisibility(progress ? VISIBLE : GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
