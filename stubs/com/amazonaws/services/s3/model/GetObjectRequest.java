/* Stand-in for the AWS Android SDK (com.amazonaws, not served by the registry here): a download request. */
package com.amazonaws.services.s3.model;

/** Names the object to download: bucket and key. */
public class GetObjectRequest {

    private final String bucketName;
    private final String key;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }
}
