/*
 * Uploads local files to Amazon S3 and downloads S3 objects to local files, through a lazily
 * created single instance. Each transfer builds a new S3 client whose credentials come from a
 * Cognito caching provider backed by CachedIdentityProvider. An upload maps a numeric type to a
 * bucket and a folder, builds the key from that folder, the stored user id and the file name, and
 * returns the object's URL. A download reverses this by mapping the URL's start back to a bucket
 * and folder prefix, taking the key from that prefix onward, and streaming the object to a file.
 */
package com.velsalin.rolo.aws;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.facebook.FacebookSdk;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class S3Transfer {
    private static S3Transfer instance;

    /**
     * Only these bucket prefixes make isS3Url return true; parseUrl and buildUploadTarget use
     * further bucket names.
     */
    private static String[] buckets = {"rolocardupload", "rolophotoupload", "nektphotoupload"};

    private String identityPoolId = "ap-south-1:IDENTITY_POOL_ID";
    private String scheme = "https://";
    /**
     * Upload URLs are joined as scheme, bucket, a dot, this host, then the key.
     */
    private String s3Host = "s3-ap-southeast-1.amazonaws.com/";
    private long timeoutMillis = 2000;

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static S3Transfer getInstance() {
        if (instance == null)
            instance = new S3Transfer();
        return instance;
    }

    // returns bucket and key paths
    private String[] buildUploadTarget(int type, File f) {
        // Types 1 to 4 select the card, photo, device-log or attachment target; any other type
        // leaves the bucket and folder empty. Example: type 2, user id u1 and file a.jpg give
        // bucket rolophotoupload and key Photos/u1/a.jpg.
        String bucket = "", dir = "";
        switch (type) {
            case 1:
                bucket = "rolocardupload";
                dir = "Cards/";
                break;
            case 2:
                bucket = "rolophotoupload";
                dir = "Photos/";
                break;
            case 3:
                bucket = "rolodevicelogs";
                dir = "Devicelogs/";
                break;
            case 4:
                bucket = "roloattachments";
                dir = "Notes/";
                break;
        }
        // The user id is read from preferences on each call, so the key follows whichever user is
        // stored at that moment.
        String fullPath = dir + AppPreferences.getString("userid") + "/" + f.getName();

        return new String[]{bucket, fullPath};
    }


    private AmazonS3Client createS3Client() {

        // Every call builds a new client and credentials provider; this class keeps neither
        // between transfers.
        return new AmazonS3Client(createCredentialsProvider());
    }


    // Maps an s3 url to its bucket and object key
    private String[] parseUrl(String url) {
        // The URL's start is checked against the scheme plus each known bucket name, and the match
        // chooses the folder prefix. The key is the text from the first occurrence of that prefix.
        // Example: a rolophotoupload URL ending in /Photos/u1/a.jpg gives key Photos/u1/a.jpg. If
        // no bucket matches, the prefix stays empty, indexOf returns 0, and the key becomes null.
        String bucket = "", prefix = "";
        if (url.startsWith(scheme + "rolocardupload")) {
            bucket = "rolocardupload";
            prefix = "Cards/";
        } else if (url.startsWith(scheme + "rolophotoupload")) {
            bucket = "rolophotoupload";
            prefix = "Photos/";
        } else if (url.startsWith(scheme + "nektphotoupload")) {
            bucket = "nektphotoupload";
            prefix = "Photos/";
        } else if (url.startsWith(scheme + "rolodevicelogs")) {
            bucket = "rolodevicelogs";
            prefix = "Devicelogs/";
        } else if (url.startsWith(scheme + "nektdevicelogs")) {
            bucket = "nektdevicelogs";
            prefix = "Devicelogs/";
        } else if (url.startsWith(scheme + "roloattachments")) {
            bucket = "roloattachments";
            prefix = "Notes/";
        } else if (url.startsWith(scheme + "rolotestattach")) {
            bucket = "rolotestattach";
            prefix = "Notes/";
        }

        // Now get key from url for download
        int fileBenginIndex = url.indexOf(prefix);
        // A prefix that does not occur in the URL gives -1, which also yields a null key.
        if (fileBenginIndex > 0)
            url = url.substring(fileBenginIndex);
        else url = null;

        return new String[]{bucket, url};

    }

    private com.amazonaws.auth.CognitoCachingCredentialsProvider createCredentialsProvider() {

        // The account id is null here; the identity id and token come from the sync manager
        // through CachedIdentityProvider.refresh().
        CachedIdentityProvider cdip = new CachedIdentityProvider(null, identityPoolId, Regions.AP_SOUTH_1);

        // The Facebook SDK's stored application context serves as the Android context that the
        // provider caches credentials in.
        return new CognitoCachingCredentialsProvider(
                FacebookSdk.getApplicationContext(), // application context
                cdip,    // our developerProvider instance
                Regions.AP_SOUTH_1);   // identity pool region

    }


    // Return url of uploaded file in s3
    public String upload(String path, int type) {
        String url = null;
        File f = new File(path);
        String targetInfo[] = buildUploadTarget(type, f);

        // Directories and paths that do not exist are rejected before any network work, and null
        // is returned.
        if (f.isDirectory() || !f.exists()) {
            Utilities.log(5, "S3-upload: File invalid to upload " + path);
            return url;
        }

        try {

            AmazonS3Client s3c = createS3Client();
            String bucket = targetInfo[0];
            String key = targetInfo[1];

            // Any exception from the client or the transfer is caught below and leaves url null,
            // so null is the only failure signal callers get.
            s3c.putObject(bucket, key, f);

            // complete url of the uploaded object
            url = scheme + bucket + "." + s3Host + key;

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "S3-upload " + e.getLocalizedMessage());
        }

        return url;
    }


    // Returns if url is s3 url
    public boolean isS3Url(String url) {

        // A null or empty string is never treated as an S3 URL.
        if (Utilities.isEmpty(url))
            return false;

        for (String bucket : buckets) {
            if (url.startsWith(scheme + bucket))
                return true;
        }

        return false;
    }

    public boolean download(String destPath, String url, int databaseId) {
        boolean whetherDownloaded = false;
        new ArrayList<>();
        String[] params = parseUrl(url);

        String bucketName = params[0];
        String key = params[1];
        // databaseId is used only in log messages.
        Utilities.log(5, "S3-Download: starting for " + databaseId + " " + url);
        // A URL with an unknown bucket, or one lacking its folder prefix, stops here before any
        // client is created.
        if (Utilities.isEmpty(bucketName) || Utilities.isEmpty(key)) {
            Utilities.log(5, "S3-Download: failed for  |" + params[0] + "|" + params[1]);
            return false;
        } else { // Lets start download

            GetObjectRequest getreq = new GetObjectRequest(bucketName, key);
            S3Object getresp = null;
            AmazonS3Client s3c = createS3Client();
            try {
                // A failed request, for example a missing object or a credentials error, makes the
                // method return false at once.
                getresp = s3c.getObject(getreq);
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "S3-Download " + e.getLocalizedMessage());
                return false;
            }

            if (getresp != null) {
                InputStream is = null;
                is = new BufferedInputStream(getresp.getObjectContent(), 8 * 1024);  // buffer bytes

                FileOutputStream fOut = null;

                try {
                    // The destination is truncated first, and then 8 KB chunks are copied until
                    // read reports end of stream.
                    fOut = new FileOutputStream(destPath, false); // overwrites any existing file
                    byte[] buf = new byte[8 * 1024]; // 8K buffer
                    int len;

                    while ((len = is.read(buf)) > 0) {
                        fOut.write(buf, 0, len);
                    }

                    is.close();
                    fOut.close();
                    // This is set only after both streams close without error. An exception during
                    // the copy or the close returns false, and a partial file may remain at
                    // destPath.
                    whetherDownloaded = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    whetherDownloaded = false;
                }

            }
        }

        return whetherDownloaded;
    }
}
