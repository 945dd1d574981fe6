// Stand-in for Google Fit's data types: just the two the app names.
package com.google.android.gms.fitness.data;

public class DataType {
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm");
    public static final DataType TYPE_HEIGHT = new DataType("com.google.height");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
