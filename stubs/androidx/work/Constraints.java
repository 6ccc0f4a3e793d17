/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

/** Conditions work waits for; here the network type. */
public final class Constraints {

    public static final Constraints NONE = new Builder().build();

    private final NetworkType requiredNetworkType;

    Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    /** Builds Constraints. */
    public static final class Builder {
        private NetworkType networkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(networkType);
        }
    }
}
