package ru.zenrenix.taxophone.view.activities.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BasePaymentActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * A screen inside the side menu: its layout sits in a drawer frame whose menu lists the menu's
 * screens with the current one marked; an item opens its screen in place of this one. A menu
 * screen has a menu button, any other a back button.
 */
public abstract class MenuActivity extends BasePaymentActivity {

    /** The screens of the side menu. */
    public enum Screen {
        SELECT_CREW_ACTIVITY(R.string.menu_screen_select_crew, SelectCrewActivity.class);

        final int titleRes;
        final Class<? extends Activity> activity;

        Screen(int titleRes, Class<? extends Activity> activity) {
            this.titleRes = titleRes;
            this.activity = activity;
        }
    }

    protected DrawerLayout drawerLayout;
    /** The drawer is open, so back closes it. */
    protected boolean drawerHandled;
    protected View backButton;
    /** The listener that keeps drawerHandled (createBaseHelper). */
    protected DrawerLayout.DrawerListener baseHelper;
    private Screen menuScreen;

    /** Marks the screen in the menu; call before setContentLayout. */
    public void setMenuScreen(Screen screen) {
        menuScreen = screen;
    }

    /** Sets the layout as the content of the drawer frame. */
    public void setContentLayout(int layoutRes) {
        setContentView(R.layout.layout_menu_activity);
        drawerLayout = findViewById(R.id.menu_drawer_layout);
        getLayoutInflater().inflate(layoutRes, findViewById(R.id.menu_content), true);
        backButton = findViewById(R.id.menu_back_button);
        backButton.setVisibility(menuScreen == null ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(v -> onBackPressed());
        View menuButton = findViewById(R.id.menu_button);
        menuButton.setVisibility(menuScreen != null ? View.VISIBLE : View.GONE);
        menuButton.setOnClickListener(v -> {
            if (drawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        LinearLayout menu = findViewById(R.id.menu_drawer);
        for (Screen screen : Screen.values()) {
            TextView item = new TextView(this);
            int padding = getResources().getDimensionPixelSize(R.dimen.menu_item_padding);
            item.setPadding(padding, padding, padding, padding);
            item.setText(screen.titleRes);
            if (screen == menuScreen) {
                item.setTypeface(Typeface.DEFAULT_BOLD);
                item.setTextColor(ContextCompat.getColor(this, R.color.accent));
            }
            item.setOnClickListener(v -> {
                drawerLayout.closeDrawers();
                runMenuAction(() -> {
                    startActivity(new Intent(this, screen.activity));
                    finish();
                });
            });
            menu.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Runs a menu item's action; a screen whose panels fold first runs it its own way. */
    public void runMenuAction(BaseActivity.Callback action) {
        action.run();
    }

    /** Creates and adds the drawer listener that keeps drawerHandled; call after setContentLayout. */
    protected DrawerLayout.DrawerListener createBaseHelper() {
        DrawerLayout.DrawerListener helper = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerHandled = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerHandled = false;
            }
        };
        drawerLayout.addDrawerListener(helper);
        return helper;
    }

    /** Back closes an open drawer; otherwise the pending action runs and the screen closes. */
    @Override
    public void onBackPressed() {
        if (drawerHandled) {
            drawerLayout.closeDrawers();
            return;
        }
        Runnable action = pendingCallback;
        pendingCallback = null;
        if (action != null) {
            action.run();
        }
        super.onBackPressed();
    }

    /** The count in the badge; no badge at 0. */
    public void showBadgeCount(int count, TextView badge) {
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setCounter(int count, TextView badge) {
        showBadgeCount(count, badge);
    }
}
