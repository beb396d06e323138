package rabbitfoot.duplicateimagefinder.LService;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that set the given Android thread priority before they run their task.
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final int threadPriority;

    public PriorityThreadFactory(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on the new thread itself, because the one-argument setThreadPriority
                // changes the priority of whichever thread calls it.
                Process.setThreadPriority(threadPriority);
                runnable.run();
            }
        });
    }
}
