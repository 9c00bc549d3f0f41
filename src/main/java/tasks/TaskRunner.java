package tasks;

/** Runs tasks in the background, each on a thread of its own. */
public class TaskRunner {
    /** Runs r on a new background thread and returns at once. */
    public void start(Runnable r) {
        new Thread(r, "TaskRunner").start();
    }
}
