package talrivia;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its sub tasks in parallel, one thread each, and passes pause, resume and stop on to all of
 * them, returning only once every sub task has reported back.
 */
public abstract class MultithreadedTask extends Task
{
    private final List<Task> tasks = new ArrayList<>();

    /**
     * Starts every sub task before joining any, so they run at the same time. An interrupt ends
     * the joining early and leaves the other threads running.
     */
    protected final void executeTasks()
    {
        List<Thread> threads = new ArrayList<>();
        for (Task task : tasks)
            threads.add(task.startOnNewThread());

        try
        {
            for (Thread thread : threads)
                thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void pause()
    {
        // As a task does, a parent that is paused or stopping ignores the call; its sub tasks would
        // not report back, so the wait below would never end
        if (getState() == Task.State.PAUSED || getState() == Task.State.STOPPING || getState() == Task.State.STOPPED)
            return;
        dispatchPausing();

        final Object PAUSE_LOCK = new Object();

        // One slot per sub task, found by its position in tasks; a listener sets its slot and
        // wakes the waiting thread.
        boolean[] allDone = new boolean[tasks.size()];
        for (int i = 0; i < tasks.size(); i++)
            allDone[i] = false;

        // Each listener is added before the request is sent, so a report that comes straight after
        // the request is still caught.
        for (final Task task : tasks)
        {
            // A sub task counts as done once it has either paused or stopped
            task.addTaskListener(new TaskAdapter()
            {
                @Override
                public void onTaskPaused()
                {
                    allDone[tasks.indexOf(task)] = true;
                    synchronized (PAUSE_LOCK)
                    {
                        PAUSE_LOCK.notify();
                    }
                    // The listener removes itself after firing, so repeated pauses do not pile up
                    // listeners on the sub task.
                    task.removeTaskListener(this);
                }

                @Override
                public void onTaskStopped()
                {
                    allDone[tasks.indexOf(task)] = true;
                    synchronized (PAUSE_LOCK)
                    {
                        PAUSE_LOCK.notify();
                    }
                    task.removeTaskListener(this);
                }
            });
            // A sub task that has finished sends nothing more, so it counts as done now; this
            // looks after its listener is added, so that a finish in between is not missed.
            if (task.getState() == Task.State.STOPPED)
                allDone[tasks.indexOf(task)] = true;
            task.pause();
        }

        // Wait until every sub task has reported back
        synchronized (PAUSE_LOCK)
        {
            boolean paused = true;
            do
            {
                // Every slot must be true; the scan stops at the first false one and waits for the
                // next notify. It scans before it waits, since a report that came before the wait
                // notified no one.
                for (int i = 0; i < tasks.size(); i++)
                {
                    paused = allDone[i];
                    if (!paused)
                        break;
                }

                if (!paused)
                {
                    try
                    {
                        PAUSE_LOCK.wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            while (!paused);
        }

        // The parent reports paused only after every sub task has.
        dispatchPaused();
    }

    @Override
    public void resume()
    {
        // Likewise a parent that is running or stopping has no pause to end
        if (getState() == Task.State.RUNNING || getState() == Task.State.STOPPING || getState() == Task.State.STOPPED)
            return;
        dispatchResuming();

        final Object RESUME_LOCK = new Object();

        boolean[] allDone = new boolean[tasks.size()];
        for (int i = 0; i < tasks.size(); i++)
            allDone[i] = false;

        for (final Task task : tasks)
        {
            // A sub task sends onTaskResumed from its own thread once it leaves pauseThread.
            task.addTaskListener(new TaskAdapter()
            {
                @Override
                public void onTaskResumed()
                {
                    allDone[tasks.indexOf(task)] = true;
                    synchronized (RESUME_LOCK)
                    {
                        RESUME_LOCK.notify();
                    }
                    task.removeTaskListener(this);
                }
            });
            if (task.getState() == Task.State.STOPPED)
                allDone[tasks.indexOf(task)] = true;
            task.resume();
        }

        synchronized (RESUME_LOCK)
        {
            boolean resumed = true;
            do
            {
                for (int i = 0; i < tasks.size(); i++)
                {
                    resumed = allDone[i];
                    if (!resumed)
                        break;
                }

                if (!resumed)
                {
                    try
                    {
                        RESUME_LOCK.wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            while (!resumed);
        }

        dispatchResumed();
    }

    @Override
    public void stop()
    {
        // A parent that has already stopped stays STOPPED, as a task does
        if (getState() == Task.State.STOPPED)
            return;
        // A stop ends the pause of a paused parent, as it wakes a paused task, so that the elapsed
        // time leaves the pause out
        if (getState() == Task.State.PAUSED)
            dispatchResumed();
        dispatchStopping();

        final Object STOP_LOCK = new Object();

        boolean[] allDone = new boolean[tasks.size()];
        for (int i = 0; i < tasks.size(); i++)
            allDone[i] = false;

        for (final Task task : tasks)
        {
            task.addTaskListener(new TaskAdapter()
            {
                @Override
                public void onTaskStopped()
                {
                    allDone[tasks.indexOf(task)] = true;
                    synchronized (STOP_LOCK)
                    {
                        STOP_LOCK.notify();
                    }
                    task.removeTaskListener(this);
                }
            });
            if (task.getState() == Task.State.STOPPED)
                allDone[tasks.indexOf(task)] = true;
            task.stop();
        }

        synchronized (STOP_LOCK)
        {
            boolean stopped = true;
            do
            {
                for (int i = 0; i < tasks.size(); i++)
                {
                    stopped = allDone[i];
                    if (!stopped)
                        break;
                }

                if (!stopped)
                {
                    try
                    {
                        STOP_LOCK.wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            while (!stopped);
        }
    }

    /**
     * This is the live list, which SubTask also reads when averaging progress.
     */
    protected final List<Task> getTasks()
    {
        return tasks;
    }

    /**
     * Only SubTask instances can be added, because they feed their progress into this parent.
     */
    protected void addTask(SubTask task)
    {
        tasks.add(task);
    }

    protected abstract class SubTask extends Task
    {
        @Override
        public void setProgress(float progress)
        {
            super.setProgress(progress);
            // Sub tasks report from their own threads; one at a time, so that an older average
            // never overwrites a newer one and the parent's progress never goes back.
            synchronized (tasks)
            {
                // The parent's progress is the average of all sub task progress values
                float totalProgress = 0;
                // This sub task's own new value is already stored, so it is part of the sum. For
                // example, three sub tasks at 0.2, 0.5 and 0.8 give the parent 0.5.
                final int taskCount = tasks.size();
                for (int i = 0; i < taskCount; i++)
                    totalProgress += tasks.get(i).getProgress();
                MultithreadedTask.this.setProgress(totalProgress / taskCount);
            }
        }
    }
}
