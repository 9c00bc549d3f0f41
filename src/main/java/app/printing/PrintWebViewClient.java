/*
 * When the page in the web view has finished loading and been laid out, the client draws the view
 * into a bitmap, saves it as a JPEG, broadcasts an update, fits the image to the printer width and
 * writes it to the output stream held in Globals. onPageFinished chooses between retrying after a
 * second through SaveRetryTask, a first pass that only sets flags, and calling saveBitmap. Print
 * state is shared through Globals flags, which are reloaded from preferences before each outcome
 * sets them and are saved afterwards. An exception other than NullPointerException while printing
 * leads to one reconnect and at most one more attempt.
 */
package app.printing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldevel.mobileprintutil.WebViewClientActivity;

import raster.BitmapEncoder;

import broadcast.BroadcastSender;

import raster.BitmapPrintEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * WebViewClient that renders the loaded page into an image, saves it and sends it to the printer.
 */
public final class PrintWebViewClient extends WebViewClient {
    /**
     * Owning activity: it is the context for the broadcast, it supplies preferences on the first
     * pass, and it is finished once the page has been handled.
     */
    public final WebViewClientActivity clientActivity;
    /**
     * The width and height of this view, compared with the callback view's content height, decide
     * when the page is ready to capture.
     */
    public final WebView webView;
    /**
     * Destination of the JPEG that saveBitmap writes; its absolute path is stored in
     * Globals.imagePath.
     */
    public final File outputFile;
    /**
     * Supplies the package name used to open the "_preferences" file inside saveBitmap.
     */
    public final Activity hostActivity;
    /**
     * Reassigned on every print outcome just before Globals.loadPreferences, then passed to
     * Globals.savePreferences, so each save goes to the file that was just loaded.
     */
    public SharedPreferences preferences;

    public PrintWebViewClient(WebViewClientActivity clientActivity, WebView webView, File outputFile, Activity hostActivity) {
        this.clientActivity = clientActivity;
        this.webView = webView;
        this.outputFile = outputFile;
        this.hostActivity = hostActivity;
    }

    /**
     * Renders the web view into a bitmap, saves it to the file and prints it.
     *
     * @param view web view to render
     * @param file file the image is written to
     */
    public final void saveBitmap(WebView view, File file) {
        Activity act = hostActivity;
        Log.i("makeBitmap w.gcheight:", "" + view.getContentHeight());
        Bitmap pageBitmap = null;
        // The bitmap takes the view's on-screen size, not its content height, so only the visible
        // part of the page is captured.
        int imgWidth = view.getWidth();
        int imgHeight = view.getHeight();
        Log.i("makeBitmap imgHeightsc:", "" + imgHeight);
        // A view that has not been laid out has zero width or height; the method then returns
        // without saving, printing or changing any Globals flag.
        if (imgWidth == 0 || imgHeight == 0) {
            return;
        }
        pageBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pageBitmap);
        // The canvas is filled white before drawing, so areas that the page leaves transparent
        // come out white.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
        pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
        byte[] pngBytes = pngStream.toByteArray();
        final InputStream pngInput = new ByteArrayInputStream(pngBytes);
        // The PNG round trip yields a second bitmap used for scaling and printing, while pageBitmap
        // stays for the file and the padded branch.
        Bitmap bitmap = BitmapFactory.decodeStream(pngInput);

        // Writing to file
        try (FileOutputStream fo = new FileOutputStream(file)) {
            // The file is written before any print attempt, so the JPEG and the broadcast exist
            // even when printing later fails.
            pageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);

            Globals.imagePath = file.getAbsolutePath();
            // Saved at once, as the outcome below reloads the preferences before it saves them.
            Globals.savePreferences(act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE));
            int defaultFlg = WebViewClientActivity.defaultFlag;
            Log.i(null, "webviewact filepath: " + Globals.imagePath);

            Log.d("sender", "Broadcasting message");
            // Receivers must register for this exact action string to hear that a new image was
            // saved.
            Intent intent = new Intent("image-update-event");

            // You can also include some extra data.
            intent.putExtra("message", "Lets update image!");

            BroadcastSender sender = BroadcastSender.getInstance(clientActivity);
            sender.sendBroadcast(intent);

        } catch (IOException e) {
            // If opening or writing the file fails, the imagePath update and the broadcast after
            // the failing step are skipped, but printing still goes ahead with the decoded bitmap.
            e.printStackTrace();
        }

        // pageWidth and pageHeight are used only in the log lines; the checks below read the
        // bitmap again.
        int pageWidth = bitmap.getWidth();
        int pageHeight = bitmap.getHeight();
        int defaultFlg2 = WebViewClientActivity.defaultFlag;
        Log.i(null, "ImageWidth:" + pageWidth);       // ""+ convert to string
        Log.i(null, "ImageHeight:" + pageHeight);
        float scale = 1;
        // Printer width in pixels is imageWidth * 8, eight pixels per byte. Example: imageWidth 48
        // gives 384, so a 768-wide page scales by 0.5.
        if (bitmap.getWidth() > Globals.imageWidth * 8) {
            Log.e(null, "width>GW");
            Log.e(null, pageWidth + ">" + Globals.imageWidth * 8);
            scale = (float) (Globals.imageWidth * 8) / (float) bitmap.getWidth(); // resize width to
            // default width

            Matrix matrix = new Matrix();
            // The scale is the same on both axes, so the aspect ratio is kept: with imageWidth 48,
            // a 768x1000 page becomes 384x500.
            matrix.postScale(scale, scale);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

        } else {
            Log.e(null, "width<GW");
            Log.e(null, pageWidth + "<" + Globals.imageWidth * 8);

            // Narrower pages are centred on a white canvas of full printer width with 24 extra
            // rows. Example: imageWidth 48 and a 300-wide page give a left offset of (384 - 300) /
            // 2 = 42.
            Bitmap paddedBitmap = Bitmap.createBitmap(Globals.imageWidth * 8, bitmap.getHeight() + 24,
                    Bitmap.Config.RGB_565);

            Canvas wideCanvas = new Canvas(paddedBitmap);

            Paint paint = new Paint();

            wideCanvas.drawColor(Color.WHITE);

            // The source drawn is pageBitmap, which has the same size as the decoded bitmap used
            // in the offset calculation.
            wideCanvas.drawBitmap(
                    pageBitmap, ((Globals.imageWidth * 8 - bitmap.getWidth()) / 2), 0, paint);


            bitmap = paddedBitmap;
        }

        // data is encoded before the try, so the retry in the catch below can reuse it without
        // encoding again.
        byte[] data = BitmapPrintEncoder.encode(bitmap);

        // RESET is written after the image and the trailer, on the BitmapEncoder path only.
        byte[] RESET = {0x1b, 0x40};

        try {
            // An address that contains this prefix anywhere gets the BitmapPrintEncoder bytes in a
            // single write; every other address gets BitmapEncoder image and trailer bytes. A null
            // address, output stream or socket raises the NullPointerException that is handled
            // below without a retry.
            if (Globals.bluetoothDeviceAddress.contains("00:0D:18")) {
                Log.i(null, "printer with MAC starts with 00:0D:18");
                Globals.outputStream.write(data);
                Log.i(null, "Print successfully");
                preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                // Each outcome reloads Globals from preferences before setting its own flags, so
                // values saved elsewhere are kept, and the flags are saved once the branch ends.
                Globals.loadPreferences(preferences);
                Globals.inProgress = false;
                // printingFailed false marks that the bytes were written.
                Globals.printingFailed = false;
            } else {
                Log.i(null, "printer with unfiltered MAC");
                BitmapEncoder encoder = new BitmapEncoder(bitmap, Globals.imageWidth);
                encoder.convert();

                byte[] image = encoder.getImageBytes();
                // A null or empty encoded image counts as a failure, and nothing is written to the
                // printer.
                if (image != null && image.length > 0) {
                    Log.i(null, "mmSocket isConnected: " + Globals.socket.isConnected());
                    Globals.outputStream.write(image);
                    Globals.outputStream.write(encoder.getTrailerBytes());
                    Globals.outputStream.write(RESET);
                    Log.i(null, "Print successfully");
                    preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    Globals.loadPreferences(preferences);
                    Globals.inProgress = false;
                    Globals.printingFailed = false;
                } else {
                    Log.i(null, "Print failed");
                    preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    Globals.loadPreferences(preferences);
                    Globals.inProgress = false;
                    Globals.printingFailed = true;
                }
            }
            // printingInProgress is cleared whatever the outcome of the first attempt, and then
            // every flag is saved together.
            Globals.printingInProgress = false;
            Globals.savePreferences(preferences);
            bitmap.recycle();
        } catch (NullPointerException e) {
            e.printStackTrace();
            defaultFlg2 = WebViewClientActivity.defaultFlag;
            Log.i(null, "Print failed");
            preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            Globals.loadPreferences(preferences);
            Globals.inProgress = false;
            Globals.printingFailed = true;
            Globals.printingInProgress = false;
            Globals.savePreferences(preferences);
        } catch (Exception e) {
            e.printStackTrace();
            defaultFlg2 = WebViewClientActivity.defaultFlag;
            Log.i(null, "Print failed");
            try {
                Globals.reconnectPrinter();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            /*
            * Trying to print again with the new connection, if it's needed.
             **********/
            if (!Globals.isPrinterConnected()) {
                // Only when isPrinterConnected() is true does a second attempt follow; otherwise the
                // print is marked failed and the method ends here.
                preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                Globals.loadPreferences(preferences);
                Globals.inProgress = false;
                Globals.printingFailed = true;
                Globals.printingInProgress = false;
                Globals.savePreferences(preferences);
                bitmap.recycle();
                return;
            }

            // The retry follows the same two paths as the first attempt, but an IOException now
            // only marks the print as failed; any other exception raised here propagates out of
            // saveBitmap.
            if (Globals.bluetoothDeviceAddress.contains("00:0D:18")) {
                defaultFlg2 = WebViewClientActivity.defaultFlag;
                Log.i(null, "printer with MAC starts with 00:0D:18");
                try {
                    Globals.outputStream.write(data);
                    Log.i(null, "Print successfully at second try");
                    preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    Globals.loadPreferences(preferences);
                    Globals.inProgress = false;
                    Globals.printingFailed = false;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    defaultFlg2 = WebViewClientActivity.defaultFlag;
                    Log.i(null, "Print failed at second try");
                    preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    Globals.loadPreferences(preferences);
                    Globals.inProgress = false;
                    Globals.printingFailed = true;
                }
            } else {
                defaultFlg2 = WebViewClientActivity.defaultFlag;
                Log.i(null, "printer with unfiltered MAC at second try");
                BitmapEncoder encoder = new BitmapEncoder(bitmap, Globals.imageWidth);
                encoder.convert();

                byte[] image = encoder.getImageBytes();
                if (image != null && image.length > 0) {
                    Log.i(null, "mmSocket isConnected: " + Globals.socket.isConnected());
                    try {
                        Globals.outputStream.write(image);
                        Globals.outputStream.write(encoder.getTrailerBytes());
                        Globals.outputStream.write(RESET);
                        Log.i(null, "Print successfully at second try");
                        preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        Globals.loadPreferences(preferences);
                        Globals.inProgress = false;
                        Globals.printingFailed = false;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        defaultFlg2 = WebViewClientActivity.defaultFlag;
                        Log.i(null, "Print failed at second try");
                        preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        Globals.loadPreferences(preferences);
                        Globals.inProgress = false;
                        Globals.printingFailed = true;
                    }
                } else {
                    Log.i(null, "Print failed image null at second try");
                    preferences = act.getSharedPreferences(act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    Globals.loadPreferences(preferences);
                    Globals.inProgress = false;
                    Globals.printingFailed = true;
                }
            }
            // As after the first attempt, printingInProgress is cleared and the flags are saved,
            // whichever branch of the retry ran.
            Globals.printingInProgress = false;
            Globals.savePreferences(preferences);
            bitmap.recycle();

        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // unboxing checks that the pass flag is set
        Globals.isFirstPass.booleanValue();
        /*
         * Calculate webpage height, we need it in body tag.
         **********/
        webView.loadUrl("javascript:window.WebViewResizer.processHeight(document.querySelector('body').offsetHeight);");

        super.onPageFinished(view, url);

        Log.i("info", "onPageFinished");
        Log.i("info", "view contheight: " + view.getContentHeight());
        Log.i("info", "view width: " + view.getWidth());
        Log.i("info", "val$w height: " + webView.getHeight());
        Log.i("info", "val$w width: " + webView.getWidth());

        // The page counts as ready when both sizes are positive and the view's height does not
        // exceed the content height: a height of 800 with a content height of 600 fails and
        // schedules a retry.
        if (webView.getWidth() > 0 && webView.getHeight() > 0 && webView.getHeight() <= view.getContentHeight()) {
            // you get here if both are filled, so the view can safely saved
            clientActivity.webView.setVisibility(View.VISIBLE);

            // On a first pass only flags change: with isFirstPass true and isSecondPass false
            // (after the reload), isSecondPass is set and isFirstPass cleared without printing, so
            // the next ready load prints at once. isFirstPass is read before the preferences are
            // reloaded; isSecondPass is read after.
            if (!Globals.isFirstPass) {
                saveBitmap(webView, outputFile);
            } else {
                preferences = clientActivity.getSharedPreferences(clientActivity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                Globals.loadPreferences(preferences);

                /*
                 * This must be set that printing will be only after the second calculation of the webView height in the body tag
                 **********/
                if (Globals.isSecondPass) {
                    Globals.isFirstPass = false;
                    saveBitmap(webView, outputFile);
                } else {
                    Globals.isSecondPass = true;
                    Globals.isFirstPass = false;
                }
                Globals.savePreferences(preferences);
            }
            // Runs after saveBitmap returns, so the view is hidden and the activity finished only
            // once printing has completed or failed.
            webView.setVisibility(View.INVISIBLE);
            clientActivity.finish();
        } else {

            // Each retry uses a new Timer, and the task runs once after 1000 ms on that timer's
            // thread, not on the UI thread.
            new Timer().schedule(new SaveRetryTask(this, webView, outputFile, view), 1000);
        }

    }

    /**
     * Only logs the URL and the current view sizes; no state changes here.
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        int defaultFlg = WebViewClientActivity.defaultFlag;
        Log.i(null, "The webView with the following url " + url + " has started loading");

        Log.i("info", "onPageStarted");
        Log.i("info", "view contheight: " + view.getContentHeight());
        Log.i("info", "view width: " + view.getWidth());

        Log.i("info", "val$w height: " + webView.getHeight());
        Log.i("info", "val$w width: " + webView.getWidth());
    }


}
