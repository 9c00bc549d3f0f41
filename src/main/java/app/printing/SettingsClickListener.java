/*
 * Handles a dialog button press by choosing a system settings screen from the intent that opened
 * the dialog. When the intent carries the enable_bluetooth extra, Bluetooth settings open;
 * otherwise the app's own details page opens, addressed by a package URI built from the activity's
 * package name.
 */
package app.printing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.taldevel.mobileprintutil.DialogActivity;

/* Opens the Bluetooth settings or the app's details settings. */
public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final DialogActivity activity;
    public final Intent intent;

    public SettingsClickListener(DialogActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // hasExtra checks only whether the extra is present, so an extra whose value is false
        // still selects Bluetooth settings; the pressed button (which) is not consulted.
        boolean isBtDialog = this.intent.hasExtra("enable_bluetooth");
        Context context = this.activity;
        if (isBtDialog) {
           context.startActivity((new Intent("android.settings.BLUETOOTH_SETTINGS")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
           // FLAG_ACTIVITY_NEW_TASK is added to both intents before startActivity is called.
           context.startActivity((new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", context.getPackageName(), null))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }
}
