// Stand-in for Google Play services Tasks (com.google.android.gms.tasks, not served): told why a task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
