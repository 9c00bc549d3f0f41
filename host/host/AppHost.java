package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: opens the settings screen with a paired Bluetooth
 * printer played by Robolectric's shadows, saves a picture of it (-Dapp.screenshot, default
 * target/settings-screen.png) and, given -Dapp.text, shares that text to the print screen and
 * shows what the printer received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        BluetoothDevice printer = PrinterSink.pair("00:11:22:33:44:55");

        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        File picture = new File(System.getProperty("app.screenshot", "target/settings-screen.png"));
        View screen = settings.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings screen saved to " + picture.getAbsolutePath());

        String text = System.getProperty("app.text", "");
        if (text.isEmpty()) {
            return;
        }
        PrinterSink sink = new PrinterSink();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ActivityController<InProgressStartTask> printing = Robolectric.buildActivity(InProgressStartTask.class, share).setup();
        PrinterSink.await(() -> printing.get().isFinishing(), 30000);
        PrinterSink.await(() -> false, 300);
        sink.close();
        System.out.println("The printer " + printer.getAddress() + " received:");
        System.out.println(readable(sink.bytes()));
    }

    /** The bytes as text, control bytes other than line feeds shown as <0xNN>. */
    public static String readable(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (char c : new String(bytes, StandardCharsets.UTF_8).toCharArray()) {
            out.append(c < 0x20 && c != '\n' ? String.format("<0x%02X>", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }
}
