package app.work;

/** Schedules work; the scheduler that DelayedWorkTracker hands delayed work to. */
public interface Scheduler {
}
