/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

/** Work that runs once. */
public final class OneTimeWorkRequest extends WorkRequest {

    OneTimeWorkRequest(Builder b) {
        super(b);
    }

    /** Builds a OneTimeWorkRequest. */
    public static final class Builder extends WorkRequest.Builder<Builder, OneTimeWorkRequest> {
        public Builder(Class<? extends Worker> workerClass) {
            super(workerClass);
        }

        @Override
        Builder thisObject() {
            return this;
        }

        @Override
        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
