/*
 * Lets the user type a bank card and binds it through PaymentManager. A tap reads the three fields
 * and stops with a message if any is empty. Otherwise, on an IO thread, the card is validated, the
 * public key is fetched only if it is valid, and the card is added with that key. The result comes
 * back on the main thread: success returns RESULT_OK and closes the screen, while any failure
 * shows a message.
 */
package ru.zenrenix.taxophone.ui.add_card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardCheck;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The card form: number, expiry and code. The card is checked on the device, then bound with the
 * gateway's public key; the screen then returns RESULT_OK to the caller's request 421.
 */
public class AddCardActivity extends BaseActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private EditText number;
    private EditText expiry;
    private EditText cvc;
    private TextView error;

    public static void start(Activity activity) {
        // 421 is the request code the caller's onActivityResult gets, with RESULT_OK once a card
        // is bound.
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), 421);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        number = findViewById(R.id.add_card_number);
        expiry = findViewById(R.id.add_card_expiry);
        cvc = findViewById(R.id.add_card_cvc);
        error = findViewById(R.id.add_card_error);
        findViewById(R.id.add_card_button).setOnClickListener(v -> addCard());
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels a chain still in flight, so its callbacks never reach a destroyed
        // screen.
        disposables.dispose();
        super.onDestroy();
    }

    private void addCard() {
        String digits = number.getText().toString();
        String date = expiry.getText().toString();
        String code = cvc.getText().toString();
        // Empty fields never reach the manager, and the message replaces any earlier one.
        if (digits.isEmpty() || date.isEmpty() || code.isEmpty()) {
            error.setText(R.string.add_card_empty_field);
            return;
        }
        PaymentManager manager = PaymentManager.getInstance();
        // The holder goes as an empty string, and this same object is sent once the key arrives.
        CardForGate card = new CardForGate(digits, date, code, "");
        // A false validation becomes an IllegalArgumentException, so no key is fetched and
        // onAddError can tell a rejected card from a network or server failure.
        disposables.add(manager.validateCard(new CardCheck(digits, date, code))
                .flatMap(valid -> valid ? manager.getPublicKey() : Single.<String>error(new IllegalArgumentException()))
                .flatMap(key -> manager.addCard(card, key))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardAdded, this::onAddError));
    }

    /**
     * The bound card that comes back is not used; only the result code reaches the caller.
     */
    private void onCardAdded(PaymentCard card) {
        setResult(RESULT_OK);
        finish();
    }

    private void onAddError(Throwable e) {
        // IllegalArgumentException comes only from the failed validation above, so it gets the
        // invalid-card text; every other error gets the general one.
        error.setText(e instanceof IllegalArgumentException ? R.string.add_card_invalid : R.string.activity_add_card_error);
    }
}
