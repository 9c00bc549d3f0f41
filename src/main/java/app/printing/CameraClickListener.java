/*
 * On click, marks camera capture as MainActivity's pending action, then captures only when the
 * CAMERA permission checks as granted.
 */
package app.printing;

import android.view.View;

import com.taldevel.mobileprintutil.MainActivity;

public final class CameraClickListener implements View.OnClickListener {
    public void onClick(View view) {
        // Recorded before the check, so it is set even when capture does not start.
        activity.pendingAction = "save_image_from_camera_uri";
        if (activity.checkPermissionGranted(activity.findPermissionIndex(
                "android.permission.CAMERA"))) {
            activity.captureImage();
        }
    }

    public CameraClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;
}
