/*
 * On click, opens the ImageFullscreen screen when MainActivity shows an image and a path is
 * stored; otherwise it shows a short toast.
 */
package app.printing;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.taldevel.mobileprintutil.ImageFullscreen;
import com.taldevel.mobileprintutil.MainActivity;

public final class FullscreenClickListener implements View.OnClickListener {
    public void onClick(View view) {
        // Both an image in the view and Globals.imagePath are needed. The intent carries
        // only the "fullscreen" extra, no image.
        if (activity.imageView.getDrawable() != null && Globals.imagePath != null) {
            Intent fullscreenIntent = new Intent(activity, ImageFullscreen.class);
            fullscreenIntent.putExtra("fullscreen", "1");
            fullscreenIntent.setType("text/plain");
            fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK together with NO_HISTORY means the fullscreen screen leaves no back-stack
            // entry once the user moves away.
            fullscreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(fullscreenIntent);
        } else {
            // The toast takes its context from the static MainActivity.instance, not from the
            // activity field.
            Toast.makeText(MainActivity.instance.getApplicationContext(), "No image to show!", Toast.LENGTH_SHORT).show();
        }
    }

    public FullscreenClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;
}
