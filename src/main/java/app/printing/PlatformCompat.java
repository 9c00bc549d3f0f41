/*
 * Static one-call wrappers around platform methods added in API level 23, so callers can reach all
 * of them through one class. The two service getters return Object, which leaves the cast to the
 * caller.
 */
package app.printing;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.StrictMode;
import android.os.UserManager;
import android.security.NetworkSecurityPolicy;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

public abstract class PlatformCompat {
    public static Object getUserManager(Context context) {
        return context.getSystemService(UserManager.class);
    }

    public static int checkUpdateStatsPermission(Context context) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the device-stats
        // permission.
        return context.checkSelfPermission("android.permission.UPDATE_DEVICE_STATS");
    }

    public static Object getNotificationManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    public static void requestPermissionsCompat(Activity activity, String[] permissions) {
        // Request code 12345 comes back in the activity's onRequestPermissionsResult, where the
        // answer can be matched to this request.
        activity.requestPermissions(permissions, 12345);
    }

    public static void setPreferredAudioDevice(AudioTrack audioTrack, AudioDeviceInfo audioDeviceInfo) {
        audioTrack.setPreferredDevice(audioDeviceInfo);
    }

    public static void setMediaUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }

    public static void enableResourceMismatchDetection(StrictMode.ThreadPolicy.Builder builder) {
        // Only adds the detection to the builder; the policy takes effect once it is built and
        // set.
        builder.detectResourceMismatches();
    }

    public static void isCleartextPermitted(NetworkSecurityPolicy policy) {
        policy.isCleartextTrafficPermitted();
    }

    public static void setTextDirectionHeuristic(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
        builder.setTextDirection(textDirectionHeuristic);
    }
}
