package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import co.pelnofen.asix_gms.rdservice.MainActivity;

/**
 * The app's start here (README): MainActivity under Robolectric, started the way a user or a calling
 * app starts it, chosen by system properties:
 *   app.mode     launch (the launcher icon), info (in.gov.uidai.rdservice.fp.INFO) or capture
 *                (in.gov.uidai.rdservice.fp.CAPTURE);
 *   app.reader   usb (the A400 stand-in), scanner (the built-in scanner stand-in) or none;
 *   app.image    the finger image (8-bit PGM) on the reader; none: no finger;
 *   app.pidOptions  the file holding PID_OPTIONS, for capture;
 *   app.png      where to save a picture of the window (default target/app.png);
 *   app.environment, app.otpRequired  the management server stand-in's environment and OTP rule.
 * It starts the management server stand-in (RdmServer) first, prints the answer's extras and the
 * texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String mode = System.getProperty("app.mode", "launch");
        RdmServer server = RdmServer.start(System.getProperty("app.environment", "PRODUCTION"));
        server.requireOtp(Boolean.getBoolean("app.otpRequired"));
        AppHost.prepare(System.getProperty("app.reader", "scanner"), System.getProperty("app.image"), true);
        Intent intent;
        if ("info".equals(mode)) {
            intent = new Intent("in.gov.uidai.rdservice.fp.INFO");
        } else if ("capture".equals(mode)) {
            intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");
            String options = System.getProperty("app.pidOptions");
            if (options != null) {
                intent.putExtra("PID_OPTIONS", new String(Files.readAllBytes(Paths.get(options)), StandardCharsets.UTF_8));
            }
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        MainActivity activity;
        try {
            activity = AppHost.start(intent).get();
        } finally {
            server.stop();
        }

        // Robolectric keeps what the activity passed to setResult on its shadow, and no caller's
        // onActivityResult runs, unlike a device, where Android hands the result to the app that
        // started the activity for a result.
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        System.out.println("== result: " + (activity.isFinishing()
                ? (Shadows.shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                : "none, the activity stays"));
        if (result != null && result.getExtras() != null) {
            for (String key : result.getExtras().keySet()) {
                System.out.println(key + " = " + result.getStringExtra(key));
            }
        }
        System.out.println("== screen:");
        for (String text : AppHost.screen(activity)) {
            System.out.println("  " + text);
        }
        String png = System.getProperty("app.png", "app.png");
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved to " + Paths.get(png).toAbsolutePath());
    }
}
