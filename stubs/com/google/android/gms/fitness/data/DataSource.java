// Stand-in for Google Fit's DataSource: where a data set's points come from.
package com.google.android.gms.fitness.data;

import android.content.Context;

public class DataSource {
    public static final int TYPE_RAW = 0;

    private final DataType dataType;

    private DataSource(DataType dataType) {
        this.dataType = dataType;
    }

    DataType getDataType() {
        return dataType;
    }

    public static class Builder {
        private DataType dataType;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        // The stand-in history keeps only the data type of a source.
        public Builder setType(int type) {
            return this;
        }

        public Builder setAppPackageName(Context context) {
            return this;
        }

        public DataSource build() {
            // No data type check; the library throws without one.
            return new DataSource(dataType);
        }
    }
}
