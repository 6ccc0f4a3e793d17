// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served: callback of a verification.
package com.sinch.verification;

public interface VerificationListener {
    void onInitiated(InitiationResult result);

    void onInitiationFailed(Exception exception);

    void onVerified();

    void onVerificationFailed(Exception exception);
}
