/*
 * Handles a dialog button in one of two ways fixed at construction. With refresh set, it shows the
 * activity's indeterminate progress and hands refreshTask to backgroundWorker; otherwise it opens
 * the store listing for this app's package.
 */
package app.printing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.taldevel.mobileprintutil.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean refresh;

    public DialogActionListener(MainActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.refresh)
        {
            // Both steps run while holding the activity's monitor, so they are serialised with any
            // other code that synchronises on the same activity.
            synchronized (this.activity) {
                this.activity.setProgressBarIndeterminateVisibility(true);
                this.activity.backgroundWorker.start(this.activity.refreshTask);
            }
        }
        else
        {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + this.activity.getPackageName()));
            this.activity.startActivity(marketIntent);
        }
    }
}
