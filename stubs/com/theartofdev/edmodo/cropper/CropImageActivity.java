/* Stand-in for com.theartofdev.edmodo.cropper (android-image-cropper; not served by the registry here): the members Rolo calls. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen. The stand-in crops nothing: it copies the source image to the output uri (when
 * one was given) and returns it at once.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Uri output = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_OUTPUT);
        try {
            Uri cropped = source;
            if (output != null && !output.equals(source)) {
                copy(source, output);
                cropped = output;
            }
            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(cropped));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void copy(Uri from, Uri to) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(from);
             OutputStream out = getContentResolver().openOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
