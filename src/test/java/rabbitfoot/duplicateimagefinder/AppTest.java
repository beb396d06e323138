/*
 * Drives the app end to end under Robolectric. Each test writes JPEG pictures into a temporary
 * storage folder or rows into the database, sets up the real activities, clicks views or sends
 * touch events, and checks lists, status text, database rows, files and notifications. picture
 * draws block pictures whose seed fixes the colours, so pictures of one seed are expected to group
 * and pictures of different seeds are not. Settings and files under SECONDARY_STORAGE outlive a
 * test, so reset restores both after each one.
 */
package rabbitfoot.duplicateimagefinder;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import rabbitfoot.duplicateimagefinder.Directory.Directory;
import rabbitfoot.duplicateimagefinder.LService.ExecutorManager;
import rabbitfoot.duplicateimagefinder.LService.HostJobScheduler;
import rabbitfoot.duplicateimagefinder.Views.DuplicateFinder;
import rabbitfoot.duplicateimagefinder.database.DatabaseHelper;
import rabbitfoot.duplicateimagefinder.model.ImageGroup;
import rabbitfoot.duplicateimagefinder.model.ImageMeta;
import rabbitfoot.duplicateimagefinder.utils.DialogHelper;
import rabbitfoot.duplicateimagefinder.model.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//One test a job, started from the app's screens as a user would
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * This is the same variable ImageUtils.listStorageRoots reads. The tests need it set, since
     * new File(null) throws.
     */
    File sd = new File(System.getenv("SECONDARY_STORAGE"));

    @Before
    public void pointStorage() {
        // Runs before each test body, so every activity is set up after the storage root already
        // points at the temporary folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    }

    @After
    public void reset() {
        // Settings are static, so a value changed by one test would carry into later ones. Here
        // the two that tests change are put back.
        Settings.setShowOriginal(true);
        Settings.setMinFileSize(3);
        // The file goes before its folder, because File.delete fails on a folder that is not
        // empty. Deleting an absent file just returns false.
        for (File f : new File[]{new File(sd, "card/e.jpg"), new File(sd, "card")}) f.delete();
    }

    //A picture of 4x4 coloured blocks picked by seed, with fine noise that only changes its file size
    static File picture(File file, int seed, int width, int quality) throws Exception {
        // blocks depends only on seed, so every picture of one seed has the same 16 colours at any
        // width or quality. noise also depends on quality, so seed 1 at quality 90 and at 88
        // differ in grain and file size.
        Random blocks = new Random(seed), noise = new Random(seed * 31 + quality);
        // Keeps a 4:3 shape, 160 by 120 at the default width.
        int height = width * 3 / 4;
        int[] colors = new int[16], pixels = new int[width * height];
        for (int i = 0; i < 16; i++) colors[i] = blocks.nextInt();
        for (int i = 0; i < pixels.length; i++) {
            // The block index is the pixel's column band (x * 4 / width) plus 4 times its row band
            // (y * 4 / height), each band 0 to 3. At 160 by 120, i = 200 is x 40, y 1, giving
            // block 1 + 0 = 1. n lies in -20 to 20.
            int c = colors[(i % width) * 4 / width + (i / width) * 4 / height * 4], n = noise.nextInt(41) - 20;
            // clamp keeps each noisy channel in 0 to 255, and Color.rgb makes the pixel opaque.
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

    File picture(String path, int seed, int quality) throws Exception {
        return picture(new File(storage.getRoot(), path), seed, 160, quality);
    }

    /**
     * The click enqueues a scan-all through startScan. Each call sets up a new activity, so a test
     * can scan more than once.
     */
    DuplicateFinder scanAll() throws Exception {
        DuplicateFinder activity = Robolectric.setupActivity(DuplicateFinder.class);
        activity.findViewById(R.id.scan_all_button).performClick();
        HostJobScheduler.runScan((TextView) activity.findViewById(R.id.status_text));
        return activity;
    }

    static String status(DuplicateFinder activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    static RecyclerView groups(DuplicateFinder activity) {
        return activity.findViewById(R.id.group_recycler);
    }

    /**
     * group indexes the laid-out cards of the group list, not adapter positions; thumbnails works
     * the same way.
     */
    static String total(DuplicateFinder activity, int group) {
        return ((TextView) groups(activity).getChildAt(group).findViewById(R.id.total_size)).getText().toString();
    }

    static RecyclerView thumbnails(DuplicateFinder activity, int group) {
        return groups(activity).getChildAt(group).findViewById(R.id.child_recycler);
    }

    //Opens the app on two stored pictures in one group: a.jpg unselected, b.jpg selected
    DuplicateFinder startOnStoredGroup() throws Exception {
        ArrayList<ImageMeta> images = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // Same seed, width and quality, so a.jpg and b.jpg are byte-identical files.
            images.add(new ImageMeta(picture(name, 1, 90)));
            images.get(images.size() - 1).setGroupId(1);
        }
        // The rows are stored before the activity is set up, so onCreate finds them through
        // hasImages and shows them at once.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertImages(images);
        return Robolectric.setupActivity(DuplicateFinder.class);
    }

    /**
     * Places the event at the centre of the item's view. getX and getY are relative to the
     * recycler, which is where dispatchTouchEvent expects them. A DOWN then an UP makes a tap; a
     * DOWN alone, left while the looper idles, makes a long press.
     */
    static void touch(RecyclerView recycler, int item, int action) {
        View child = recycler.getChildAt(item);
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, action, child.getX() + child.getWidth() / 2, child.getY() + child.getHeight() / 2, 0));
    }

    /**
     * The total shows the size of the only selected picture, b.jpg at index 1.
     */
    @Test
    public void startShowsTheStoredScan() throws Exception {
        DuplicateFinder activity = startOnStoredGroup();
        assertEquals(1, groups(activity).getChildCount());
        assertEquals(2, thumbnails(activity, 0).getChildCount());
        assertEquals("Total Size : " + ((TextView) thumbnails(activity, 0).getChildAt(1).findViewById(R.id.g_id)).getText(), total(activity, 0));
    }

    @Test
    public void pickedFoldersAreTheOnlyOnesScanned() throws Exception {
        // cats holds a.jpg directly and b.jpg one level down in kittens. dogs holds a look-alike
        // pair of seed 2, and a card folder on the secondary storage holds one more picture.
        picture("cats/a.jpg", 1, 90);
        picture("cats/kittens/b.jpg", 1, 90);
        picture("dogs/c.jpg", 2, 90);
        picture("dogs/d.jpg", 2, 90);
        picture(new File(sd, "card/e.jpg"), 3, 160, 90);
        DuplicateFinder main = Robolectric.setupActivity(DuplicateFinder.class);
        main.findViewById(R.id.select_folders_button).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Directory directory = Robolectric.buildActivity(Directory.class, pick).setup().get();
        RecyclerView rows = directory.findViewById(R.id.dir_recycle);
        HostJobScheduler.idleUntil(() -> rows.getChildCount() > 0, 200);
        // A count takes only the pictures directly in a folder, so cats shows 1 even though
        // kittens holds b.jpg. The card folder is marked [SD].
        assertEquals("[[SD]card - 1 Images, cats - 1 Images, dogs - 2 Images]", rowTexts(rows));

        row(rows, "cats").findViewById(R.id.dir_text).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[kittens - 1 Images]", rowTexts(rows));
        // kittens is checked and then left with back. The result below shows that only cats,
        // checked after coming back, is sent.
        rows.getChildAt(0).findViewById(R.id.dir_checkbox).performClick();
        directory.findViewById(R.id.back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[[SD]card - 1 Images, cats - 1 Images, dogs - 2 Images]", rowTexts(rows));
        row(rows, "cats").findViewById(R.id.dir_checkbox).performClick();
        directory.findViewById(R.id.ok_buuton).performClick();
        Intent result = shadowOf(directory).getResultIntent();
        assertEquals("[" + new File(storage.getRoot(), "cats") + "]", result.getSerializableExtra("mylist").toString());

        // receiveResult reuses the pick intent's request code, PICK_FOLDERS, so onActivityResult
        // starts a scan of the picked folders only.
        shadowOf(main).receiveResult(pick, Directory.RESULT_OK, result);
        HostJobScheduler.runScan((TextView) main.findViewById(R.id.status_text));
        // One group of a.jpg and b.jpg. dogs holds a look-alike pair too, but it was not picked.
        assertEquals(1, groups(main).getChildCount());
        assertEquals(2, thumbnails(main, 0).getChildCount());
    }

    @Test
    public void backWithNoFoldersKeepsTheEmptyList() throws Exception {
        Directory directory = Robolectric.setupActivity(Directory.class);
        // Waits until the dialog the Directory screen shows at start has closed before pressing
        // back.
        HostJobScheduler.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 200);
        directory.findViewById(R.id.back_button).performClick();
        assertEquals(0, ((RecyclerView) directory.findViewById(R.id.dir_recycle)).getChildCount());
    }

    //Row texts sorted, as folders are listed in the file system's order
    static String rowTexts(RecyclerView rows) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.dir_text)).getText().toString());
        Collections.sort(texts);
        return texts.toString();
    }

    /**
     * Returns the first row whose text starts with name. A name with no row ends in an exception
     * once getChildAt returns null.
     */
    static View row(RecyclerView rows, String name) {
        for (int i = 0; ; i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.dir_text)).getText().toString().startsWith(name)) return rows.getChildAt(i);
        }
    }

    @Test
    public void scanGroupsStoresShowsAndNotifies() throws Exception {
        // a1 and a2 share seed 1 at qualities 90 and 88, b1 and b2 share seed 2 at different
        // folder depths, and c has no partner.
        picture("a1.jpg", 1, 90);
        picture("sub/a2.jpg", 1, 88);
        picture("b1.jpg", 2, 90);
        picture("sub/deep/b2.jpg", 2, 90);
        picture("c.jpg", 3, 90);
        // Two 4096-byte files of zeros are 4 KB each, over the minimum of 3 that reset restores,
        // yet neither decodes as an image. The asserts below show they join no group.
        for (String bad : new String[]{"bad1.jpg", "bad2.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(storage.getRoot(), bad))) {
                out.write(new byte[4096]);
            }
        }
        DuplicateFinder activity = scanAll();
        assertEquals("Scan completed", status(activity));
        assertEquals(2, groups(activity).getChildCount());
        for (int g = 0; g < 2; g++) {
            RecyclerView thumbnails = thumbnails(activity, g);
            assertEquals(2, thumbnails.getChildCount());
            // Each card's total equals the size text under its second thumbnail.
            assertEquals("Total Size : " + ((TextView) thumbnails.getChildAt(1).findViewById(R.id.g_id)).getText(), total(activity, g));
        }
        assertEquals(2, new DatabaseHelper(activity).loadGroups().size());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls every 10 ms, up to 100 times, until a notification has been posted. Tapping that
        // notification leads back to the main screen.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) Thread.sleep(10);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(DuplicateFinder.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mergeJoinsPairsOfOnePictureUnlessShowOriginalIsOff() throws Exception {
        // All four share seed 1, so their blocks match; the pairs differ only in quality, 95
        // against 60.
        picture("a1.jpg", 1, 95);
        picture("a2.jpg", 1, 95);
        picture("b1.jpg", 1, 60);
        picture("b2.jpg", 1, 60);
        // With showOriginal on, both pairs end up in one group. With it off, each pair stays a
        // group of its own.
        assertEquals(1, groups(scanAll()).getChildCount());
        Settings.setShowOriginal(false);
        assertEquals(2, groups(scanAll()).getChildCount());
    }

    @Test
    public void picturesUnderTheMinimumSizeAreLeftOut() throws Exception {
        picture("a1.jpg", 1, 90);
        picture("a2.jpg", 1, 90);
        // Pictures of 160 by 120 are far smaller than 1000 KB, so nothing passes the size filter.
        Settings.setMinFileSize(1000);
        assertEquals("No images found", status(scanAll()));
    }

    @Test
    public void manyPicturesAreSplitIntoRanges() throws Exception {
        // Seeds 0 to 33 each get their own colours and a width from 100 to 364 in steps of 8.
        for (int seed = 0; seed < 34; seed++) {
            picture(new File(storage.getRoot(), seed + ".jpg"), seed, 100 + seed * 8, 90);
        }
        // Exact copies of the first and last picture: the same seed, width and quality give the
        // same bytes.
        picture(new File(storage.getRoot(), "0copy.jpg"), 0, 100, 90);
        picture(new File(storage.getRoot(), "33copy.jpg"), 33, 364, 90);
        //All pool threads but one are held, so the ranges run one after another
        CountDownLatch hold = new CountDownLatch(1);
        // With CPU_COUNT 4, for example, seven tasks wait on the latch.
        for (int i = 1; i < ExecutorManager.CPU_COUNT * 2; i++) ExecutorManager.getInstance().getPrimaryExecutor().execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        DuplicateFinder activity = scanAll();
        hold.countDown();
        ArrayList<String> found = new ArrayList<>();
        for (ImageGroup group : new DatabaseHelper(activity).loadGroups()) {
            ArrayList<String> names = new ArrayList<>();
            for (ImageMeta image : group.getImages()) names.add(image.getFile().getName());
            Collections.sort(names);
            found.add(names.toString());
        }
        Collections.sort(found);
        // Only the two copy pairs form groups; every other seed stands alone.
        assertEquals("[[0.jpg, 0copy.jpg], [33.jpg, 33copy.jpg]]", found.toString());
    }

    @Test
    public void tapTogglesSelectionColourAndTotal() throws Exception {
        DuplicateFinder activity = startOnStoredGroup();
        RecyclerView thumbnails = thumbnails(activity, 0);
        // a.jpg's size text, kept to compare with the total once a.jpg is selected.
        String size = ((TextView) thumbnails.getChildAt(0).findViewById(R.id.g_id)).getText().toString();
        // Tapping the selected b.jpg deselects it. With nothing selected the total drops to 0 B,
        // and b.jpg's background takes the same colour as the unselected a.jpg.
        touch(thumbnails, 1, MotionEvent.ACTION_DOWN);
        touch(thumbnails, 1, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        assertEquals("Total Size : 0 B", total(activity, 0));
        assertEquals(((ColorDrawable) thumbnails(activity, 0).getChildAt(0).getBackground()).getColor(),
                ((ColorDrawable) thumbnails(activity, 0).getChildAt(1).getBackground()).getColor());
        thumbnails = thumbnails(activity, 0);
        // Tapping a.jpg selects it, so the total becomes its size and its background the selected
        // colour.
        touch(thumbnails, 0, MotionEvent.ACTION_DOWN);
        touch(thumbnails, 0, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        assertEquals("Total Size : " + size, total(activity, 0));
        assertEquals(activity.getResources().getColor(R.color.selected), ((ColorDrawable) thumbnails(activity, 0).getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void longPressShowsFileDetails() throws Exception {
        DuplicateFinder activity = startOnStoredGroup();
        // Only a DOWN is sent, and idling the looper for a second lets the detector's long-press
        // timeout pass.
        touch(thumbnails(activity, 0), 1, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File Details", shadowOf(dialog).getTitle().toString());
        // The message is the describeFile text for b.jpg, the pressed picture.
        assertEquals(DialogHelper.describeFile(new File(storage.getRoot(), "b.jpg")), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void deleteAsksThenRemovesSelectedFilesRowsAndCards() throws Exception {
        DuplicateFinder activity = startOnStoredGroup();
        activity.findViewById(R.id.delete_button).performClick();
        // No leaves the file and both thumbnails in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(storage.getRoot(), "b.jpg").exists());
        assertEquals(2, thumbnails(activity, 0).getChildCount());

        activity.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Sure?", shadowOf(dialog).getTitle().toString());
        // Yes deletes only the selected b.jpg. a.jpg stays, the card keeps one thumbnail and the
        // stored group keeps one image.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(storage.getRoot(), "b.jpg").exists());
        assertTrue(new File(storage.getRoot(), "a.jpg").exists());
        assertEquals(1, thumbnails(activity, 0).getChildCount());
        assertEquals(1, new DatabaseHelper(activity).loadGroups().get(0).getImages().size());
    }
}
