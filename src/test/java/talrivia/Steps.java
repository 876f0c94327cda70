package talrivia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A task as a caller writes one: it takes one step a millisecond, calling tryPause() and
 * shouldStop() between steps and setting its progress after each.
 */
class Steps extends Task
{
    final int total;
    volatile int done;
    volatile Thread ranOn;

    Steps(int total)
    {
        this.total = total;
    }

    @Override
    protected void run()
    {
        ranOn = Thread.currentThread();
        done = run(this, total);
    }

    /**
     * The step loop, shared with the sub tasks in the MultithreadedTask tests; returns the steps
     * taken.
     */
    static int run(Task task, int total)
    {
        int step = 0;
        while (step < total && !task.shouldStop())
        {
            task.tryPause();
            sleep(1);
            task.setProgress((float) ++step / total);
        }
        return step;
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for a condition set on another thread; the test's timeout ends a wait that never
     * comes true.
     */
    static void until(BooleanSupplier condition)
    {
        while (!condition.getAsBoolean())
            sleep(1);
    }

    /**
     * Records the events a task sends, lifecycle and progress apart.
     */
    static class Recorder implements TaskListener
    {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<Float> progress = Collections.synchronizedList(new ArrayList<>());

        Recorder(Task task)
        {
            task.addTaskListener(this);
        }

        @Override
        public void onTaskStarted()
        {
            events.add("started");
        }

        @Override
        public void onTaskPausing()
        {
            events.add("pausing");
        }

        @Override
        public void onTaskPaused()
        {
            events.add("paused");
        }

        @Override
        public void onTaskResuming()
        {
            events.add("resuming");
        }

        @Override
        public void onTaskResumed()
        {
            events.add("resumed");
        }

        @Override
        public void onTaskStopping()
        {
            events.add("stopping");
        }

        @Override
        public void onTaskStopped()
        {
            events.add("stopped");
        }

        @Override
        public void onProgressChanged(float progress)
        {
            this.progress.add(progress);
        }
    }
}
