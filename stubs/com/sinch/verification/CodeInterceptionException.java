// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served.
package com.sinch.verification;

public class CodeInterceptionException extends Exception {
    public CodeInterceptionException(String message) {
        super(message);
    }
}
