/*
 * On click, finishes the LetsPrint activity passed to the constructor, which closes that screen.
 */
package app.printing;

import android.view.View;

import com.taldevel.mobileprintutil.LetsPrint;

public final class FinishClickListener implements View.OnClickListener {
    public void onClick(View view) {
        activity.finish();
    }

    public FinishClickListener(LetsPrint activity) {
        this.activity = activity;
    }

    public final LetsPrint activity;
}
