/*
 * Holds a Scheduler, a TaskRunner and a map for scheduled work, logging under a
 * WorkManager-prefixed tag; the constructor only stores the two collaborators, and the map starts
 * empty.
 */
package app.work;

import androidx.work.Logger;

import java.util.HashMap;

import tasks.TaskRunner;

public final class DelayedWorkTracker {
    public static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
    public final Scheduler scheduler;
    public final TaskRunner runnableScheduler;
    public final HashMap scheduledWork = new HashMap();

    public DelayedWorkTracker(Scheduler scheduler, TaskRunner runnableScheduler) {
        this.scheduler = scheduler;
        this.runnableScheduler = runnableScheduler;
    }
}
