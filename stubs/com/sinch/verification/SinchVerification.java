// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served and whose service
// can't be reached from here. A verification sends a 4-digit code for the number it is given (kept here, as the
// text the phone would receive; getSentCode reads it); no SMS or call arrives to be read by the app, so the code
// is reported as not intercepted and the user types it; verify() accepts that code only. The callbacks come on
// the main thread, after the call, as the SDK's do.
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SinchVerification {
    /** phone number -> the code sent to it last. */
    private static final Map<String, String> sentCodes = new HashMap<>();

    public static Config.Builder config() {
        return new Config.Builder();
    }

    public static Verification createSmsVerification(Config config, String phoneNumber, String appName,
                                                     VerificationListener listener) {
        return new LocalVerification(phoneNumber, listener);
    }

    public static Verification createFlashCallVerification(Config config, String phoneNumber, String appName,
                                                           VerificationListener listener) {
        return new LocalVerification(phoneNumber, listener);
    }

    /** The code last sent to the number (what the user reads on the phone), or null. */
    public static synchronized String getSentCode(String phoneNumber) {
        return sentCodes.get(phoneNumber);
    }

    private static synchronized String sendCode(String phoneNumber) {
        String code = String.format("%04d", new Random().nextInt(10000));
        sentCodes.put(phoneNumber, code);
        return code;
    }

    private static class LocalVerification implements Verification {
        private final String phoneNumber;
        private final VerificationListener listener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private String code;

        LocalVerification(String phoneNumber, VerificationListener listener) {
            this.phoneNumber = phoneNumber;
            this.listener = listener;
        }

        @Override
        public void initiate() {
            if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                post(() -> listener.onInitiationFailed(new InvalidInputException("Phone number is empty")));
                return;
            }
            code = sendCode(phoneNumber);
            post(() -> {
                listener.onInitiated(new InitiationResult());
                listener.onVerificationFailed(new CodeInterceptionException("The code could not be read on this phone"));
            });
        }

        @Override
        public void verify(String typed) {
            if (code != null && code.equals(typed)) {
                post(listener::onVerified);
            } else {
                post(() -> listener.onVerificationFailed(new IncorrectCodeException("Incorrect code")));
            }
        }

        private void post(Runnable callback) {
            main.post(callback);
        }
    }
}
