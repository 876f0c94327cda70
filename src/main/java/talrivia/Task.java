/*
 * Runs a subclass's run() under a lifecycle of states and reports each change to listeners.
 * Callers on other threads request pause() or stop() through volatile flags, and run() polls them
 * at its own safe points with tryPause() and shouldStop(). pauseThread() then blocks the running
 * thread on LIFECYCLE_LOCK until resume() or stop() notifies it. Each dispatch method updates
 * state and timestamps and then broadcasts under LISTENER_LOCK. Elapsed time, progress and the
 * estimate of time remaining are derived from those timestamps.
 */
package talrivia;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Task
{
    public enum State
    {
        NOT_STARTED, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED
    }

    /**
     * A copy-on-write list lets a listener remove itself while a broadcast is iterating, as the
     * adapters in MultithreadedTask do, without breaking the loop.
     */
    private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<>();

    private State state = State.NOT_STARTED;
    private float progress = 0;
    /**
     * Times are wall-clock milliseconds; totalPauseTime sums only pauses that have already ended.
     */
    private long startTime, lastPauseTime, totalPauseTime, endTime;

    private final Object LIFECYCLE_LOCK = new Object();
    protected final Object LISTENER_LOCK = new Object();

    /**
     * Volatile because the flags are written by controlling threads and read by the thread inside
     * run().
     */
    protected volatile boolean requestPause = false;
    protected volatile boolean requestStop = false;

    protected abstract void run();

    /**
     * Runs on the task's own thread and blocks until resume() or stop() notifies, so that after a
     * stop run() goes on, sees shouldStop() and returns. On interrupt the flag is restored and it
     * returns without sending resumed, leaving the state PAUSED.
     */
    protected void pauseThread()
    {
        synchronized (LIFECYCLE_LOCK)
        {
            try
            {
                dispatchPaused();
                // A stop that came before this point notified no one, so it is not waited for
                if (!requestStop)
                    LIFECYCLE_LOCK.wait();
                dispatchResumed();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Does nothing unless pause() has set the flag, so run() can call it on every step.
     */
    protected void tryPause()
    {
        if (requestPause)
            pauseThread();
    }

    protected boolean shouldStop()
    {
        return requestStop;
    }

    /**
     * Blocks the calling thread until run() returns, and STOPPED is reported only then, whether
     * run() finished its work or obeyed a stop.
     */
    public void start()
    {
        dispatchStarted();
        run();
        dispatchStopped();
    }

    /**
     * The returned thread can be joined to wait for STOPPED, as executeTasks() does.
     */
    public Thread startOnNewThread()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Task.this.start();
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Only records the request; PAUSED is reported later by the running thread once it reaches
     * tryPause(). A repeated call while PAUSING does not send pausing again.
     */
    public void pause()
    {
        if (state != Task.State.PAUSED && state != Task.State.STOPPING && state != Task.State.STOPPED)
        {
            requestPause = true;
            if (state != Task.State.PAUSING)
                dispatchPausing();
        }
    }

    public void resume()
    {
        if (state != Task.State.RUNNING && state != Task.State.STOPPING && state != Task.State.STOPPED)
        {
            synchronized (LIFECYCLE_LOCK)
            {
                requestPause = false;
                if (state != Task.State.RESUMING)
                    dispatchResuming();
                LIFECYCLE_LOCK.notify();
            }
        }
    }

    public void stop()
    {
        // A task that has already stopped stays STOPPED, as pause() and resume() leave it alone
        if (state != Task.State.STOPPED)
        {
            // Under the lock, so that pauseThread() either sees the request or is waiting for this
            // notify
            synchronized (LIFECYCLE_LOCK)
            {
                // This is set before notify, so a woken pauseThread() returns with shouldStop()
                // already true.
                requestStop = true;
                if (state != Task.State.STOPPING)
                    dispatchStopping();
                LIFECYCLE_LOCK.notify();
            }
        }
    }

    private void dispatchStarted()
    {
        startTime = System.currentTimeMillis();
        state = Task.State.RUNNING;
        sendOnTaskStarted();
    }

    protected void dispatchPausing()
    {
        state = Task.State.PAUSING;
        sendOnTaskPausing();
    }

    protected void dispatchPaused()
    {
        // Clearing the request here keeps the next tryPause() after resuming from pausing again.
        requestPause = false;
        lastPauseTime = System.currentTimeMillis();
        state = Task.State.PAUSED;
        sendOnTaskPaused();
    }

    protected void dispatchResuming()
    {
        state = Task.State.RESUMING;
        sendOnTaskResuming();
    }

    protected void dispatchResumed()
    {
        // Paused at 10,000 and resumed at 12,500, this adds 2,500 ms to the pause total.
        totalPauseTime += System.currentTimeMillis() - lastPauseTime;
        state = Task.State.RUNNING;
        sendOnTaskResumed();
    }

    protected void dispatchStopping()
    {
        state = Task.State.STOPPING;
        sendOnTaskStopping();
    }

    private void dispatchStopped()
    {
        endTime = System.currentTimeMillis();
        state = Task.State.STOPPED;
        sendOnTaskStopped();
    }

    public void addTaskListener(TaskListener taskListener)
    {
        // A listener that is already present is not added a second time, so it gets one call per
        // event.
        if (!taskListeners.contains(taskListener))
            taskListeners.add(taskListener);
    }

    public boolean removeTaskListener(TaskListener taskListener)
    {
        return taskListeners.remove(taskListener);
    }

    public long getElapsedTime()
    {
        switch (state)
        {
            case NOT_STARTED:
                return 0;

            // Start at 0, 1,000 ms of earlier pauses, paused at 5,000, now 7,000: 7,000 − 2,000 −
            // 1,000 = 4,000, so the value stays frozen during the pause.
            case PAUSED:
                // The current pause has not been added to totalPauseTime yet
                return (System.currentTimeMillis() - startTime) - (System.currentTimeMillis() - lastPauseTime) - totalPauseTime;

            case STOPPED:
                return endTime - startTime - totalPauseTime;

            // Covers RUNNING and the transitional states, whose time counts as running.
            default:
                return (System.currentTimeMillis() - startTime) - totalPauseTime;
        }
    }

    public float getProgress()
    {
        return progress;
    }

    public void setProgress(float progress)
    {
        // Setting an equal value sends no event.
        if (this.progress != progress)
        {
            this.progress = progress;
            sendOnProgressChanged(progress);
        }
    }

    public Task.State getState()
    {
        return state;
    }

    protected long getTotalPauseTime()
    {
        return totalPauseTime;
    }

    /**
     * A return of -1 means no rate is known yet, since progress 0 would divide by zero.
     */
    public long getEstimatedTimeRemaining()
    {
        if (state == Task.State.STOPPED)
            return 0;
        else if (progress == 0)
            return -1;
        else
        {
            // Progress is treated as a fraction where 1 means done. For example, 4,000 ms elapsed
            // at 0.25 gives 16,000 × 0.75 = 12,000 ms remaining.
            return (long) (((double) getElapsedTime() / progress) * (1f - progress));
        }
    }

    /**
     * All broadcasts share LISTENER_LOCK, so events from different threads reach listeners one at
     * a time and in a single order.
     */
    private void sendOnTaskStarted()
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onTaskStarted();
        }
    }

    private void sendOnTaskPausing()
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onTaskPausing();
        }
    }

    private void sendOnTaskPaused()
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onTaskPaused();
        }
    }

    private void sendOnTaskResuming()
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onTaskResuming();
        }
    }

    private void sendOnTaskResumed()
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onTaskResumed();
        }
    }

    private void sendOnTaskStopping()
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onTaskStopping();
        }
    }

    private void sendOnTaskStopped()
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onTaskStopped();
        }
    }

    protected void sendOnProgressChanged(float progress)
    {
        synchronized (LISTENER_LOCK)
        {
            for (TaskListener taskListener : taskListeners)
                taskListener.onProgressChanged(progress);
        }
    }
}
