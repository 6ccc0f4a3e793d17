// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served.
package com.sinch.verification;

public class IncorrectCodeException extends Exception {
    public IncorrectCodeException(String message) {
        super(message);
    }
}
