package ru.zenrenix.taxophone;

import android.app.Application;

/**
 * The application: sets up what needs a Context before any screen starts.
 */
public class TaxophoneApp extends Application {

    private static TaxophoneApp instance;

    public static TaxophoneApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
