package raldavik.de.cotrislauncher.util.network;

/**
 *  Class which handles timing of sending requests
 */
public class TimedNetworkOperation
{
    public long timeBetweenExecutions;

    public String alias = "";

    /**
     *  Latest execution time
     */
    protected long lastExecutionTime;

    protected NetworkOperation operation;

    public TimedNetworkOperation(String _name, long _timeBetweenExecutions, NetworkOperation _operation)
    {
        timeBetweenExecutions = _timeBetweenExecutions;
        operation = _operation;
        operation.executed = true;
        operation.persistent = false;
        alias = _name;
    }

    /**
     *  Returns whether the operation is due at the given time
     */
    public boolean timeExecution(long now)
    {
        if(now > (lastExecutionTime + timeBetweenExecutions)) {
            return true;
        }

        return false;
    }

    /**
     *  Postpone a operation
     */
    public void postPone(int milliseconds)
    {
        lastExecutionTime += milliseconds;
    }

}
