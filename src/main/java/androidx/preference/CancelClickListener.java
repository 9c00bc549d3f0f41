/*
 * Closes the DialogActivity whenever the dialog button this listener is attached to is clicked.
 */
package androidx.preference;

import android.content.DialogInterface;

import com.taldevel.mobileprintutil.DialogActivity;

/**
 * The Cancel button of DialogActivity: closes the screen.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final DialogActivity activity;
    public final int kind;

    public CancelClickListener(DialogActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the which argument are ignored, so every button that shares this listener
        // ends the screen the same way.
        activity.finish();
    }
}
