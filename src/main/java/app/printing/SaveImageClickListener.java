/*
 * On click, saves the shown image when MainActivity has one and the storage-write permission
 * checks as granted. With no image, it only shows a toast.
 */
package app.printing;

import android.view.View;
import android.widget.Toast;

import com.taldevel.mobileprintutil.MainActivity;

public final class SaveImageClickListener implements View.OnClickListener {
    public void onClick(View view) {
        if (activity.imageView.getDrawable() != null) {
            // Recorded before the check, even when saveImage is not called.
            activity.pendingAction = "save_image_from_imageview";
            if (activity.checkPermissionGranted(activity.findPermissionIndex(
                    "android.permission.WRITE_EXTERNAL_STORAGE"))) {
                activity.saveImage();
            }
        } else {
            Toast.makeText(MainActivity.instance.getApplicationContext(), "No image to save!!!", Toast.LENGTH_SHORT).show();
        }
    }

    public SaveImageClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;
}
