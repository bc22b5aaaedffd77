/*
 * Holds one page of log entries together with its 1-based position range in the full result and
 * the query it belongs to.
 */
package app.event;

public class LogQueryResult {
    public LogEntry[] logs;
    public int startCount;
    public int endCount;
    public int total;
    public int queryId;

    public LogQueryResult(LogEntry[] logs)
    {
        this.logs   = logs;
        this.total = logs.length;

        // The single-array form treats the array as the whole result, covering positions 1 to
        // length; an empty array gives start 1 and end 0.
        this.startCount = 1;
        this.endCount = (int)total;
        this.queryId  = 0;
    }

    public LogQueryResult(int queryId, LogEntry[] logs,
                          int total, int startCount, int endCount)
    {
        this.logs   = logs;
        this.total  = total;

        this.startCount = startCount;
        this.endCount = endCount;

        this.queryId = queryId;
    }
}
