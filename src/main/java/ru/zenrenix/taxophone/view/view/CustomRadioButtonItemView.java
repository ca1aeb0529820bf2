/*
 * Builds a row of a radio icon and a padded title in code and passes taps on the row to a Listener
 * while the row is enabled. The checked flag and its drawing are kept apart: setChecked only
 * stores the state, and the icon follows it once refresh() is called, so a caller sets the flag
 * and then refreshes.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/** A row with a radio icon and a title; refresh() draws the icon for the checked state. */
public class CustomRadioButtonItemView extends LinearLayout {

    public interface Listener {
        void onSelected();
    }

    private final ImageView radioView;
    private final TextView titleView;
    private boolean checked;
    private Listener listener;

    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        radioView = new ImageView(context);
        addView(radioView);
        titleView = new TextView(context);
        titleView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.small_margin), 0, 0, 0);
        addView(titleView);
        // The listener sits on the whole row, so tapping the icon or the title both select; with
        // no listener set, a tap does nothing.
        setOnClickListener(v -> {
            if (isEnabled() && listener != null) {
                listener.onSelected();
            }
        });
        // Draws the unchecked icon at construction, since checked starts out false.
        refresh();
    }

    public void setTitle(int stringRes) {
        titleView.setText(stringRes);
    }

    /**
     * Stores the flag only; the icon keeps its old image until refresh() is called.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void refresh() {
        radioView.setImageResource(checked ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive_empty);
    }

    /** A disabled row is dimmed and ignores taps. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.35f);
    }
}
