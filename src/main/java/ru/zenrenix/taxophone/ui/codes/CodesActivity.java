/*
 * Shows the user's active promo and referral from BalanceManager and lets them enter a promo code.
 * onCreate builds the text of what is active and wires the apply button. apply sends the trimmed
 * code to BalanceManager on an IO thread; back on the main thread, success closes the screen and
 * any error shows that the code is not valid. A call still pending is disposed with the screen.
 */
package ru.zenrenix.taxophone.ui.codes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

import mh.BalanceManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The promo and referral codes: the promo and the referral the user has (BalanceManager), and a
 * promo code to enter. The server applies a code it holds, and the screen closes; otherwise it
 * says the code is not valid.
 */
public class CodesActivity extends BaseActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private EditText code;
    private TextView error;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CodesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codes);
        BalanceManager balances = BalanceManager.getInstance();
        // One line for each active item, joined by newlines; with neither active, the text is
        // empty.
        List<String> shown = new ArrayList<>();
        if (balances.isPromoActive()) {
            // The promo line is formatted from the promo's title and code through the codes_promo
            // string.
            shown.add(getString(R.string.codes_promo, balances.getPromoTitle(), balances.getPromoCode()));
        }
        if (balances.isReferralActive()) {
            shown.add(balances.getReferralSubtitle());
        }
        ((TextView) findViewById(R.id.codes_current)).setText(TextUtils.join("\n", shown));
        code = findViewById(R.id.codes_code);
        error = findViewById(R.id.codes_error);
        findViewById(R.id.codes_apply).setOnClickListener(v -> apply());
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void apply() {
        // Trimmed, so spaces around a pasted code are dropped; an empty code is still sent.
        String text = code.getText().toString().trim();
        // Every error, a network failure included, shows the same not-valid message, and finish
        // itself is the completion action.
        disposables.add(Completable.fromAction(() -> BalanceManager.getInstance().applyPromoCode(text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, e -> error.setText(R.string.codes_not_valid)));
    }
}
