/*
 * Drives the app end to end against a folder of real pictures named by the pictures system
 * property. It points external storage at that folder, opens DuplicateFinder, presses Scan All and
 * lets HostJobScheduler run the queued scan before reading the screen. The group cards and their
 * thumbnails are then printed from the RecyclerViews, and the decor view is drawn into
 * target/screen.png.
 */
package rabbitfoot.duplicateimagefinder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import rabbitfoot.duplicateimagefinder.LService.HostJobScheduler;
import rabbitfoot.duplicateimagefinder.Views.DuplicateFinder;
import rabbitfoot.duplicateimagefinder.adapter.GroupAdapter;

/**
 * Starts the app on the pictures in -Dpictures=FOLDER as a user would: Scan All, then prints what
 * the main screen shows and draws it to target/screen.png. Run with
 * mvn -B test -Dtest=StartApp -Dpictures=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without the pictures property, getProperty returns null and Paths.get throws a
        // NullPointerException.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("pictures")).toAbsolutePath());
        DuplicateFinder activity = Robolectric.setupActivity(DuplicateFinder.class);
        // The click only enqueues the scan work; nothing runs until runScan hands it to Rabbit.
        activity.findViewById(R.id.scan_all_button).performClick();
        TextView status = activity.findViewById(R.id.status_text);
        HostJobScheduler.runScan(status);
        HostJobScheduler.idleUntil(() -> false, 100); // lets Glide load the thumbnails
        System.out.println("Status: " + status.getText());

        RecyclerView groups = activity.findViewById(R.id.group_recycler);
        // Only cards the RecyclerView has laid out are its children, so groups off screen are not
        // printed.
        for (int g = 0; g < groups.getChildCount(); g++) {
            View card = groups.getChildAt(g);
            System.out.println("Group " + (g + 1) + ": " + ((TextView) card.findViewById(R.id.total_size)).getText());
            RecyclerView thumbnails = card.findViewById(R.id.child_recycler);
            for (int t = 0; t < thumbnails.getChildCount(); t++) {
                // A child's index and its adapter position can differ, so the file name is looked
                // up by getChildAdapterPosition, first in the group list and then in that group's
                // images.
                String name = ((GroupAdapter) groups.getAdapter()).getGroups().get(groups.getChildAdapterPosition(card))
                        .getImages().get(thumbnails.getChildAdapterPosition(thumbnails.getChildAt(t))).getFile().getName();
                System.out.println("  " + ((TextView) thumbnails.getChildAt(t).findViewById(R.id.g_id)).getText() + "  " + name);
            }
        }

        // The decor view holds the whole window, so the image shows what a user would see once the
        // thumbnails have loaded.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder; the try closes the stream even if
        // compression fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
