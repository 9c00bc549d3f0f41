/*
 * On click, compares Globals.currentVersionName with the literal "1.0.0".
 */
package app.printing;

import android.view.View;

public final class VersionCheckClickListener implements View.OnClickListener {
    public void onClick(View view) {
        Globals.currentVersionName.equals("1.0.0");
    }
}
