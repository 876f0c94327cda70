package talrivia;

/**
 * Hears a Task's lifecycle events and progress. Calls come from the task's own thread or from the
 * thread that called pause(), resume() or stop(), so a listener must be safe to call from either.
 */
public interface TaskListener
{
    void onTaskStarted();

    void onTaskPausing();

    void onTaskPaused();

    void onTaskResuming();

    void onTaskResumed();

    void onTaskStopping();

    void onTaskStopped();

    /**
     * Progress is a fraction from 0 to 1.
     */
    void onProgressChanged(float progress);
}
