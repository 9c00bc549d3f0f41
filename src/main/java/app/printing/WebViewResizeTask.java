/*
 * Resizes the activity's WebView to a height given in dp when run, keeping the width at the full
 * display width.
 */
package app.printing;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.taldevel.mobileprintutil.WebViewClientActivity;

public final class WebViewResizeTask implements Runnable {
    public final WebViewClientActivity activity;
    public final float heightDp;

    public WebViewResizeTask(WebViewClientActivity activity, float heightDp) {
        this.activity = activity;
        this.heightDp = heightDp;
    }

    @Override
    public final void run() {
        WebView webView = activity.webView;
        // Convert the height of the WebView from DP to pixels
        int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
        float density = activity.getResources().getDisplayMetrics().density;
        // For example, 250 dp at density 1.5 gives 375 px; the int cast truncates any fraction.
        int heightPixels = (int) (heightDp * density);
        // Resize the WebView to the specified height
        webView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels, heightPixels));
    }
}
