package talrivia;

/**
 * Does nothing on every event, so a listener overrides only the ones it needs.
 */
public abstract class TaskAdapter implements TaskListener
{
    @Override
    public void onTaskStarted()
    {
    }

    @Override
    public void onTaskPausing()
    {
    }

    @Override
    public void onTaskPaused()
    {
    }

    @Override
    public void onTaskResuming()
    {
    }

    @Override
    public void onTaskResumed()
    {
    }

    @Override
    public void onTaskStopping()
    {
    }

    @Override
    public void onTaskStopped()
    {
    }

    @Override
    public void onProgressChanged(float progress)
    {
    }
}
