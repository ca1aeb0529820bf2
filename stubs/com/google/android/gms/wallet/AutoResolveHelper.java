// Stand-in for Google Pay's AutoResolveHelper: hands the sheet's result to the activity's onActivityResult.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;

public class AutoResolveHelper {

    /** RESULT_OK with the paid data, or RESULT_CANCELED (no data) when the user cancelled. */
    public static void resolveTask(PaymentData task, Activity activity, int requestCode) {
        int resultCode = task == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        Intent data = task == null ? null : new Intent().putExtra(PaymentData.EXTRA, task.toJson());
        try {
            // onActivityResult is protected: the real helper reaches it through a pending result.
            Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onResult.setAccessible(true);
            onResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
