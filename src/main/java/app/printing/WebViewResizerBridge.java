/*
 * Exposes processHeight to page JavaScript; it only logs the height string and resizes nothing.
 */
package app.printing;

import android.util.Log;
import android.webkit.JavascriptInterface;

public final class WebViewResizerBridge {
    @JavascriptInterface
    public void processHeight(String height) {
        Log.i("WebViewResizer","lets resize height: " + height);
    }
}
