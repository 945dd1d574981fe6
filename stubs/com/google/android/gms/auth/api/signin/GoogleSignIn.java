// Stand-in for Google sign-in: the sign-in service is not rebuilt. The grants are kept in the app's
// preferences; no account is signed in until requestPermissions grants what it asks for.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.fitness.FitnessOptions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignIn {
    private static final String PREFS = "google_sign_in";
    private static final String GRANTS = "grants";
    private static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Set<String> grants = prefs(context).getStringSet(GRANTS, null);
        return grants == null ? null : new GoogleSignInAccount(grants);
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        GoogleSignInAccount account = getLastSignedInAccount(context);
        return account != null ? account : new GoogleSignInAccount(Collections.<String>emptySet());
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return account != null && account.grants.containsAll(options.getScopes());
    }

    // Grants the asked access and starts the consent screen, whose result comes back to
    // the activity's onActivityResult with the given request code.
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          FitnessOptions options) {
        // Granted before consent is shown, unlike the real service, so a cancelled consent screen
        // still leaves the grants in place.
        Set<String> grants = new HashSet<>(account.grants);
        grants.addAll(options.getScopes());
        prefs(activity).edit().putStringSet(GRANTS, grants).apply();
        activity.startActivityForResult(new Intent(ACTION_CONSENT), requestCode);
    }

    public static void revokeAccess(Context context) {
        prefs(context).edit().remove(GRANTS).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
