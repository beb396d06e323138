/*
 * Keeps scan results in one SQLite table with a row per image per group, keyed by absolute path
 * plus group id. insertImages writes them, loadGroups reads every row back in group-id order and
 * rebuilds ImageGroup objects, deleteImage drops one row, clearTable empties the table and
 * hasImages tests for any row. Every method opens the writable database itself; clearTable,
 * insertImages and deleteImage close it when done.
 */
package rabbitfoot.duplicateimagefinder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import rabbitfoot.duplicateimagefinder.model.ImageGroup;
import rabbitfoot.duplicateimagefinder.model.ImageMeta;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static int version = 1;
    private static String databaseName = "rabbitfoot.duplicateimagefinder";
    /**
     * Single table created in onCreate; all queries here address it.
     */
    private static String tableName = "temp_img_tbl";


    //All the table columns
    private static String fileNameColumn = "file_name_str";
    private static String sizeColumn = "size_long";
    private static String widthColumn = "width_int";
    private static String heightColumn = "height_int";
    private static String sampleSizeColumn = "inSampleSize_int";
    private static String scaledWidthColumn = "n_width_int";
    private static String scaledHeightColumn = "n_height_int";
    private static String groupIdColumn = "group_id_int";
    /**
     * Booleans are stored as 1 or 0 and read back as nonzero.
     */
    private static String selectedColumn = "selected_0_1";
    private static String displaySizeColumn = "displaySize_str";
    /**
     * Byte count kept as a REAL, matching the double on ImageMeta.
     */
    private static String actualSizeColumn = "actualSize_dbl";


    public DatabaseHelper(Context context) {
        super(context, databaseName, null, version);
    }


    //Empty out the table
    public void clearTable() {

        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every row but keeps the table.
        db.execSQL("delete from " + tableName);
        db.close();

    }

    //Save images to database
    public void insertImages(ArrayList<ImageMeta> images) {

        SQLiteDatabase db = this.getWritableDatabase();

        // A row repeating an existing path and group id breaks the primary key, so insert returns
        // -1 and that image is skipped without an exception.
        for (ImageMeta i : images) {


            ContentValues values = new ContentValues();

            // The absolute path is what deleteImage later matches on.
            values.put(fileNameColumn, i.getFile().getAbsolutePath());

            values.put(sizeColumn, i.getSizeKb());
            values.put(widthColumn, i.getWidth());
            values.put(heightColumn, i.getHeight());
            values.put(sampleSizeColumn, i.getSampleSize());
            values.put(scaledHeightColumn, i.getScaledHeight());
            values.put(scaledWidthColumn, i.getScaledWidth());
            values.put(groupIdColumn, i.getGroupId());
            values.put(selectedColumn, i.isSelected()?1:0);
            values.put(displaySizeColumn, i.getDisplaySize());
            values.put(actualSizeColumn, i.getActualSize());

            db.insert(tableName, null, values);
        }

        db.close();

    }


    //Delete image from current group
    public void deleteImage(ImageMeta image){

        SQLiteDatabase db = this.getWritableDatabase();

        // Only the row in this image's group goes; the same path saved under another group id
        // stays.
        db.delete(tableName, groupIdColumn + " = ? AND " + fileNameColumn + " = ?", new String[]{String.valueOf(image.getGroupId()), image.getFile().getAbsolutePath()});
        db.close();

    }


    //Check if database has records
    public boolean hasImages() {

        // The result only depends on whether there is at least one row.
        SQLiteDatabase db = this.getWritableDatabase();

        // Only the row count matters here, so the ordering has no effect on the result.
        Cursor c = db.rawQuery("select * from " + tableName + " ORDER BY " + groupIdColumn, null);

        if (c != null) {
            c.moveToFirst();

            // An empty table gives a count of 0 and the method returns false.
            if (c.getCount() != 0) {

                c.close();
                return true;
            }
            c.close();
        }

        return false;
    }


    //Read all saved images from database and reconstruct them into groups
    public ArrayList<ImageGroup> loadGroups() {

        SQLiteDatabase db = this.getWritableDatabase();

        ArrayList<ImageMeta> images = new ArrayList<>();

        // The grouping loop below depends on this ordering: it starts a new group whenever the id
        // changes, so unsorted rows would split one id across several groups.
        Cursor c = db.rawQuery("select * from " + tableName + " ORDER BY " + groupIdColumn, null);


        if (c != null) {
            c.moveToFirst();

            // With no rows, images stays empty and an empty group list is returned.
            if (c.getCount() != 0) {


                do {


                    // Arguments follow the order of the eleven-argument ImageMeta constructor.
                    ImageMeta i = new ImageMeta(

                           new File(c.getString(c.getColumnIndex(fileNameColumn))),
                            c.getLong(c.getColumnIndex(sizeColumn)),
                            c.getInt(c.getColumnIndex(widthColumn)),
                            c.getInt(c.getColumnIndex(heightColumn)),
                            c.getInt(c.getColumnIndex(sampleSizeColumn)),
                            c.getInt(c.getColumnIndex(scaledWidthColumn)),
                            c.getInt(c.getColumnIndex(scaledHeightColumn)),
                            c.getInt(c.getColumnIndex(groupIdColumn)),
                            c.getInt(c.getColumnIndex(selectedColumn))!=0,
                            c.getString(c.getColumnIndex(displaySizeColumn)),
                            c.getDouble(c.getColumnIndex(actualSizeColumn))
                    );



                    images.add(i);

                } while (c.moveToNext());
            }


        }

        c.close();

        ArrayList<ImageGroup> groups = new ArrayList<>();

        // -1 is the ImageMeta default group id; g is still null at the first row, so images saved
        // with that id start a new group there too.
        int j = -1;
        ImageGroup g = null;

        for (int i = 0; i < images.size(); i++) {


            // Same id as the previous row means the image joins the open group.
            if (g != null && j == images.get(i).getGroupId()) {

                // Every image after the first in a group is marked selected whatever its stored
                // flag; setting it before addImage makes its size count in the total. Example:
                // rows A, B, C with group id 4 give a group whose total is B plus C, plus A only
                // if A was saved as selected.
                images.get(i).setSelected(true);

                g.addImage(images.get(i));

            } else {


                // A new id closes the previous group.
                if(g!=null)
                    groups.add(g);

                g = new ImageGroup(images.get(i).getGroupId());
                g.addImage(images.get(i));

                // Remembers the id so following rows can be matched against it.
                j = images.get(i).getGroupId();
            }


        }

        // The last open group is added here because no later id change will close it.
        if(g!=null)
            groups.add(g);


        return groups;
    }


    //Create database table
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The composite primary key lets one file appear in several groups, but only once per
        // group.
        String CREATE_TABLE = "CREATE TABLE " + tableName + "("
                + fileNameColumn + " TEXT , "
                + sizeColumn + " INTEGER , "
                + widthColumn + " INTEGER , "
                + heightColumn + " INTEGER , "
                + sampleSizeColumn + " INTEGER , "
                + scaledWidthColumn + " INTEGER , "
                + scaledHeightColumn + " INTEGER , "
                + groupIdColumn + " INTEGER , "
                + selectedColumn + " INTEGER , "
                + displaySizeColumn + " TEXT , "
                + actualSizeColumn + " REAL , "

                + " PRIMARY KEY ("+fileNameColumn+","+groupIdColumn+") "+
                ")";

        db.execSQL(CREATE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {


    }


}
