/*
 * Sends a test print request to InProgressStartTask as a plain-text ACTION_SEND intent marked
 * internal. The current input fields are read and preferences saved first, and Globals.inProgress
 * is raised before the intent is sent.
 */
package app.printing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.MainActivity;

public final class PrintImageTestClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public PrintImageTestClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // send test to print immediately
        activity.readInputFields();
        String textToPrint = "";
        Globals.inProgress = true;
        Log.d("TalviTraUtil", "on_create printer_test_image_btn->on_click savePreferences");
        Globals.savePreferences(activity.preferences);

        // Create a new Intent and specify the InProgressStartTask class
        Drawable drawable = activity.imageView.getDrawable();
        activity.getClass();
        // With no image shown, the text carries an image-URL tag pointing at a fixed test image;
        // with an image shown, it carries the #prian# marker instead. The two intents are
        // otherwise identical.
        if (drawable == null) {
            Intent intent = new Intent(activity, InProgressStartTask.class);
            intent.setAction(Intent.ACTION_SEND);
            textToPrint="#imageurl#https://testprint.example/bayon1.jpg#/imageurl#";
            intent.putExtra(Intent.EXTRA_TEXT, textToPrint);
            intent.putExtra("internal", "1");
            intent.setType("text/plain");
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, InProgressStartTask.class);
            intent.setAction(Intent.ACTION_SEND);
            textToPrint="#prian#";
            intent.putExtra(Intent.EXTRA_TEXT, textToPrint);
            intent.putExtra("internal", "1");
            intent.setType("text/plain");
            activity.startActivity(intent);
        }
    }
}
