/*
 * Checks the rules the scan jobs rest on, each in isolation under Robolectric: the size and pixel
 * similarity tests from ImageUtils, how DatabaseHelper rebuilds groups from stored rows, which
 * names the jpg filter lets through, and which drawables Glide's transcoder turns into bytes. Each
 * test builds its own input, so none depends on another's state.
 */
package rabbitfoot.duplicateimagefinder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.BitmapBytesTranscoder;
import com.bumptech.glide.load.resource.transcode.DrawableBytesTranscoder;
import com.bumptech.glide.load.resource.transcode.GifDrawableBytesTranscoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import rabbitfoot.duplicateimagefinder.Directory.DirData;
import rabbitfoot.duplicateimagefinder.database.DatabaseHelper;
import rabbitfoot.duplicateimagefinder.model.ImageGroup;
import rabbitfoot.duplicateimagefinder.model.ImageMeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rabbitfoot.duplicateimagefinder.utils.ImageUtils.pixelsSimilar;
import static rabbitfoot.duplicateimagefinder.utils.ImageUtils.sizesSimilar;

//The rules that the jobs rest on
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void sizesAreSimilarUpToATenthOfTheLarger() {
        // 110 against 100 differs by 10, within a tenth of the larger 110 (11), so the sizes count
        // as similar.
        assertTrue(sizesSimilar(110, 100));
        // 112 against 100 differs by 12, beyond a tenth of 112 (11.2), so they do not.
        assertFalse(sizesSimilar(100, 112));
    }

    @Test
    public void pixelsAreSimilarUpToAMeanDifferenceOfTen() {
        int[] grey = {0xff808080, 0xff808080};
        // Each channel of 0x80 (128) moves by 10, to 138 and 118, so the mean difference is
        // exactly 10 and still passes.
        assertTrue(pixelsSimilar(grey, new int[]{0xff8a8a8a, 0xff767676}));
        // Moving each channel by 11 pushes the mean to 11, over the limit.
        assertFalse(pixelsSimilar(grey, new int[]{0xff8b8b8b, 0xff757575}));
        // Arrays of different length never match, and two empty arrays don't either.
        assertFalse(pixelsSimilar(grey, new int[]{0xff808080}));
        assertFalse(pixelsSimilar(new int[0], new int[0]));
    }

    @Test
    public void storedRowsAreGroupedByGroupId() {
        ArrayList<ImageMeta> images = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // i % 2 * 2 - 1 gives -1 for i = 0, 2, 4 and 1 for i = 1, 3, so the five rows fall
            // into one group of three and one of two.
            images.add(new ImageMeta(new File("/p/" + i + ".jpg"), 10, 4, 3, 4, 8, 6, i % 2 * 2 - 1, false, "10 KB", 10240));
        }
        DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        database.insertImages(images);
        ArrayList<ImageGroup> groups = database.loadGroups();
        assertEquals(2, groups.size());
        // The first group loaded is the three-image one; within it the first image comes back
        // unselected and the third selected.
        assertEquals(3, groups.get(0).getImages().size());
        assertFalse(groups.get(0).getImages().get(0).isSelected());
        assertTrue(groups.get(0).getImages().get(2).isSelected());
        assertEquals(4, groups.get(0).getImages().get(2).getSampleSize());
        assertEquals("Total Size : 20.0 KB", groups.get(0).getTotalSizeText());
    }

    @Test
    public void onlyJpgNamesPassTheFilter() {
        // The filter is called with a null directory, so only the name decides: case is ignored, a
        // bare extension with no name is refused, and the name must end in .jpg.
        assertTrue(DirData.jpgFilter.accept(null, "A.JPG"));
        assertFalse(DirData.jpgFilter.accept(null, ".jpg"));
        assertFalse(DirData.jpgFilter.accept(null, "a.jpg.png"));
    }

    @Test
    public void transcoderEncodesBitmapDrawablesOnly() {
        DrawableBytesTranscoder transcoder = new DrawableBytesTranscoder(new BitmapPoolAdapter(), new BitmapBytesTranscoder(), new GifDrawableBytesTranscoder());
        Drawable bitmap = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // A 4 by 4 bitmap drawable encodes to a non-empty byte array.
        assertTrue(transcoder.transcode(new SimpleResource<>(bitmap), new Options()).get().length > 0);
        // A ColorDrawable is neither a bitmap nor a GIF, so the transcoder yields null rather than
        // bytes.
        assertNull(transcoder.transcode(new SimpleResource<Drawable>(new ColorDrawable()), new Options()));
    }
}
