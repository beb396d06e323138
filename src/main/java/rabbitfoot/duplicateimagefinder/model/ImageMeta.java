/*
 * Holds one image file with its byte size, size in kilobytes, pixel dimensions, sample size,
 * scaled dimensions, group id and selection flag. One constructor restores saved values; the other
 * reads the file, decodes only its bounds and computes a power-of-two sample size for a 7-pixel
 * target. compareTo orders images by whole kilobytes.
 */
package rabbitfoot.duplicateimagefinder.model;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.Serializable;

import rabbitfoot.duplicateimagefinder.utils.DialogHelper;

//Stores Image file and metadata
public class ImageMeta implements Serializable, Comparable {

    File file;
    /**
     * A group id of -1 means none assigned; sampleSize starts at 1, which is no downsampling.
     */
    int groupId = -1, width, height, sampleSize = 1, scaledWidth, scaledHeight;
    /**
     * Whole kilobytes, truncated.
     */
    long sizeKb;
    boolean selected;
    String displaySize;

    double actualSize = 0;

    public ImageMeta(File file, long sizeKb, int width, int height, int inSampleSize, int scaledWidth, int scaledHeight, int groupId, boolean selected, String displaySize, double actualSize) {

        this.file =  file;

        this.sizeKb = sizeKb;
        this.width = width;
        this.height = height;
        this.sampleSize = inSampleSize;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        this.groupId = groupId;
        this.selected = selected;
        this.displaySize = displaySize;
        this.actualSize =  actualSize;

    }

    //Read file to get image dimension and calculate the insampleSize
    public ImageMeta(File file) {

       this.file = file;

        this.actualSize = file.length();

        // Integer division truncates: 5000 bytes gives 4.
        this.sizeKb = file.length()/1024;

        int dimensions[] = readDimensions();


        this.width = dimensions[0];
        this.height = dimensions[1];

        //Target dimension used to compute the sample size

        int img_column_width = 7;

        // Height goes in the first parameter and width in the second; with both targets 7 the
        // order of the last two does not matter.
        this.sampleSize = computeSampleSize(this.height, this.width, img_column_width, img_column_width);

        // For a 4000×3000 image the sample size is 256, so scaledWidth is (4000/256)*2 = 15*2 = 30
        // and scaledHeight is 11*2 = 22.
        scaledWidth = (this.width / sampleSize) * 2;
        scaledHeight = (this.height / sampleSize) * 2;

        selected = false;

        displaySize = DialogHelper.formatSize(file.length());


    }

    /**
     * Doubles inSampleSize while both halved dimensions divided by it stay at least the target.
     * For height 3000 and width 4000 with target 7: halves are 1500 and 2000, and the loop stops
     * when 1500/256 = 5 falls below 7, returning 256.
     */
    private int computeSampleSize(int height, int width, int c_width, int c_height) {
        int inSampleSize = 1;

        // An image no larger than the target on either side keeps a sample size of 1.
        if (height > c_height || width > c_width) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= c_height
                    && (halfWidth / inSampleSize) >= c_width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Compares whole kilobytes only, so files of 5000 and 5100 bytes, both 4 KB, compare equal.
     */
    public int compareBySize(ImageMeta i) {

        if (this.sizeKb == i.sizeKb) {

            return 0;
        } else if (this.sizeKb < i.sizeKb) {

            return -1;
        }

        return 1;
    }

    public void setGroupId(int id) {

        groupId = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {

        return this.selected;
    }

    public void toggleSelected() {

        this.selected = !this.selected;

    }

    public String getDisplaySize() {
        return displaySize;
    }


    /**
     * Any argument that is not an ImageMeta throws ClassCastException here.
     */
    public int compareTo(Object other) {

        return this.compareBySize((ImageMeta) other);
    }


    public int getGroupId() {

        return groupId;
    }



    public int[] readDimensions() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only the header is read, so outWidth and outHeight get filled without decoding pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);


        return new int[]{options.outWidth, options.outHeight};
    }


    public File getFile() {
        return file;
    }

    public long getSizeKb() {
        return sizeKb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public String toString() {

        // The string ends with a newline.
        return "MetaImage{" +
                "file=" + file +
                ", size=" + sizeKb +
                ", width=" + width +
                ", height=" + height +
                ", inSampleSize=" + sampleSize +
                ", n_width=" + scaledWidth +
                ", n_hright=" + scaledHeight +

                '}' + "\n";
    }



    public double getActualSize() {
        return this.actualSize;
    }

}
