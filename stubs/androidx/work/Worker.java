/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

import android.content.Context;

/** A unit of background work; WorkManager calls doWork() on its executor. */
public abstract class Worker {

    public enum Result { SUCCESS, FAILURE, RETRY }

    private final Context appContext;
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters workerParams) {
        this.appContext = context.getApplicationContext();
        this.params = workerParams;
    }

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return params.getInputData();
    }
}
