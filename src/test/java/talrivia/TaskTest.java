/*
 * Tests the single-task lifecycle: start() runs on the caller's thread, startOnNewThread() runs on
 * the thread it returns, and pause, resume and stop move the task through the events a
 * Steps.Recorder records. Most tests use a Steps task of 100000 one-millisecond steps, long enough
 * that it is still running when the test acts on it. The test thread polls with until() for the
 * state changes made on the task's thread. Later tests cover listener add and remove, and how
 * progress drives the time estimate.
 */
package talrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talrivia.Steps.until;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// A separate thread, so a test stuck in a wait fails at the timeout instead of stalling the build
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TaskTest
{
    @Test
    void startRunsOnTheCallersThread()
    {
        Steps task = new Steps(3);
        Steps.Recorder recorder = new Steps.Recorder(task);
        task.start();
        // start() is expected to return only after run() has finished, so ranOn and done are
        // already set here.
        assertSame(Thread.currentThread(), task.ranOn);
        assertEquals(3, task.done);
        // Progress goes to the Recorder's separate list, so a run with no pause or stop records
        // only these two events.
        assertEquals(List.of("started", "stopped"), recorder.events);
        assertEquals(Task.State.STOPPED, task.getState());
    }

    @Test
    void startOnNewThreadRunsOnTheThreadItReturns() throws InterruptedException
    {
        Steps task = new Steps(3);
        Thread thread = task.startOnNewThread();
        thread.join();
        assertNotSame(Thread.currentThread(), thread);
        assertSame(thread, task.ranOn);
        assertEquals(Task.State.STOPPED, task.getState());
    }

    @Test
    void pauseHoldsTheTaskInTryPauseAndFreezesElapsedTime() throws InterruptedException
    {
        Steps task = new Steps(100000);
        Steps.Recorder recorder = new Steps.Recorder(task);
        Thread thread = task.startOnNewThread();
        // Waiting for the first progress ensures the task is inside its step loop, where
        // tryPause() can take the pause.
        until(() -> task.getProgress() > 0);
        task.pause();
        // pause() may return before the task thread reaches tryPause(), so the state is polled
        // until it becomes PAUSED.
        until(() -> task.getState() == Task.State.PAUSED);
        float progress = task.getProgress();
        long elapsed = task.getElapsedTime();
        Thread.sleep(100);
        assertEquals(progress, task.getProgress());
        // The paused value is taken from two readings of the clock, which may be a tick apart
        assertTrue(Math.abs(task.getElapsedTime() - elapsed) <= 1);
        assertEquals(List.of("started", "pausing", "paused"), recorder.events);

        task.resume();
        task.stop();
        thread.join();
    }

    @Test
    void resumeLeavesThePauseOutOfElapsedTime() throws InterruptedException
    {
        Steps task = new Steps(100000);
        Steps.Recorder recorder = new Steps.Recorder(task);
        long begin = System.currentTimeMillis();
        Thread thread = task.startOnNewThread();
        until(() -> task.getProgress() > 0);
        task.pause();
        until(() -> task.getState() == Task.State.PAUSED);
        Thread.sleep(300);
        task.resume();
        until(() -> task.getState() == Task.State.RUNNING);
        task.stop();
        thread.join();

        assertEquals(List.of("started", "pausing", "paused", "resuming", "resumed", "stopping", "stopped"),
                recorder.events);
        // The 300 ms spent paused must not be counted, so elapsed time stays at least 300 ms below
        // the wall-clock time since begin.
        assertTrue(task.getElapsedTime() <= System.currentTimeMillis() - begin - 300);
    }

    @Test
    void stopEndsRunEarly() throws InterruptedException
    {
        Steps task = new Steps(100000);
        Steps.Recorder recorder = new Steps.Recorder(task);
        Thread thread = task.startOnNewThread();
        until(() -> task.getProgress() > 0);
        task.stop();
        thread.join();
        // At one step per millisecond, a full run would take about 100 s, far beyond the 10 s
        // timeout, so fewer steps shows that shouldStop() ended the loop.
        assertTrue(task.done < 100000);
        assertEquals(List.of("started", "stopping", "stopped"), recorder.events);

        // Once stopped, a further stop() changes nothing
        long elapsed = task.getElapsedTime();
        task.stop();
        Thread.sleep(20);
        assertEquals(Task.State.STOPPED, task.getState());
        assertEquals(elapsed, task.getElapsedTime());
        // A stopped task is expected to report no time remaining.
        assertEquals(0, task.getEstimatedTimeRemaining());
        assertEquals(List.of("started", "stopping", "stopped"), recorder.events);
    }

    @Test
    void stopWakesAPausedTask() throws InterruptedException
    {
        Steps task = new Steps(100000);
        Steps.Recorder recorder = new Steps.Recorder(task);
        Thread thread = task.startOnNewThread();
        // Here the pause comes without waiting for progress, so the task may take it at its first
        // tryPause().
        task.pause();
        until(() -> task.getState() == Task.State.PAUSED);
        task.stop();
        thread.join();
        assertEquals(Task.State.STOPPED, task.getState());
        assertEquals("stopped", recorder.events.get(recorder.events.size() - 1));

        // Also when the stop comes before the task has reached the pause it was asked for
        for (int round = 0; round < 300; round++)
        {
            Task busy = new Task()
            {
                @Override
                protected void run()
                {
                    while (!shouldStop())
                        tryPause();
                }
            };
            Thread busyThread = busy.startOnNewThread();
            until(() -> busy.getState() == Task.State.RUNNING);
            busy.pause();
            busy.stop();
            busyThread.join();
        }
    }

    @Test
    void aListenerAddedTwiceHearsOnceAndARemovedOneHearsNothing()
    {
        Steps task = new Steps(2);
        Steps.Recorder twice = new Steps.Recorder(task);
        // The second add must not make this listener hear each event twice.
        task.addTaskListener(twice);
        Steps.Recorder removed = new Steps.Recorder(task);
        assertTrue(task.removeTaskListener(removed));
        task.start();
        assertEquals(List.of("started", "stopped"), twice.events);
        // Steps(2) sets progress to 1/2 and then 2/2.
        assertEquals(List.of(0.5f, 1f), twice.progress);
        assertTrue(removed.events.isEmpty() && removed.progress.isEmpty());
    }

    @Test
    void aListenerMayRemoveItselfWhileProgressIsSent()
    {
        Steps task = new Steps(2);
        task.addTaskListener(new TaskAdapter()
        {
            @Override
            public void onProgressChanged(float progress)
            {
                // A listener removes itself while progress is being sent; the other listener must
                // still receive both values.
                task.removeTaskListener(this);
            }
        });
        Steps.Recorder other = new Steps.Recorder(task);
        task.start();
        assertEquals(List.of(0.5f, 1f), other.progress);
        assertEquals(List.of("started", "stopped"), other.events);
    }

    @Test
    void progressIsSentOnRealChangesAndDrivesTheEstimate()
    {
        Task task = new Task()
        {
            @Override
            protected void run()
            {
                // Before any progress has been set, the estimate is -1.
                assertEquals(-1, getEstimatedTimeRemaining());
                Steps.sleep(20);
                setProgress(0.25f);
                setProgress(0.25f);
                // Elapsed time at a quarter done leaves three times as much to go
                long before = getElapsedTime();
                long remaining = getEstimatedTimeRemaining();
                long after = getElapsedTime();
                // The elapsed time is read on both sides of the estimate, because the clock can
                // advance between the calls.
                assertTrue(3 * before <= remaining && remaining <= 3 * after);
            }
        };
        Steps.Recorder recorder = new Steps.Recorder(task);
        task.start();
        // The repeated setProgress(0.25f) sends nothing, because the value is unchanged.
        assertEquals(List.of(0.25f), recorder.progress);
        assertEquals(0, task.getEstimatedTimeRemaining());
    }
}
