// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served: one phone number verification.
package com.sinch.verification;

public interface Verification {
    void initiate();

    void verify(String code);
}
