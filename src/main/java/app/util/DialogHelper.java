/*
 * Builds and shows MaterialDialog popups. One asks the user to unblock a permission from the
 * system's app details screen and can finish the calling activity on cancel; the other shows a
 * single-button message. Both show nothing when given a null context.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import kh.com.sabay.wallet.R;

public class DialogHelper {
    public static void showPermissionDenied(final Activity activity, String message,
                                            boolean isCancelable, final boolean isFinishActivity) {
        if (activity != null) {
            if (TextUtils.isEmpty(message)) {
                message = activity.getString(R.string.permission_blocked);
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.content(message);
            builder.positiveText(R.string.action_settings);
            builder.negativeText(R.string.cancel);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Display App Info
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI naming this app makes the settings screen open this app's
                    // own details page.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Only the Cancel button reaches this callback; closing the dialog by back
                    // press or outside touch, when isCancelable allows it, leaves the activity
                    // running.
                    if (isFinishActivity) {
                        activity.finish();
                    }
                }
            });
            // The same flag governs back-press and outside-touch dismissal, so a non-cancelable
            // dialog closes only through its two buttons.
            builder.cancelable(isCancelable);
            builder.canceledOnTouchOutside(isCancelable);

            MaterialDialog materialDialog = builder.build();
            materialDialog.show();
        }
    }

    /**
     * Popup generic alert dialog
     * @param okButtonStr Provide empty string to use the default 'ok' text
     */
    public static void showMessageDialog(Context context, String message, String okButtonStr,
                                     boolean isCancelable) {
        // Shows nothing for a null context or an empty message. An empty okButtonStr uses the
        // R.string.ok text.
        if (context != null && !TextUtils.isEmpty(message)) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.cancelable(isCancelable);
            builder.positiveText(TextUtils.isEmpty(okButtonStr) ? context.getString(R.string.ok) : okButtonStr);
            builder.content(message);

            MaterialDialog materialDialog = builder.build();
            materialDialog.show();
        }
    }

}
