package rabbitfoot.duplicateimagefinder.LService;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test host's JobScheduler: Robolectric's own keeps the job but drops its work item, so this one
 * keeps the work items that JobIntentService.enqueueWork hands it, and runScan gives them to Rabbit.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Static, so it outlives a single test; runScan empties it.
     */
    static final ArrayList<Intent> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        // Recorded before calling super, so the intent is kept even though the stock scheduler
        // drops the item.
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }

    //Runs the enqueued scans, then idles the main looper until the status text tells the scan ended
    public static void runScan(TextView status) throws InterruptedException {
        while (!work.isEmpty()) Robolectric.buildService(Rabbit.class).create().get().onHandleWork(work.remove(0));
        // Items run in enqueue order on the test thread, each on a fresh Rabbit. String.matches
        // needs the whole status text to match.
        idleUntil(() -> status.getText().toString().matches("Scan completed|No images found"), 500);
    }

    //Idles the main looper every 10 ms until done, at most tries times, so background work can post to it
    public static void idleUntil(BooleanSupplier done, int tries) throws InterruptedException {
        // Waits at most tries × 10 ms, so 500 tries is about 5 s. On timeout it returns without
        // failing.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
