/*
 * Builds a fixed sample of the print markup and sends it to InProgressStartTask as a plain-text
 * ACTION_SEND intent marked internal. Input fields are read, Globals.inProgress is raised and
 * preferences are saved before the intent is created.
 */
package app.printing;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.MainActivity;

public final class PrintTextTestClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public PrintTextTestClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // send test to print immediately
        activity.readInputFields();
        // The flag is set before the intent starts, so it is already true when the print task
        // begins.
        Globals.inProgress = true;
        Log.d("TalviTraUtil", "on_create printer_test_text_btn->on_click savePreferences");
        Globals.savePreferences(activity.preferences);
        activity.getClass();
        // Each numbered sample line first shows a tag written with ·35· and ·47· sequences, then
        // applies the same tag to sample text, so the printout sets each tag's written form beside
        // its effect.
        String textToPrint = "#mling##sl40#Multilinugal Usage:  #/sl40##lf##hr##lf##ss#1. ·35·lf·35· -> Linefeed#/ss##lf##ss#2. ·35·ss13·35·13px-size letter·35··47·ss13·35· ->#/ss# #ss13#13px-size letter#/ss13##lf##ss#3. ·35·ss10·35·10px-size letter·35··47·ss10·35· ->#/ss# #ss10#10px-size letter#/ss10##lf##ss#4. ·35·ss9·35·9px-size letter·35··47·ss9·35· ->#/ss# #ss9#9px-size letter#/ss9##lf##ss#5. ·35·ss12·35·12px-size letter·35··47·ss12·35· ->#/ss# #ss12#12px-size letter#/ss12##lf##ss#6. ·35·ssu13·35·13px-size letter with underline·35··47·ssu13·35· ->#/ss# #ssu13#13px-size letter with underline#/ssu13##lf#";
        // Items 7 to 9 repeat the small sizes with underline; each piece ends in #lf#, so every
        // sample starts on its own line.
        textToPrint += "#ss#7. ·35·ssu10·35·10px-size letter with underline·35··47·ssu10·35· ->#/ss# #ssu10#10px-size letter with underline#/ssu10##lf#";
        textToPrint += "#ss#8. ·35·ssu9·35·9px-size letter with underline·35··47·ssu9·35· ->#/ss# #ssu9#9px-size letter with underline#/ssu9##lf#";
        textToPrint += "#ss#9. ·35·ssu12·35·12px-size letter with underline·35··47·ssu12·35· ->#/ss# #ssu12#12px-size letter with underline#/ssu12##lf#";
        // Items 10 to 19 cover the sl and slu tags, which the sample text pairs with 18, 19, 24,
        // 32 and 40 px sizes.
        textToPrint += "#ss#10. ·35·sl18·35·18px-size letter·35··47·sl18·35· ->#/ss# #sl18#18px-size letter#/sl18##lf#";
        textToPrint += "#ss#11. ·35·sl24·35·24px-size letter·35··47·sl24·35· ->#/ss# #sl24#24px-size letter#/sl24##lf#";
        textToPrint += "#ss#12. ·35·sl32·35·32px-size letter·35··47·sl32·35· ->#/ss# #sl32#32px-size letter#/sl32##lf#";
        textToPrint += "#ss#13. ·35·sl40·35·40px-size letter·35··47·sl40·35· ->#/ss# #sl40#40px-size letter#/sl40##lf#";
        textToPrint += "#ss#14. ·35·sl19·35·19px-size letter·35··47·sl19·35· ->#/ss# #sl19#19px-size letter#/sl19##lf#";
        textToPrint += "#ss#15. ·35·slu18·35·18px-size letter with underline·35··47·slu18·35· ->#/ss# #slu18#18px-size letter with underline#/slu18##lf#";
        textToPrint += "#ss#16. ·35·slu24·35·24px-size letter with underline·35··47·slu24·35· ->#/ss# #slu24#24px-size letter with underline#/slu24##lf#";
        textToPrint += "#ss#17. ·35·slu32·35·32px-size letter with underline·35··47·slu32·35· ->#/ss# #slu32#32px-size letter with underline#/slu32##lf#";
        textToPrint += "#ss#18. ·35·slu40·35·40px-size letter with underline·35··47·slu40·35· ->#/ss# #slu40#40px-size letter with underline#/slu40##lf#";
        textToPrint += "#ss#19. ·35·slu19·35·19px-size letter with underline·35··47·slu19·35· ->#/ss# #slu19#19px-size letter with underline#/slu19##lf#";
        // Item 20 demonstrates the horizontal-rule tag, and the final #lf# adds one more feed at
        // the end.
        textToPrint += "#ss#20. ·35·hr·35· ->#/ss##hr##lf#";
        textToPrint += "#lf#";
        // Create a new Intent and specify the InProgressStartTask class
        Intent intent = new Intent(activity, InProgressStartTask.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, textToPrint);
        intent.putExtra("internal", "1");
        intent.setType("text/plain");
        // setFlags replaces any existing flags, so NO_HISTORY must be added after it; together
        // they start the task in a new task and keep it out of the back stack once the user leaves
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }
}
