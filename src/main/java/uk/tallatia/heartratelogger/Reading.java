package uk.tallatia.heartratelogger;

// One stored heart rate reading: when it was taken (in seconds) and its value in BPM.
public class Reading {
    /**
     * Seconds since the epoch. BandMonitor does not save a zero reading.
     */
    private long time;
    private int reading;

    public Reading(long time, int reading) {
        this.time = time;
        this.reading = reading;
    }

    public long getTime() {
        return time;
    }

    public int getReading() {
        return reading;
    }
}
