/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs enqueued work: one-time work on a background executor (work of one unique name one after
 * another), periodic work every interval; RETRY runs the work again after a back-off, and work that
 * needs a network waits until one is connected.
 */
public class WorkManager {

    private static final String TAG = "WorkManager";
    static final long BACKOFF_MILLIS = 30_000L;

    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private final Map<String, ExecutorService> uniqueQueues = new HashMap<>();
    private final List<Job> jobs = new ArrayList<>();

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Called once at the app's start by WorkManagerInitializer. */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new WorkManager(context);
        }
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            // the initializer provider was not created (e.g. a host that skips providers): use the running app
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) {
                    initialize(app);
                }
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "no application to initialize WorkManager with", e);
            }
        }
        if (instance == null) {
            throw new IllegalStateException("WorkManager is not initialized properly.");
        }
        return instance;
    }

    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        synchronized (jobs) {
            List<Job> existing = unfinished(uniqueWorkName);
            if (policy == ExistingWorkPolicy.KEEP && !existing.isEmpty()) {
                return;
            }
            if (policy == ExistingWorkPolicy.REPLACE) {
                for (Job j : existing) {
                    j.cancel();
                }
            }
            Job job = new Job(request, uniqueWorkName);
            jobs.add(job);
            ExecutorService queue = uniqueQueues.get(uniqueWorkName);
            if (queue == null) {
                queue = Executors.newSingleThreadExecutor();
                uniqueQueues.put(uniqueWorkName, queue);
            }
            job.future = queue.submit(job::runOnce);
        }
    }

    public void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy,
            PeriodicWorkRequest request) {
        synchronized (jobs) {
            List<Job> existing = unfinished(uniqueWorkName);
            if (policy == ExistingPeriodicWorkPolicy.KEEP && !existing.isEmpty()) {
                return;
            }
            for (Job j : existing) {
                j.cancel();
            }
            Job job = new Job(request, uniqueWorkName);
            jobs.add(job);
            long firstDelay = Math.max(0, request.intervalMillis - request.flexMillis);
            job.future = scheduler.scheduleAtFixedRate(job::runPeriod, firstDelay, request.intervalMillis,
                    TimeUnit.MILLISECONDS);
        }
    }

    public Future<List<WorkInfo>> getWorkInfosByTag(String tag) {
        List<WorkInfo> infos = new ArrayList<>();
        synchronized (jobs) {
            for (Job j : jobs) {
                if (j.request.tags.contains(tag)) {
                    infos.add(new WorkInfo(j.request.getId(), j.state, j.request.tags));
                }
            }
        }
        return CompletableFuture.completedFuture(infos);
    }

    public void cancelAllWorkByTag(String tag) {
        synchronized (jobs) {
            for (Job j : jobs) {
                if (j.request.tags.contains(tag)) {
                    j.cancel();
                }
            }
        }
    }

    public void cancelAllWork() {
        synchronized (jobs) {
            for (Job j : jobs) {
                j.cancel();
            }
        }
    }

    private List<Job> unfinished(String uniqueWorkName) {
        List<Job> list = new ArrayList<>();
        for (Job j : jobs) {
            if (uniqueWorkName.equals(j.uniqueName) && !j.state.isFinished()) {
                list.add(j);
            }
        }
        return list;
    }

    private boolean constraintsMet(Constraints c) {
        if (c.getRequiredNetworkType() != NetworkType.CONNECTED) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /** One enqueued request and its state. */
    private final class Job {
        final WorkRequest request;
        final String uniqueName;
        volatile WorkInfo.State state = WorkInfo.State.ENQUEUED;
        volatile Future<?> future;

        Job(WorkRequest request, String uniqueName) {
            this.request = request;
            this.uniqueName = uniqueName;
        }

        void cancel() {
            state = WorkInfo.State.CANCELLED;
            if (future != null) {
                future.cancel(false);
            }
        }

        /** One-time work: runs, and on RETRY (or an unmet constraint) is scheduled again. */
        void runOnce() {
            if (state == WorkInfo.State.CANCELLED) {
                return;
            }
            if (!constraintsMet(request.constraints)) {
                future = scheduler.schedule(this::runOnce, BACKOFF_MILLIS, TimeUnit.MILLISECONDS);
                return;
            }
            Worker.Result result = execute();
            if (state == WorkInfo.State.CANCELLED) {
                return;
            }
            if (result == Worker.Result.RETRY) {
                state = WorkInfo.State.ENQUEUED;
                future = scheduler.schedule(this::runOnce, BACKOFF_MILLIS, TimeUnit.MILLISECONDS);
            } else {
                state = result == Worker.Result.SUCCESS ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
            }
        }

        /** Periodic work: runs each period and stays enqueued for the next one. */
        void runPeriod() {
            if (state == WorkInfo.State.CANCELLED || !constraintsMet(request.constraints)) {
                return;
            }
            execute();
            if (state != WorkInfo.State.CANCELLED) {
                state = WorkInfo.State.ENQUEUED;
            }
        }

        private Worker.Result execute() {
            state = WorkInfo.State.RUNNING;
            try {
                Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.getId(), request.inputData, request.tags));
                Worker.Result result = worker.doWork();
                return result == null ? Worker.Result.FAILURE : result;
            } catch (Throwable t) {
                Log.e(TAG, "Work " + request.workerClass.getName() + " failed", t);
                return Worker.Result.FAILURE;
            }
        }
    }
}
