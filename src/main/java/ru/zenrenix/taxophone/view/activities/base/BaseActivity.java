package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import auth.AuthManager;
import dialogs.MessageDialog;
import location.LocationProvider;
import ru.zenrenix.taxophone.R;
import settings.AppSettings;

/** The app's screens' base. */
public class BaseActivity extends AppCompatActivity {
    private static final int LOCATION_PERMISSION_REQUEST = 7;

    /** A one-shot continuation handed to a screen or run after an animation. */
    public interface Callback {
        void onComplete();

        default void run() {
            onComplete();
        }
    }

    /** The dialog dismissDialog closes, and what then stands for its answer. */
    private DialogFragment trackedDialog;
    private Runnable trackedDialogFallback;
    /** A dialog that came while the state was saved; showFragmentIfNeeded shows it. */
    private DialogFragment pendingDialog;
    private String pendingDialogTag;
    /** The last snackbar: one that waits behind another is held by the snackbar manager only weakly, and would be lost. */
    private Snackbar snackbar;

    /** Shows the message in a snackbar at the bottom of the screen. */
    public void showErrorMessage(int stringRes) {
        showSnackbar(findViewById(android.R.id.content), stringRes, false);
    }

    /** Shows the text in a snackbar on the anchor: until dismissed when indefinite, else a long while. */
    public Snackbar showSnackbar(View anchor, int textRes, boolean indefinite) {
        snackbar = Snackbar.make(anchor, textRes, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        snackbar.show();
        return snackbar;
    }

    /** Makes the view the only child of the container. */
    public void replaceContainerContent(int containerId, View view) {
        showInContainer(findViewById(containerId), view);
    }

    public void addToContainer(int containerId, View view) {
        addToContainer((ViewGroup) findViewById(containerId), view);
    }

    /** Adds the view to the container, taking it out of its old parent first. */
    public void addToContainer(ViewGroup container, View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }

    public void clearContainer(ViewGroup container) {
        container.removeAllViews();
    }

    /** Makes the view the only child of the container. */
    public void showInContainer(ViewGroup container, View view) {
        clearContainer(container);
        addToContainer(container, view);
    }

    public void addViewTo(ViewGroup container, View view) {
        showInContainer(container, view);
    }

    public void addViewToContainer(ViewGroup container, View view) {
        showInContainer(container, view);
    }

    public void attachView(ViewGroup container, View view) {
        showInContainer(container, view);
    }

    public void attachOrderControl(ViewGroup container, View view) {
        showInContainer(container, view);
    }

    /** Puts the content back in its container in place of a panel. */
    public void hideOrderContent(ViewGroup container, View view) {
        showInContainer(container, view);
    }

    public void replaceContainer(int containerId, View view) {
        replaceContainerContent(containerId, view);
    }

    public void attachToContainer(int containerId, View view) {
        replaceContainerContent(containerId, view);
    }

    public void addFragment(int containerId, View view) {
        replaceContainerContent(containerId, view);
    }

    public void attachMap(int containerId, View map) {
        replaceContainerContent(containerId, map);
    }

    public void showMessage(View anchor, int textRes, boolean indefinite) {
        showSnackbar(anchor, textRes, indefinite);
    }

    /** True between onResume and onPause. */
    public boolean isActivityVisible() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public boolean isActive() {
        return isActivityVisible();
    }

    public boolean isInForeground() {
        return isActivityVisible();
    }

    public boolean isAuthorized() {
        return AuthManager.getInstance().isAuthorized();
    }

    /** The server could not be reached (no answer at all, unlike an error answer). */
    public boolean isConnectionError(Throwable error) {
        return error instanceof SocketException || error instanceof SocketTimeoutException
                || error instanceof UnknownHostException;
    }

    /** A connection error is told to the user; true when the error was handled so. */
    public boolean processError(Throwable error) {
        if (isConnectionError(error)) {
            showErrorMessage(R.string.finish_dialogs_no_connection);
            return true;
        }
        return false;
    }

    /** The screen the user leaves, for the screen opened next. */
    public String getNavigationSource() {
        return getClass().getSimpleName();
    }

    /** The app was opened with a referral link that is not used yet. */
    public boolean hasPendingReferralLink() {
        return AppSettings.getReferralCode() != null;
    }

    public void showReferralWarning(String message) {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(message);
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Hands the device's last position to the callback. Without the location permission nothing is
     * handed; the permission is asked for when askPermission is set.
     */
    public void requestLocation(Consumer<Location> callback, boolean askPermission) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (askPermission) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
            return;
        }
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            callback.accept(location);
        }
    }

    public void showSoftKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows the dialog now, or once the screen is back when its state is saved (showFragmentIfNeeded). */
    public void showOrDeferDialog(DialogFragment dialog, String tag) {
        if (getSupportFragmentManager().isStateSaved()) {
            pendingDialog = dialog;
            pendingDialogTag = tag;
        } else {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    public void showFragmentIfNeeded() {
        if (pendingDialog != null && !getSupportFragmentManager().isStateSaved()) {
            DialogFragment dialog = pendingDialog;
            pendingDialog = null;
            dialog.show(getSupportFragmentManager(), pendingDialogTag);
        }
    }

    /** Remembers a shown dialog: should dismissDialog close it, the fallback stands for its answer. */
    public void trackDialog(DialogFragment dialog, Runnable fallback) {
        trackedDialog = dialog;
        trackedDialogFallback = fallback;
    }

    /** Closes the tracked dialog if it is still up and runs its fallback. */
    public void dismissDialog() {
        DialogFragment dialog = trackedDialog;
        trackedDialog = null;
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
            trackedDialogFallback.run();
        }
    }

    /** Closes every dialog of the screen, the tracked one as dismissDialog does. */
    public void dismissDialogs() {
        dismissDialog();
        pendingDialog = null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }
}
