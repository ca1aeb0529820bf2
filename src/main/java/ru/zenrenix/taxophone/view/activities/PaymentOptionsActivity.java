package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;

/** The bonus page of the main menu: bonus use for the order not yet created, under a top bar. */
public class PaymentOptionsActivity extends BaseActivity implements MenuBonusView.BonusChangeListener {

    private MenuBonusView bonusView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PaymentOptionsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);
        Toolbar toolbar = findViewById(R.id.payment_options_toolbar);
        toolbar.setTitle(R.string.select_payment_options_bonus);
        toolbar.setNavigationOnClickListener(v -> finish());
        bonusView = findViewById(R.id.payment_options_bonus);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        bonusView.refresh();
    }

    @Override
    public void onBackPressed() {
        if (!bonusView.handleBackPress()) {
            super.onBackPressed();
        }
    }

    /** The main screen's list reads the bonus again when it comes back. */
    @Override
    public void onBonusChanged() {
    }

    @Override
    public void onDismissRequest() {
        finish();
    }
}
