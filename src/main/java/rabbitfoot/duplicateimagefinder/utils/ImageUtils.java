package rabbitfoot.duplicateimagefinder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;

import rabbitfoot.duplicateimagefinder.Directory.DirData;
import rabbitfoot.duplicateimagefinder.model.ImageMeta;
import rabbitfoot.duplicateimagefinder.model.Settings;

//Finding jpg files in storage and comparing images
public class ImageUtils {

    /**
     * KB of all images the current scan took.
     */
    public static long scannedSizeKb = 0;

    //Walks dir and every folder below it; an unreadable folder is skipped
    public static ArrayList<ImageMeta> scanFolder(ArrayList<ImageMeta> images, File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a folder that cannot be read or is not a folder.
        if (files == null) return images;
        for (File f : files) {
            if (f.isDirectory()) {
                scanFolder(images, f);
            } else if (DirData.jpgFilter.accept(dir, f.getName()) && f.length() / 1024 >= Settings.minFileSize) {
                ImageMeta image = new ImageMeta(f);
                images.add(image);
                // The static total is reset only by resetAndScan and scanFolders; calling
                // scanFolder alone adds to the last total.
                scannedSizeKb += image.getSizeKb();
            }
        }
        return images;
    }

    public static ArrayList<ImageMeta> resetAndScan(ArrayList<ImageMeta> images, File dir) {
        images.clear();
        scannedSizeKb = 0;
        return scanFolder(images, dir);
    }

    public static ArrayList<ImageMeta> scanFolders(ArrayList<File> dirs, ArrayList<ImageMeta> images) {
        images.clear();
        scannedSizeKb = 0;
        for (File dir : dirs) scanFolder(images, dir);
        return images;
    }

    //Existing removable storage roots named in SECONDARY_STORAGE
    public static ArrayList<File> listStorageRoots() {
        ArrayList<File> roots = new ArrayList<>();
        String paths = System.getenv("SECONDARY_STORAGE");
        if (paths == null) return roots;
        // Entries are separated by ':'; empty or missing paths are skipped.
        for (String path : paths.split(":")) {
            if (!path.isEmpty() && new File(path).exists()) roots.add(new File(path));
        }
        return roots;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    //True when the sizes differ by at most a tenth of the larger one
    public static boolean sizesSimilar(long kb1, long kb2) {
        // No division: 100 and 110 KB are similar (100 <= 110), while 100 and 112 are not (120 >
        // 112).
        return Math.abs(kb1 - kb2) * 10 <= Math.max(kb1, kb2);
    }

    //ARGB pixels of the image scaled to its compare size; empty when the file does not decode
    public static int[] loadPixels(ImageMeta image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = image.getSampleSize();
        Bitmap decoded = BitmapFactory.decodeFile(image.getFile().getAbsolutePath(), options);
        // The empty array makes pixelsSimilar return false for this image.
        if (decoded == null) return new int[0];
        int w = image.getScaledWidth(), h = image.getScaledHeight();
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    //True when the mean absolute difference of the red, green and blue values is at most 10
    public static boolean pixelsSimilar(int[] a, int[] b) {
        if (a.length == 0 || a.length != b.length) return false;
        long diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(Color.red(a[i]) - Color.red(b[i]))
                    + Math.abs(Color.green(a[i]) - Color.green(b[i]))
                    + Math.abs(Color.blue(a[i]) - Color.blue(b[i]));
        }
        // 30 per pixel is 10 for each colour channel; alpha is ignored. A long sum avoids int
        // overflow, since each pixel adds up to 765.
        return diff <= 30L * a.length;
    }
}
