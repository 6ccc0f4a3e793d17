// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served: the verification settings.
package com.sinch.verification;

import android.content.Context;

public class Config {
    final String applicationKey;
    final Context context;

    Config(String applicationKey, Context context) {
        this.applicationKey = applicationKey;
        this.context = context;
    }

    /** Builder returned by SinchVerification.config(). */
    public static class Builder {
        private String applicationKey;
        private Context context;

        public Builder applicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Config build() {
            return new Config(applicationKey, context);
        }
    }
}
