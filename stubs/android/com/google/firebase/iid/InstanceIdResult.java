// Stands in for com.google.firebase.iid.InstanceIdResult (firebase-iid, served only as an AndroidX
// build that does not fit support library 28). Only the token the app reads.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
