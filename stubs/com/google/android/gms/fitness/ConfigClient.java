// Stand-in for Google Fit's config client: disabling Fit drops the app's grants.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;

public class ConfigClient {
    private final Context context;

    ConfigClient(Context context) {
        this.context = context;
    }

    public Task<Void> disableFit() {
        GoogleSignIn.revokeAccess(context);
        return new Task<>(null);
    }
}
