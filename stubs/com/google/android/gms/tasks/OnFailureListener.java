// Stand-in for Google Play services' OnFailureListener (play-services-tasks, not served by any registry here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
