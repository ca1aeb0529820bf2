package paymentviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/** An account row: a payment row with the account's name, its balance and a top-up button. */
public class CashlessItemView extends PaymentOptionView {

    private final TextView subTitleView;
    private final TextView amountView;
    private final TextView addFundsView;

    public CashlessItemView(Context context) {
        super(context);
        subTitleView = new TextView(context);
        amountView = new TextView(context);
        amountView.setVisibility(GONE);
        texts.addView(subTitleView, 1);
        texts.addView(amountView, 2);
        addFundsView = new TextView(context);
        addFundsView.setText(R.string.payment_add_funds);
        addFundsView.setTextColor(ContextCompat.getColor(context, R.color.accent));
        addView(addFundsView, getChildCount() - 1);
    }

    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }

    public void setAddFundsClickListener(OnClickListener listener) {
        addFundsView.setOnClickListener(listener);
    }

    /** The row has no panel of its own to expand: top-up opens its own screen. */
    public boolean isAddFundsOpen() {
        return false;
    }

    /** Null or empty hides the amount. */
    public void setAmount(String amount) {
        amountView.setText(amount);
        amountView.setVisibility(TextUtils.isEmpty(amount) ? GONE : VISIBLE);
    }

    public void setProgress(boolean progress) {
        setCardProgress(progress);
    }

    public void setIcon(Drawable icon) {
        setIcon(icon, false, false);
    }
}
