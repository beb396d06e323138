/*
 * Static helpers that turn files and byte counts into text and show alert dialogs. describeFile
 * builds on formatSize, and both dialogs are built and shown at once on the given context.
 */
package rabbitfoot.duplicateimagefinder.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

//Dialogs and text shown to the user
public class DialogHelper {

    /**
     * Each button press makes exactly one call. Closing the dialog without a button, for example
     * with back, calls neither method.
     */
    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }

    //Size in 1024 steps with one decimal, for example 1572864 gives "1.5 MB"
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // unit is the whole power of 1024 that fits in bytes. For 1500 the log ratio is about
        // 1.05, so unit is 1 and 1500 / 1024 prints as 1.5 KB. Locale.US keeps the decimal point a
        // dot.
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * A file that does not exist gives 0 B and the time of epoch zero, since File returns 0 for
     * both its length and its modified time.
     */
    public static String describeFile(File file) {
        return "Name : " + file.getName()
                + "\nFolder : " + file.getParent()
                + "\nSize : " + formatSize(file.length())
                + "\nModified : " + DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
    }

    /**
     * Here message comes before title, the reverse of showConfirmDialog. Glide fills the view
     * after the dialog shows, and the null OK listener just lets the dialog close.
     */
    public static void showImageDialog(Context context, String message, String title, File image) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        Glide.with(context).load(image).into(imageView);
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(imageView)
                .setPositiveButton("OK", null).show();
    }

    public static void showConfirmDialog(Context context, String title, String message, final ConfirmCallback callback) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                }).show();
    }
}
