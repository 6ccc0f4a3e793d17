/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** A request to run a Worker class with input data, tags and constraints. */
public abstract class WorkRequest {

    private final UUID id = UUID.randomUUID();
    final Class<? extends Worker> workerClass;
    final Data inputData;
    final Set<String> tags;
    final Constraints constraints;

    WorkRequest(Builder<?, ?> b) {
        this.workerClass = b.workerClass;
        this.inputData = b.inputData;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(b.tags));
        this.constraints = b.constraints;
    }

    public UUID getId() {
        return id;
    }

    /** Common builder of work requests. */
    public abstract static class Builder<B extends Builder<B, W>, W extends WorkRequest> {
        final Class<? extends Worker> workerClass;
        Data inputData = Data.EMPTY;
        final Set<String> tags = new LinkedHashSet<>();
        Constraints constraints = Constraints.NONE;

        Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
            tags.add(workerClass.getName());
        }

        abstract B thisObject();

        public abstract W build();

        public B setInputData(Data data) {
            this.inputData = data;
            return thisObject();
        }

        public B addTag(String tag) {
            tags.add(tag);
            return thisObject();
        }

        public B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return thisObject();
        }
    }
}
