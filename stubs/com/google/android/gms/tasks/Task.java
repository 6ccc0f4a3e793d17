// Stand-in for Google Play services Tasks (com.google.android.gms.tasks, not served): a finished task.
package com.google.android.gms.tasks;

public class Task<T> {

    private final Exception exception;
    private T result;

    private Task(Exception exception) {
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>(null);
        task.result = result;
        return task;
    }

    public T getResult() {
        return result;
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
