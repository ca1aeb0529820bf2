package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApp;

/** Drawables tinted for the payment rows, read with the application's context. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(TaxophoneApp.getInstance(), drawableRes);
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Context context = TaxophoneApp.getInstance();
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes)).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /** The icon of a selected row. */
    public static Drawable getActiveDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    /** The radio or "add" icon of a selected row. */
    public static Drawable getCheckIcon(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    public static Drawable getTintedButtonDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /** The tinted icon over a plain background of the given colour (a colour, not a resource). */
    public static Drawable getTintedDrawableWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        return new LayerDrawable(new Drawable[] {new ColorDrawable(backgroundColor), getTintedDrawable(drawableRes, colorRes)});
    }
}
