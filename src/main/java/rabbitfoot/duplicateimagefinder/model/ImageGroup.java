/*
 * Collects ImageMeta entries under one group id and keeps a running byte total of the selected
 * ones; addImage counts an image that is already selected, adjustTotalSize moves the total on each
 * toggle, and getTotalSizeText formats it.
 */
package rabbitfoot.duplicateimagefinder.model;

import java.util.ArrayList;

import rabbitfoot.duplicateimagefinder.utils.DialogHelper;

public class ImageGroup {

    int groupId;


    /**
     * Holds only what callers report; it stays correct only if each selection change is followed
     * by adjustTotalSize.
     */
    double totalSize = 0;


    ArrayList<ImageMeta> images;

    public ImageGroup(int id) {
        this.groupId = id;
        images = new ArrayList<>();

    }


    public ArrayList<ImageMeta> getImages() {
        return images;
    }


    public void adjustTotalSize(double actualSize, boolean selected){

        if(selected){

            totalSize += actualSize;

        }else{

            totalSize -= actualSize;
        }

    }

    public void addImage(ImageMeta i) {

        this.images.add(i);

        if(i.isSelected()){

            this.totalSize += i.getActualSize();

        }


    }



    public String getTotalSizeText(){



        // The cast to long drops any fractional part before formatting.
        return "Total Size : " + DialogHelper.formatSize((long) totalSize);
    }
}
