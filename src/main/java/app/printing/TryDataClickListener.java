/*
 * On click, saves MainActivity's inputs with manualLoad true and firstLoad false, then opens
 * LetsTryData.
 */
package app.printing;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.taldevel.mobileprintutil.LetsTryData;
import com.taldevel.mobileprintutil.MainActivity;

public final class TryDataClickListener implements View.OnClickListener {
    public void onClick(View view) {
        activity.readInputFields();
        Log.d("TalviTraUtil", "on_create try_data_btn->on_click set manualload true");
        Log.d("TalviTraUtil", "on_create try_data_btn->on_click set firstload false");
        Globals.manualLoad = Boolean.TRUE;
        Globals.firstLoad = Boolean.FALSE;
        Log.d("TalviTraUtil", "on_create try_data_btn->on_click savePreferences");
        // Saved before the screen starts because PrintTask reads these flags from preferences.
        // This pair sends Bluetooth jobs through the connection checks and lets the wait loop
        // publish status.
        Globals.savePreferences(activity.preferences);
        Intent tryDataIntent =
                new Intent(activity, LetsTryData.class);
        activity.startActivity(tryDataIntent);
    }

    public TryDataClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;
}
