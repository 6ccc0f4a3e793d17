/* Stand-in for the AWS Android SDK (com.amazonaws, not served by the registry here): what AmazonS3Client is built with. */
package com.amazonaws.auth;

/** Gives the credentials requests are made with. */
public interface AWSCredentialsProvider {

    /** Re-reads the credentials (here: asks the identity provider for a fresh token). */
    void refresh();
}
