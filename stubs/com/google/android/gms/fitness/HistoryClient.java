// Stand-in for Google Fit's history: the inserted data points are kept in memory.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class HistoryClient {
    private static final List<DataPoint> history = new ArrayList<>();

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (history) {
            history.addAll(dataSet.getDataPoints());
        }
        return new Task<>(null);
    }

    /**
     * Google Fit's HistoryClient has no such method; this returns a copy.
     */
    public static List<DataPoint> getHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }
}
