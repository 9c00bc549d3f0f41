/*
 * On click, sends the text typed in LetsTryData to InProgressStartTask as a plain-text SEND intent
 * marked with the "internal" extra. This is the same form EscPosHelpClickListener uses for its
 * help text.
 */
package app.printing;

import android.content.Intent;
import android.view.View;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.LetsTryData;

public final class ShareClickListener implements View.OnClickListener {
    public void onClick(View view) {
        String inputTextContent = activity.inputText.getText().toString();
        Intent shareDataIntent = new Intent(activity, InProgressStartTask.class);
        shareDataIntent.setAction("android.intent.action.SEND");
        shareDataIntent.putExtra("android.intent.extra.TEXT", inputTextContent);
        shareDataIntent.putExtra("internal", "1");
        shareDataIntent.setType("text/plain");
        // Only NEW_TASK is set; unlike the help button, NO_HISTORY is not added.
        shareDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareDataIntent);
    }

    public ShareClickListener(LetsTryData activity) {
        this.activity = activity;
    }

    public final LetsTryData activity;
}
