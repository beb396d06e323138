/*
 * Background job that finds similar images and publishes them in groups. onHandleWork scans the
 * chosen folders, or every storage root, sorts the images by size and calls startWorkers.
 * startWorkers splits the list into ranges run by RangeWorkers on the shared primary pool, then
 * waits until pendingTasks reaches -1. Workers compare pairs in findDuplicates and give matches a
 * shared group id. The worker that finishes last optionally runs mergeGroups, then publishResults
 * saves the grouped images, broadcasts them locally and drops pendingTasks to -1, after which a
 * finished status and a notification follow.
 */
package rabbitfoot.duplicateimagefinder.LService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import rabbitfoot.duplicateimagefinder.R;
import rabbitfoot.duplicateimagefinder.Views.DuplicateFinder;
import rabbitfoot.duplicateimagefinder.database.DatabaseHelper;
import rabbitfoot.duplicateimagefinder.model.ImageGroup;
import rabbitfoot.duplicateimagefinder.model.ImageMeta;
import rabbitfoot.duplicateimagefinder.model.Settings;
import rabbitfoot.duplicateimagefinder.utils.ImageUtils;

public class Rabbit extends JobIntentService {


    ArrayList<ImageMeta> images ;
    ArrayList<ImageMeta> candidates;
    /**
     * Keyed by index into images during findDuplicates and by index into candidates during
     * mergeGroups.
     */
    ConcurrentHashMap<Integer,int[]> pixelCache;

    ArrayList<File> selectedDirs;
    /**
     * Set to the number of ranges before they run and reaches 0 when the last range ends.
     * publishResults then takes it to -1, the value startWorkers waits for.
     */
    AtomicInteger pendingTasks = new AtomicInteger(0);
    int totalCount = 0;
    int groupCounter = 0;
    /**
     * Counts finished outer indexes for the progress text.
     */
    int progress = 0;

    /**
     * Status codes used in this class: -99 when finished, -98 when no images were found, and -1000
     * on the result broadcast.
     */
    private void broadcastStatus(int status){
        Intent i = new Intent("rabbitfoot.duplicateimagefinder.Data.BROADCAST");
        i.putExtra("rabbitfoot.duplicateimagefinder.Data.STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Each i in this range is compared with every later j in the whole list, so across all ranges
     * each pair is tested once.
     */
    private void findDuplicates(int startix,int endix){
        for( int i=startix;i<endix;i++){
            for( int j=i+1;j<images.size();j++){
                int w=images.get(i).getScaledWidth();
                int h=images.get(i).getScaledHeight();
                int[] pixels1,pixels2;
                if(ImageUtils.sizesSimilar(images.get(i).getSizeKb(),images.get(j).getSizeKb())){
                    if(w==images.get(j).getScaledWidth() && h==images.get(j).getScaledHeight()){
                        // Pixels are loaded at most once per index while cached, and the loaded
                        // arrays of both i and j are cached. Other workers share the map, which is
                        // why it is concurrent.
                        pixels1 = pixelCache.get(i);
                        if (pixels1 != null) {
                            pixels2 = pixelCache.get(j);
                            if (pixels2 == null) {
                                pixels2 = ImageUtils.loadPixels(images.get(j));
                                pixelCache.put(j, pixels2);
                            }

                        } else {
                            pixels1 = ImageUtils.loadPixels(images.get(i));
                            pixelCache.put(i, pixels1);

                            pixels2 = pixelCache.get(j);
                            if (pixels2 == null) {
                                pixels2 = ImageUtils.loadPixels(images.get(j));
                                pixelCache.put(j, pixels2);
                            }
                        }

                        if(ImageUtils.pixelsSimilar(pixels1,pixels2)){
                            // The first match of an ungrouped image opens a new group, and only
                            // that first member goes into candidates. A j that was already grouped
                            // gets the new id, which can split an earlier group; mergeGroups can
                            // put such groups back together. Workers share the ids, the counter
                            // and candidates, so one at a time.
                            synchronized (this) {
                                if(images.get(i).getGroupId()==-1){
                                    this.groupCounter++;
                                    images.get(i).setGroupId(this.groupCounter);
                                    images.get(j).setGroupId(this.groupCounter);
                                    candidates.add(images.get(i));
                                }else{
                                    images.get(j).setGroupId(images.get(i).getGroupId());
                                }
                            }

                        }
                    }
                }else{
                    // images was sorted by size ascending in onHandleWork, and this break relies
                    // on that order: the first j whose size is not similar ends the scan for i.
                    break;
                }
            }
            // Frees i's pixels once its row is done. A worker that still reaches i as a j loads
            // them again.
            pixelCache.remove(i);
            this.progress++;
            // For example, "5/40 | ts : 3" means 5 of 40 rows are done with 3 ranges still open.
            broadcastMessage(this.progress+"/"+totalCount+" | ts : "+pendingTasks);
        }
    }

    private void broadcastMessage(String message){
        Intent i = new Intent("rabbitfoot.duplicateimagefinder.Data.BROADCAST");
        i.putExtra("status.alex",message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * The table is cleared first, so it holds only this run's result.
     */
    private void saveToDatabase(ArrayList<ImageMeta> resultset){
        DatabaseHelper db=new DatabaseHelper(this.getApplicationContext());
        db.clearTable();
        db.insertImages(resultset);
        db.close();
    }

    /**
     * Relabels every image carrying group id from, across the whole images list.
     */
    private void remapGroup(int from,int to){
        for(int i=0;i<images.size();i++){
            if(images.get(i).getGroupId()==from){
                images.get(i).setGroupId(to);
            }
        }
    }

    /**
     * With more than 16 KB scanned and at least 32 images, the list is cut into ranges of roughly
     * one eighth of the total size each. Example: 800 KB gives a target of 100. If the running
     * total first passes 100 at index 7, 7 becomes a boundary and the total restarts at 0.
     */
    private void startWorkers(){
        int factor=8;
        RangeWorker[] workers;
        totalCount = images.size();
        if(ImageUtils.scannedSizeKb>16 && totalCount>31 ){
            //we have enough data ;

            ArrayList<Integer> split=new ArrayList<>();
            //target total size per split
            double avg=ImageUtils.scannedSizeKb/(factor*1.0);

            split.add(0);

            double totsz=0;
            for(int i=0;i<images.size();i++){
                totsz=totsz+images.get(i).getSizeKb();
                if(totsz>avg){
                    split.add(i);
                    totsz=0;
                }
            }
            // A leftover total closes the last range at the end of the list.
            if(totsz>0){
                split.add(images.size());
            }

            workers=new RangeWorker[split.size()];
            // Every range is counted in before any worker starts.
            pendingTasks.set(split.size()-1);
            for(int i=0;i<split.size();i++){
                if(i+1<split.size()) {
                    workers[i] = new RangeWorker("Alex" + i, split.get(i), split.get(i + 1));
                    executeTask(workers[i]);
                }
            }

        }else {
            // Small input: one range covers the whole list.
            workers = new RangeWorker[1];
            pendingTasks.set(1);
            workers[0] = new RangeWorker("Alex", 0, images.size());
            executeTask(workers[0]);
        }


        // block until publishResults has run
        while(pendingTasks.intValue()!=-1){

        }


    }

    class RangeWorker extends  Thread {
        int start,end;
        String label;

        public RangeWorker(String threadname, int startix, int endix) {
            label=threadname;
            start=startix;
            end=endix;

        }

        @Override
        public void run() {
            // startWorkers counted this worker in before it was queued.
            findDuplicates(start,end);
            // The worker whose own decrement brings the count to 0 runs the merge and the publish
            // steps on its own thread.
            if(Rabbit.this.pendingTasks.addAndGet(-1)==0){
                // Both branches publish, report -99 and notify; showing originals adds the merge
                // pass first.
                if(Settings.getShowOriginal()){
                    mergeGroups();
                    publishResults();
                    broadcastStatus(-99);
                    showNotification();

                }else{
                    publishResults();
                    broadcastStatus(-99); //finished;
                    showNotification();

                }

            }

        }
    }

    /**
     * Runs only on the worker whose decrement reached 0, after every findDuplicates call has
     * returned. It compares the first image of each group by scaled size and pixels, with no
     * file-size test, and joins matching groups.
     */
    private void mergeGroups(){
        // Cache keys here are candidate indexes, so entries keyed by image index must go.
        pixelCache.clear();
        progress=0;
        // totalCount is reused for the progress text, which restarts at, for example, "1/12".
        this.totalCount=candidates.size();
        for( int i=0;i<this.totalCount;i++){
            for( int j=i+1;j<candidates.size();j++){
                int w=candidates.get(i).getScaledWidth();
                int h=candidates.get(i).getScaledHeight();
                int[] pixels1,pixels2;
                if(w==candidates.get(j).getScaledWidth() && h==candidates.get(j).getScaledHeight()) {
                    pixels1 = pixelCache.get(i);
                    if (pixels1 != null) {
                        pixels2 = pixelCache.get(j);
                        if (pixels2 == null) {
                            pixels2 = ImageUtils.loadPixels(candidates.get(j));
                            pixelCache.put(j, pixels2);
                        }

                    } else {
                        pixels1 = ImageUtils.loadPixels(candidates.get(i));
                        pixelCache.put(i, pixels1);

                        pixels2 = pixelCache.get(j);
                        if (pixels2 == null) {
                            pixels2 = ImageUtils.loadPixels(candidates.get(j));
                            pixelCache.put(j, pixels2);
                        }
                    }

                    if (ImageUtils.pixelsSimilar(pixels1, pixels2)) {

                            // Moves every image of j's group into i's group, not just the
                            // candidate itself.
                            remapGroup(candidates.get(j).getGroupId(),candidates.get(i).getGroupId());
                            candidates.get(j).setGroupId(candidates.get(i).getGroupId());


                    }
                }
            }
            pixelCache.remove(i);
            this.progress++;
            broadcastMessage(this.progress+"/"+totalCount+" | ts : "+pendingTasks);
        }
    }

    /**
     * Keeps only images that have a group, sorts them by group id, saves them, then walks runs of
     * equal ids into ImageGroup objects. Collections.sort is stable, so each group keeps the
     * size-ascending order from the scan.
     */
    private void publishResults(){

        ArrayList<ImageMeta> resultset=new ArrayList<>();
        ArrayList<ImageGroup> dupGroup=new ArrayList<>();

        //filter unGrouped
        for(int i=0;i<images.size();i++){
            if(images.get(i).getGroupId()!=-1){
                resultset.add(images.get(i));
            }
        }

        Collections.sort(resultset,new Comparator(){

            public int compareByGroup(ImageMeta media1, ImageMeta media2) {
                if(media1.getGroupId()==media2.getGroupId()) return 0;
                else return (media1.getGroupId()<media2.getGroupId())?-1:1;

            }

            @Override
            public int compare(Object o1, Object o2) {

                return compareByGroup((ImageMeta)o1,(ImageMeta)o2);
            }
        });



        saveToDatabase(resultset);

        ImageGroup current = null;
        int currentFlag=-1;

        // The first image of each run stays unselected and every later one is selected. Example:
        // ids 2, 2, 5 give group 2 with its second image selected and group 5 with one image.
        for(int i=0;i<resultset.size();i++){
            if(currentFlag==resultset.get(i).getGroupId()){
                resultset.get(i).setSelected(true);
                current.addImage(resultset.get(i));
            }else{
                if(current!=null)  dupGroup.add(current);
                current=new ImageGroup(resultset.get(i).getGroupId());
                current.addImage(resultset.get(i));
                currentFlag=resultset.get(i).getGroupId();
            }
        }
        if(current!=null) dupGroup.add(current);


        Intent i = new Intent("rabbitfoot.duplicateimagefinder.Data.BROADCAST");
        i.putExtra("result.alex", dupGroup);
        i.putExtra("rabbitfoot.duplicateimagefinder.Data.STATUS", -1000);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // From 0 to -1, which ends the wait in startWorkers.
        this.pendingTasks.addAndGet(-1);

    }



    /**
     * Every scan job goes to the primary pool from ExecutorManager.
     */
    public void executeTask(Runnable command) {

        ExecutorManager.getInstance().getPrimaryExecutor().execute(command);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Work items without this extra are ignored. resetState clears the previous run, including
        // the -1 left in pendingTasks.
        if(intent.getBooleanExtra("isitfromHOME",false)) {
            resetState();

            // The folder list from the intent, used when not scanning everything.
            selectedDirs = (ArrayList<File>) intent.getSerializableExtra("datalist");

            File home = Environment.getExternalStorageDirectory();

            if (intent.getBooleanExtra("scan_all", false)) {
                images = ImageUtils.resetAndScan(images, home);

                //scan sdcard roots as well;
                for (File sd : ImageUtils.listStorageRoots()) {
                    ArrayList<ImageMeta> sdImages = ImageUtils.scanFolder(new ArrayList<ImageMeta>(), sd);
                    images.addAll(sdImages);
                }


            } else {
                images = ImageUtils.scanFolders(selectedDirs, this.images);
            }

            //sort by size, ascending
            Collections.sort(images, new Comparator() {

                public int compareBySize(ImageMeta media1, ImageMeta media2) {
                    // Ascending by getActualSize; findDuplicates' early break depends on this
                    // order.
                    return (int) (media1.getActualSize() - media2.getActualSize());
                }

                @Override
                public int compare(Object o1, Object o2) {

                    return compareBySize((ImageMeta) o1, (ImageMeta) o2);
                }
            });

            // With no images, no worker starts and no wait happens; the UI gets -98 instead.
            if(!images.isEmpty()){
                pixelCache = new ConcurrentHashMap<>();
                candidates =new ArrayList<>();
                groupCounter = 0;
                progress = 0;
                startWorkers();
            }else{
                //no images scanned. intimate UI;
                broadcastStatus(-98);
            }

        }

    }

    /**
     * Tapping opens DuplicateFinder, and auto-cancel removes the notification. Id 0 makes each run
     * replace the previous notification.
     */
    private void showNotification(){

        Intent intent = new Intent(this, DuplicateFinder.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification  = new Notification.Builder(this)
                .setContentTitle("Duplicate Image Finder")
                .setContentText("Duplicate scanning completed. Click here to see result")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();


        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);

    }

    /**
     * Puts every counter and collection back to its starting value before a new scan.
     */
    void resetState(){
        selectedDirs = new ArrayList<>();
        pendingTasks.set(0);
        totalCount = 0;
        images = new ArrayList<>();
        pixelCache=new ConcurrentHashMap<>();
         groupCounter = 0;
         progress = 0;
    }



}
