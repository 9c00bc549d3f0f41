package app.printing;

import android.webkit.WebView;

import java.io.File;
import java.util.TimerTask;

/**
 * Tries again, on the UI thread, to save and print a page whose web view had no size yet when
 * it finished loading.
 */
public final class SaveRetryTask extends TimerTask {
    public final PrintWebViewClient client;
    public final WebView webView;
    public final File outputFile;
    public final WebView view;

    public SaveRetryTask(PrintWebViewClient client, WebView webView, File outputFile, WebView view) {
        this.client = client;
        this.webView = webView;
        this.outputFile = outputFile;
        this.view = view;
    }

    @Override
    public final void run() {
        webView.post(() -> client.onPageFinished(view, view.getUrl()));
    }
}
