/*
 * Keeps at most one dialog in a static field: show first dismisses any earlier one, and both
 * methods lock the class. The dialog is indeterminate and not cancelable.
 */
package com.lorvevel.ab1562;

import android.app.ProgressDialog;
import android.content.Context;

/** The one progress dialog the app shows at a time. */
public class ProgressDialogUtil {
    private static ProgressDialog sDialog;

    public static synchronized void show(Context context, String message) {
        dismiss();
        sDialog = ProgressDialog.show(context, null, message, true, false);
    }

    public static synchronized void dismiss() {
        if (sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
    }
}
