// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served: an error answer of the service.
package com.sinch.verification;

public class ServiceErrorException extends Exception {
    private final int statusCode;

    public ServiceErrorException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
