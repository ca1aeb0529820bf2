/*
 * Takes an amount, tops up the cashless balance through BalanceManager, then runs the callback the
 * caller passed to start. The callback is kept in a static field, so only one can wait at a time
 * and a second start replaces it. fill checks the amount, runs the top-up on an IO thread and
 * returns to the main thread. There onFilled clears the field, closes the screen and runs the
 * callback.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mh.BalanceManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Tops up the user's cashless balance by the amount typed, then runs the caller's callback (its
 * caller may have finished meanwhile) and closes.
 */
public class FundsFillingActivity extends BaseActivity {

    /**
     * Static so that it outlives the Intent hop to this screen; it is cleared as it is used.
     */
    private static Runnable onFilled;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private EditText amount;
    private TextView error;

    public static void start(Context context, Runnable callback) {
        onFilled = callback;
        context.startActivity(new Intent(context, FundsFillingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds_filling);
        amount = findViewById(R.id.funds_filling_amount);
        error = findViewById(R.id.funds_filling_error);
        findViewById(R.id.funds_filling_button).setOnClickListener(v -> fill());
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void fill() {
        String text = amount.getText().toString();
        // Only digits with an optional decimal part are parsed: "250" gives 250 and "99.5" gives
        // 99.5, while "-5", "1,5" or "" become 0 and are rejected below, as is "0".
        double sum = text.matches("\\d+(\\.\\d+)?") ? Double.parseDouble(text) : 0;
        if (sum <= 0) {
            error.setText(R.string.funds_filling_amount_error);
            return;
        }
        disposables.add(Completable.fromAction(() -> BalanceManager.getInstance().topUp(sum))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFilled, e -> error.setText(R.string.funds_filling_error)));
    }

    private void onFilled() {
        // Taken and cleared before finish, so a start made from inside the callback stores a fresh
        // one.
        Runnable callback = onFilled;
        onFilled = null;
        finish();
        callback.run();
    }
}
