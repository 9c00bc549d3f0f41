/*
 * Polls once a second while Globals.inProgress or printingInProgress is set, reloading the flags
 * from the preferences file each time so that changes written elsewhere are seen. Each pass
 * publishes the matching status string, which onProgressUpdate puts on the static
 * InProgress.label. Once both flags clear, it publishes one final status and onPostExecute closes
 * the activity.
 */
package tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;

import app.printing.Globals;

import com.taldevel.mobileprintutil.InProgress;
import com.taldevel.mobileprintutil.R;

/**
 * Keeps the label of the progress screen in step with the saved flags while anything is in
 * progress, then closes the screen.
 */
public final class InProgressTask extends AsyncTask<String, String, Void> {
    public final InProgress activity;
    public final int kind;

    public InProgressTask(InProgress activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Void doInBackground(String... params) {
        while (Globals.inProgress || Globals.printingInProgress) {
            publishProgress(activity.getString(status()));
            SystemClock.sleep(1000);
            // The reload follows the sleep, so the loop condition always tests the flags most
            // recently read from the file.
            Globals.loadPreferences(activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE));
        }
        // Shows the final outcome, success or failure, before the screen closes.
        publishProgress(activity.getString(status()));
        return null;
    }

    /**
     * Checks in order: download mode first (timeout or failure when downloadError is set, else
     * downloading), then a print failure, then busy versus success. For example, downloadingMode
     * and downloadError set with downloadTimeout false gives the download-failed string.
     */
    private static int status() {
        if (Globals.downloadingMode) {
            if (Globals.downloadError) {
                return Globals.downloadTimeout ? R.string.str_print_download_timeout : R.string.str_print_download_failed;
            }
            return R.string.str_print_downloading;
        }
        if (Globals.printingFailed) {
            return R.string.str_print_failed;
        }
        return Globals.inProgress || Globals.printingInProgress ? R.string.str_please_wait : R.string.str_print_successfully;
    }

    @Override
    public final void onProgressUpdate(String... status) {
        InProgress.label.setText(status[0]);
    }

    @Override
    public final void onPostExecute(Void result) {
        activity.finish();
    }
}
