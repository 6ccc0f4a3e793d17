// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served.
package com.sinch.verification;

public class InvalidInputException extends Exception {
    public InvalidInputException(String message) {
        super(message);
    }
}
