package androidx.work;

import android.content.Context;

import java.util.Collections;
import java.util.UUID;

/** Test step: runs a worker the way WorkManager does when its periodic work comes round. */
public final class WorkRunner {

    private WorkRunner() {
    }

    public static Worker.Result run(Class<? extends Worker> type, Context context, Data input) throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptySet());
        return type.getConstructor(Context.class, WorkerParameters.class).newInstance(context, params).doWork();
    }
}
