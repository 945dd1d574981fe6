// Stand-in for Google Fit's FitnessOptions: the data types asked for, each with its access.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

public class FitnessOptions {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final Set<String> scopes;

    private FitnessOptions(Set<String> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    // Each entry names one data type with one access; read does not stand for write.
    public Set<String> getScopes() {
        return scopes;
    }

    public static class Builder {
        private final Set<String> scopes = new HashSet<>();

        public Builder addDataType(DataType dataType, int access) {
            scopes.add(dataType.getName() + (access == ACCESS_WRITE ? ":write" : ":read"));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
