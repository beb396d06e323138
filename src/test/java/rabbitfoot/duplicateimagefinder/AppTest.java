package rabbitfoot.duplicateimagefinder;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    //A picture of 4x4 coloured blocks picked by seed, with fine noise that only changes its file size
    static File picture(File file, int seed, int width, int quality) throws Exception {
        Random blocks = new Random(seed), noise = new Random(seed * 31 + quality);
        int height = width * 3 / 4;
        int[] colors = new int[16], pixels = new int[width * height];
        for (int i = 0; i < 16; i++) colors[i] = blocks.nextInt();
        for (int i = 0; i < pixels.length; i++) {
            int c = colors[(i % width) * 4 / width + (i / width) * 4 / height * 4], n = noise.nextInt(41) - 20;
            pixels[i] = Color.rgb(clamp(Color.red(c) + n), clamp(Color.green(c) + n), clamp(Color.blue(c) + n));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
