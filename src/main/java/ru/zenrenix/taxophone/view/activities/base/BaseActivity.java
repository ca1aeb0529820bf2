package ru.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

/** The app's screens' base. */
public class BaseActivity extends AppCompatActivity {

    /** Shows the message in a snackbar at the bottom of the screen. */
    public void showErrorMessage(int stringRes) {
        Snackbar.make(findViewById(android.R.id.content), stringRes, Snackbar.LENGTH_LONG).show();
    }
}
