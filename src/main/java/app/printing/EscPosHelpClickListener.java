/*
 * On click, saves the form's inputs and a busy flag to preferences. It then starts
 * InProgressStartTask with a fixed help text listing the ESC/POS formatting markers, which is the
 * same screen that receives shared text.
 */
package app.printing;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.MainActivity;

public final class EscPosHelpClickListener implements View.OnClickListener {
    public void onClick(View view) {
        activity.readInputFields();
        // Saved before the intent is sent because PrintTask reloads these preferences when it
        // starts and polls inProgress; a flag set only in memory would be replaced by the stored
        // value.
        Globals.inProgress = Boolean.TRUE;
        Log.d("TalviTraUtil", "on_create printer_test_esc_pos_text_btn->on_click savePreferences");
        Globals.savePreferences(this.activity.preferences);
        // Entries are separated by #lf# markers, and many lines begin with the size marker they
        // describe, so each entry appears in the style it names.
        String helpContent = "#escps##sshw#ESC/POS Usage: " +
                " #lf##lf##ss#1. \u00b735\u00b7lf\u00b735\u00b7 -> Linefeed" +
                "#lf##ss#2. \u00b735\u00b7cutt\u00b735\u00b7 -> Cutter (per device)" +
                "#lf##ss#3. \u00b735\u00b7ss\u00b735\u00b7 -> Small-size letter" +
                "#lf##ssh#4. \u00b735\u00b7ssh\u00b735\u00b7 -> #ssh#Small-size big height letter" +
                "#lf##ssw#5. \u00b735\u00b7ssw\u00b735\u00b7 -> #ssw#Small-size big width letter" +
                "#lf##sshw#6. \u00b735\u00b7sshw\u00b735\u00b7 -> #sshw#Small-size big height & width letter#lf#" +
                "#sl#7. \u00b735\u00b7sl\u00b735\u00b7 -> Large-size letter#lf#" +
                "#slh#8. \u00b735\u00b7slh\u00b735\u00b7 -> Large-size big height letter#lf#" +
                "#slw#9. \u00b735\u00b7slw\u00b735\u00b7 -> Large-size big width letter#lf#" +
                "#slhw#10. \u00b735\u00b7slhw\u00b735\u00b7 -> Large-size big height & width letter" +
                "#lf##lf##lf##lf#" +
                "#lf#";
        Intent shareDataIntent = new Intent(activity, InProgressStartTask.class);
        shareDataIntent.setAction("android.intent.action.SEND");
        shareDataIntent.putExtra("android.intent.extra.TEXT", helpContent);
        shareDataIntent.putExtra("internal", "1");
        shareDataIntent.setType("text/plain");
        shareDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY keeps the started screen out of the back stack once the user leaves it.
        shareDataIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(shareDataIntent);
    }

    public EscPosHelpClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;
}
