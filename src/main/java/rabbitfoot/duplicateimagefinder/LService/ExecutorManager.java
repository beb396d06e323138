/*
 * Lazily created singleton holding two fixed-size thread pools, both built with a
 * PriorityThreadFactory at background priority, plus an executor that posts to the main thread.
 * Only the primary pool has a getter.
 */
package rabbitfoot.duplicateimagefinder.LService;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorManager {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private final ThreadPoolExecutor primaryExecutor;
    private final ThreadPoolExecutor secondaryExecutor;
    private final Executor mainExecutor;

    /**
     * volatile so that a thread passing the unlocked null check sees a fully constructed instance.
     */
    private static volatile ExecutorManager instance;

    private ExecutorManager() {
        PriorityThreadFactory threadFactory = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND);
        // Core and maximum size are equal, for example 8 threads on 4 cores, so the pool never
        // grows and the unbounded queue holds any extra tasks. The 60-second keep-alive only
        // affects threads above the core size, and there never are any.
        primaryExecutor = new ThreadPoolExecutor(
                CPU_COUNT * 2, CPU_COUNT * 2, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        secondaryExecutor = new ThreadPoolExecutor(
                CPU_COUNT * 2, CPU_COUNT * 2, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        mainExecutor = new MainThreadExecutor();
    }

    /**
     * The null check is repeated inside the lock, so two threads that call this at once share one
     * instance.
     */
    public static ExecutorManager getInstance() {
        if (instance == null) {
            synchronized (ExecutorManager.class) {
                if (instance == null) instance = new ExecutorManager();
            }
        }
        return instance;
    }

    public ThreadPoolExecutor getPrimaryExecutor() {
        return primaryExecutor;
    }


}
