package logging;

import android.util.Log;

/**
 * Logs errors the app caught and carried on from.
 */
public class CrashLogger {

    private static final CrashLogger INSTANCE = new CrashLogger();

    public static CrashLogger getInstance() {
        return INSTANCE;
    }

    public void log(Throwable error) {
        Log.e("CrashLogger", String.valueOf(error.getMessage()), error);
    }

    public void logError(Throwable error) {
        log(error);
    }

    public void logException(Throwable error) {
        log(error);
    }

    /** A note of what the app went through, tagged with the class that wrote it. */
    public void log(Class<?> source, String message) {
        Log.i("CrashLogger", source.getSimpleName() + ": " + message);
    }
}
