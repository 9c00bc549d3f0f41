package broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the app's own broadcasts, such as "image-update-event", to its receivers only.
 */
public final class BroadcastSender {
    private final Context context;

    private BroadcastSender(Context context) {
        this.context = context;
    }

    public static BroadcastSender getInstance(Context context) {
        return new BroadcastSender(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
