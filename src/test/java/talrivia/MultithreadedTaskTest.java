package talrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talrivia.Steps.until;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// A separate thread, so a test stuck in a wait fails at the timeout instead of stalling the build
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MultithreadedTaskTest
{
    /**
     * A parent as a caller writes one: run() hands its work to executeTasks().
     */
    static class Parent extends MultithreadedTask
    {
        @Override
        protected void run()
        {
            executeTasks();
        }

        Parent add(Consumer<Task> work)
        {
            addTask(new SubTask()
            {
                @Override
                protected void run()
                {
                    work.accept(this);
                }
            });
            return this;
        }
    }

    private static void assertSubTasks(MultithreadedTask parent, Task.State state)
    {
        // A sub task that has finished stays STOPPED whatever the parent asks
        for (Task task : parent.getTasks())
            assertTrue(task.getState() == state || task.getState() == Task.State.STOPPED, task.getState().toString());
    }

    /**
     * Starts the parent and, once ready, pauses, resumes and stops it; each call must have reached
     * every sub task by the time it returns.
     */
    private static void pauseResumeStop(Parent parent, BooleanSupplier ready) throws InterruptedException
    {
        Thread thread = parent.startOnNewThread();
        until(ready);
        parent.pause();
        assertSubTasks(parent, Task.State.PAUSED);
        assertEquals(Task.State.PAUSED, parent.getState());
        parent.resume();
        assertSubTasks(parent, Task.State.RUNNING);
        assertEquals(Task.State.RUNNING, parent.getState());
        parent.stop();
        assertSubTasks(parent, Task.State.STOPPED);
        thread.join();
        assertEquals(Task.State.STOPPED, parent.getState());
    }

    @Test
    void executeTasksRunsEverySubTaskAtOnceAndReturnsWhenAllAreDone()
    {
        // Each sub task waits until all have begun, which never happens if they run one by one
        CountDownLatch begun = new CountDownLatch(3);
        Consumer<Task> work = task ->
        {
            begun.countDown();
            until(() -> begun.getCount() == 0);
        };
        Parent parent = new Parent().add(work).add(work).add(work);
        parent.start();
        assertSubTasks(parent, Task.State.STOPPED);
    }

    @Test
    void progressIsTheAverageOfTheSubTasks()
    {
        Parent parent = new Parent();
        for (float end : new float[] { 0.2f, 0.5f, 0.8f })
        {
            parent.add(task ->
            {
                for (int step = 1; step <= 100; step++)
                    task.setProgress(end * step / 100);
            });
        }
        Steps.Recorder recorder = new Steps.Recorder(parent);
        parent.start();
        assertEquals(0.5f, parent.getProgress(), 1e-6f);
        // No sub task goes back, so neither may their average
        List<Float> progress = recorder.progress;
        for (int i = 1; i < progress.size(); i++)
            assertTrue(progress.get(i - 1) <= progress.get(i), progress.toString());
    }

    @Test
    void pauseResumeAndStopReachEverySubTask() throws InterruptedException
    {
        // Round after round, since a report that came before the parent waited was once lost
        for (int round = 0; round < 15; round++)
        {
            Consumer<Task> work = task -> Steps.run(task, 100000);
            Parent parent = new Parent().add(work).add(work).add(work);
            pauseResumeStop(parent, () -> parent.getProgress() > 0);
        }
    }

    @Test
    void aSubTaskThatHasFinishedCountsAsDone() throws InterruptedException
    {
        Parent parent = new Parent().add(task -> Steps.run(task, 5)).add(task -> Steps.run(task, 100000));
        pauseResumeStop(parent, () -> parent.getTasks().get(0).getState() == Task.State.STOPPED);
    }

    @Test
    void stopEndsAPauseAndCallsThatDoNotFitTheParentsStateAreIgnored() throws InterruptedException
    {
        Consumer<Task> work = task -> Steps.run(task, 100000);
        Parent parent = new Parent().add(work).add(work);
        long begin = System.currentTimeMillis();
        Thread thread = parent.startOnNewThread();
        until(() -> parent.getProgress() > 0);
        // A resume of a running parent and a second pause of a paused one once waited forever
        parent.resume();
        parent.pause();
        parent.pause();
        Thread.sleep(300);
        parent.stop();
        thread.join();
        long elapsed = parent.getElapsedTime();
        assertTrue(elapsed <= System.currentTimeMillis() - begin - 300);

        // Once stopped, the parent stays as it is, as a task does
        parent.stop();
        parent.pause();
        parent.resume();
        assertEquals(Task.State.STOPPED, parent.getState());
        assertEquals(elapsed, parent.getElapsedTime());
    }
}
