// Stand-in for Google sign-in's account: the (data type, access) pairs it has been granted.
package com.google.android.gms.auth.api.signin;

import java.util.Set;

public class GoogleSignInAccount {
    final Set<String> grants;

    GoogleSignInAccount(Set<String> grants) {
        this.grants = grants;
    }
}
