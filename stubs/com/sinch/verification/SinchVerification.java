// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served. The Sinch service
// can't be reached from here, so every verification reports that its host is unknown, as the SDK does offline.
package com.sinch.verification;

import java.net.UnknownHostException;

public class SinchVerification {
    public static Config.Builder config() {
        return new Config.Builder();
    }

    public static Verification createSmsVerification(Config config, String phoneNumber, String appName,
                                                     VerificationListener listener) {
        return new OfflineVerification(phoneNumber, listener);
    }

    public static Verification createFlashCallVerification(Config config, String phoneNumber, String appName,
                                                           VerificationListener listener) {
        return new OfflineVerification(phoneNumber, listener);
    }

    private static class OfflineVerification implements Verification {
        private final String phoneNumber;
        private final VerificationListener listener;

        OfflineVerification(String phoneNumber, VerificationListener listener) {
            this.phoneNumber = phoneNumber;
            this.listener = listener;
        }

        @Override
        public void initiate() {
            if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                listener.onInitiationFailed(new InvalidInputException("Phone number is empty"));
                return;
            }
            listener.onInitiationFailed(new UnknownHostException("verification service unreachable"));
        }

        @Override
        public void verify(String code) {
            listener.onVerificationFailed(new UnknownHostException("verification service unreachable"));
        }
    }
}
