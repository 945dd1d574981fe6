package uk.tallatia.heartratelogger;

// One line of the log: when it was written (in seconds) and its text.
public class LogEntry {
    /**
     * Seconds, not milliseconds. The log screen multiplies by 1000 before showing it as a date.
     */
    private long time;
    private String entry;

    public LogEntry(long time, String entry) {
        this.time = time;
        this.entry = entry;
    }

    public long getTime() {
        return time;
    }

    public String getEntry() {
        return entry;
    }
}
