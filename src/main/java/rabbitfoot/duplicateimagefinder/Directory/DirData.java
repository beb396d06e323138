/*
 * Models one folder in a tree of folders. Each node keeps its File, its parent, its child nodes, a
 * selected flag, an optional label and the number of .jpg files directly inside it, counted once
 * in the constructor.
 */
package rabbitfoot.duplicateimagefinder.Directory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class DirData {

    long imageCount = 0;
    String label="";

    static  public   FilenameFilter jpgFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // The dot must sit after position 0, so a bare ".jpg" name is rejected. "a.JPG"
            // matches because case is ignored, while "a.jpg.bak" fails because only the last
            // extension is tested.
            return name.lastIndexOf('.') > 0 && name.substring(name.lastIndexOf('.')).equalsIgnoreCase(".jpg");
        }
    };

    public String getLabel() {

        // An empty label stays empty; "SD" becomes "[SD]", which the adapter puts straight before
        // the folder name.
        return label.isEmpty()?label:"[" + label+"]";
    }

    public void setLabel(String label) {
        this.label = label;
    }

    DirData parent;

    public DirData(File dir,DirData parent){
        this.dir=dir;
        name=dir.getName();
        selected=false;
        children=new ArrayList<>();
        this.parent=parent;
        File[] images=dir.listFiles(jpgFilter);
        // listFiles gives null for an unreadable folder, which counts as 0 images. The count is
        // never refreshed after construction.
        imageCount=images==null?0:images.length;
    }

    public void addChild(DirData dir){
        children.add(dir);
    }

    public void setSelected(boolean val){
        this.selected=val;
    }

    public long getImageCount() {
        return imageCount;
    }

    public DirData getParent(){
        return this.parent;
    }

    private ArrayList<DirData> children;

    public ArrayList<DirData> getChildren() {
        return children;
    }

    public File getDir() {
        return dir;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    File dir;
    boolean selected;
    String name;

    @Override
    public String toString() {
        return "DirData{" +
                "dir=" + dir +
                ", selected=" + selected +
                ", name='" + name + '\'' +
                ", child=" + children +
                '}';
    }
}
