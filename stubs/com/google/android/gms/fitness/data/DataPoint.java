// Stand-in for Google Fit's DataPoint: a value of a data type at an instant or over a time interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final DataType dataType;
    private long startNanos;
    private long endNanos;
    private float[] values;

    DataPoint(DataType dataType) {
        this.dataType = dataType;
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        startNanos = unit.toNanos(start);
        endNanos = unit.toNanos(end);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        return setTimeInterval(timestamp, timestamp, unit);
    }

    /**
     * The library rejects a value count that doesn't match the data type's fields; this stub takes
     * any array.
     */
    public DataPoint setFloatValues(float... values) {
        this.values = values;
        return this;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public float[] getFloatValues() {
        return values;
    }
}
