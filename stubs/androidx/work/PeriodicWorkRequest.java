/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

import java.util.concurrent.TimeUnit;

/** Work that runs again every interval (within a flex window at the end of each interval). */
public final class PeriodicWorkRequest extends WorkRequest {

    final long intervalMillis;
    final long flexMillis;

    PeriodicWorkRequest(Builder b) {
        super(b);
        this.intervalMillis = b.intervalMillis;
        this.flexMillis = b.flexMillis;
    }

    /** Builds a PeriodicWorkRequest. */
    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        final long intervalMillis;
        final long flexMillis;

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalUnit,
                long flexInterval, TimeUnit flexIntervalUnit) {
            super(workerClass);
            this.intervalMillis = repeatIntervalUnit.toMillis(repeatInterval);
            this.flexMillis = flexIntervalUnit.toMillis(flexInterval);
        }

        @Override
        Builder thisObject() {
            return this;
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
