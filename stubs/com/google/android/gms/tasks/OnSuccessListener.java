// Stand-in for Google Play services Tasks (com.google.android.gms.tasks, not served): told a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
