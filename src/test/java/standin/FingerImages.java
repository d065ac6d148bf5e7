/*
 * whorl draws a synthetic print into a temporary file that is deleted when the JVM exits, and
 * returns the file.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Test images: a whorl of dark ridges on a light pad, saved as 8-bit PGM. */
public final class FingerImages {
    private FingerImages() {
    }

    public static File whorl(int width, int height) throws IOException {
        byte[] pixels = new byte[width * height];
        double cx = width / 2.0, cy = height / 2.0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The pad is an ellipse whose semi-axes are 0.42 of the width and 0.45 of the
                // height; for 256 × 360 that is about 107.5 by 162 pixels.
                double dx = (x - cx) / (width * 0.42), dy = (y - cy) / (height * 0.45);
                boolean onPad = dx * dx + dy * dy < 1;
                // Adding 3·sin(3·angle) to the radius bends the rings into three lobes. sin(r/1.6)
                // repeats every 2π·1.6 ≈ 10 pixels, giving grays from 28 to 228 on the pad and 235
                // off it.
                double r = Math.hypot(x - cx, y - cy) + 3 * Math.sin(Math.atan2(y - cy, x - cx) * 3);
                pixels[y * width + x] = (byte) (onPad ? 128 + 100 * Math.sin(r / 1.6) : 235);
            }
        }
        File file = File.createTempFile("finger", ".pgm");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(pixels);
        }
        return file;
    }
}
