/* Stand-in for the AWS Android SDK's S3 client (com.amazonaws, not served by the registry here; the AWS cloud store
 * isn't reachable): a local object store that keeps each object as a file <root>/<bucket>/<key> on this machine.
 * The root is the setting "rolo.s3.root" (a system property), by default <java.io.tmpdir>/rolo-s3. */
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Puts and gets objects by bucket and key in the local store. */
public class AmazonS3Client {

    public static final String ROOT_SETTING = "rolo.s3.root";

    private final AWSCredentialsProvider credentials;

    public AmazonS3Client(AWSCredentialsProvider credentials) {
        this.credentials = credentials;
    }

    /** The folder of the local store. */
    public static File root() {
        return new File(System.getProperty(ROOT_SETTING,
                new File(System.getProperty("java.io.tmpdir"), "rolo-s3").getPath()));
    }

    private static File objectFile(String bucket, String key) {
        if (bucket == null || bucket.isEmpty() || key == null || key.isEmpty() || key.contains("..")) {
            throw new IllegalArgumentException("Invalid bucket/key: " + bucket + "/" + key);
        }
        return new File(new File(root(), bucket), key);
    }

    public void putObject(String bucket, String key, File file) {
        File target = objectFile(bucket, key);
        try {
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Unable to store " + bucket + "/" + key, e);
        }
    }

    /** The stored object; fails as S3 does (NoSuchKey) when there is none. */
    public S3Object getObject(GetObjectRequest request) {
        File source = objectFile(request.getBucketName(), request.getKey());
        try {
            return new S3Object(request.getBucketName(), request.getKey(), new FileInputStream(source));
        } catch (IOException e) {
            throw new RuntimeException("NoSuchKey: " + request.getBucketName() + "/" + request.getKey(), e);
        }
    }
}
