import talrivia.MultithreadedTask;
import talrivia.TaskListener;

/**
 * Counts the primes below a limit over several sub tasks, pausing and resuming the count while it
 * runs. Arguments: the limit and the number of sub tasks.
 */
public class PrimeCount
{
    public static void main(String[] args) throws InterruptedException
    {
        final int limit = Integer.parseInt(args[0]);
        final int parts = Integer.parseInt(args[1]);
        Counter counter = new Counter(limit, parts);
        counter.addTaskListener(new TaskListener()
        {
            @Override
            public void onTaskStarted()
            {
                System.out.println("started");
            }

            @Override
            public void onTaskPausing()
            {
                System.out.println("pausing");
            }

            @Override
            public void onTaskPaused()
            {
                System.out.println("paused");
            }

            @Override
            public void onTaskResuming()
            {
                System.out.println("resuming");
            }

            @Override
            public void onTaskResumed()
            {
                System.out.println("resumed");
            }

            @Override
            public void onTaskStopping()
            {
                System.out.println("stopping");
            }

            @Override
            public void onTaskStopped()
            {
                System.out.println("stopped");
            }

            @Override
            public void onProgressChanged(float progress)
            {
                System.out.printf("progress %.1f%%%n", progress * 100);
            }
        });

        Thread thread = counter.startOnNewThread();
        // Pause once about a third of the work is done, so the pause falls in the middle of it
        while (counter.getProgress() < 0.3f)
            Thread.sleep(1);
        counter.pause();
        Thread.sleep(500);
        counter.resume();
        thread.join();

        long primes = 0;
        for (long count : counter.counts)
            primes += count;
        System.out.println(primes + " primes below " + limit + " in " + counter.getElapsedTime()
                + " ms, the 500 ms pause left out");
    }

    static class Counter extends MultithreadedTask
    {
        final long[] counts;

        Counter(final int limit, final int parts)
        {
            counts = new long[parts];
            for (int p = 0; p < parts; p++)
            {
                final int part = p;
                addTask(new SubTask()
                {
                    @Override
                    protected void run()
                    {
                        // Each sub task takes every parts-th number, so all get their share of the
                        // large ones, which take longest to test.
                        for (int n = 2 + part; n < limit && !shouldStop(); n += parts)
                        {
                            tryPause();
                            if (isPrime(n))
                                counts[part]++;
                            // Whole tenths only, so the parent's progress changes a few dozen times
                            setProgress((float) Math.floor(10.0 * n / limit) / 10);
                        }
                        setProgress(1);
                    }
                });
            }
        }

        @Override
        protected void run()
        {
            executeTasks();
        }

        static boolean isPrime(int n)
        {
            if (n < 4)
                return n > 1;
            if (n % 2 == 0)
                return false;
            for (int d = 3; (long) d * d <= n; d += 2)
                if (n % d == 0)
                    return false;
            return true;
        }
    }
}
