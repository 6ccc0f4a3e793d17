package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class ImageLoader {
    // volatile is needed for double-checked locking, so other threads never see a partly
    // constructed instance.
    static volatile ImageLoader instance;
    private final Context context;
    private final Picasso picasso;

    private ImageLoader(Context context) {
        this.context = context;
        this.picasso = Picasso.with(context);
    }

    /**
     * Gets instance of image loader class
     */
    public static ImageLoader getInstance(Context context) {
        // The unlocked check avoids synchronizing on every call. The locked check stops two
        // threads from both creating an instance.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    // Only the first caller's context is used. Later context arguments are
                    // ignored.
                    instance = new Builder(context).build();
                }
            }
        }

        return instance;
    }

    /**
     * Image loader builder
     */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            // Holding the application context keeps the singleton from retaining an Activity.
            this.context = context.getApplicationContext();
        }

        /**
         * Invoke this method to create instance of image loader
         */
        public ImageLoader build() {
            Context context = this.context;

            return new ImageLoader(context);
        }
    }

    /**
     * Request builder for image loading
     */
    public static class RequestBuilder {
        private final ImageLoader loader;
        private final Uri uri;
        private int targetWidth, targetHeight;
        private boolean centerInside;
        private boolean circle;

        public RequestBuilder(ImageLoader loader, Uri uri) {
            this.loader = loader;
            this.uri = uri;
        }

        /**
         * Set target image size
         *
         * @param targetWidth  width of the image
         * @param targetHeight height of the image
         * @return request builder
         */
        public RequestBuilder resize(int targetWidth, int targetHeight) {
            // Defaults to centerInside.
            return resize(targetWidth, targetHeight, true);
        }

        /**
         * @param targetWidth  width of the image
         * @param targetHeight height of the image
         * @param centerInside use center inside on image view is this is true
         * @return request builder
         */
        public RequestBuilder resize(int targetWidth, int targetHeight, boolean centerInside) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.centerInside = centerInside;
            return this;
        }

        /**
         * Crops the image into a circle
         *
         * @return request builder
         */
        public RequestBuilder circle() {
            this.circle = true;
            return this;
        }

        /**
         * Fetches the request to cache only
         */
        public void fetch() {
            // Warms the cache only. Resize and circle settings are not applied here.
            loader.getPicasso().load(uri).fetch();
        }

        /**
         * Retrieves bitmap from cache/download
         */
        public Bitmap get() {
            try {
                // Blocks until loaded, so Picasso refuses to run this on the main thread. Resize
                // and circle are not applied, and an IOException yields null.
                return loader.getPicasso().load(uri).get();
            } catch (IOException e) {
                ErrorLogger.logException(e);
                return null;
            }
        }

        /**
         * Places the image in specified imageview
         */
        public void into(ImageView target) {
            if (target == null) {
                throw new IllegalArgumentException("Target must not be null.");
            }

            RequestCreator requestCreator = loader.getPicasso().load(uri);
            // Skipped when both sizes are 0. A single 0 lets Picasso keep the aspect ratio.
            if (targetHeight != 0 || targetWidth != 0) {
                requestCreator.resize(targetWidth, targetHeight);
                // Picasso requires resize before centerInside, which is why this is nested.
                if (centerInside) {
                    requestCreator.centerInside();
                }
            }

            if (circle) {
                requestCreator.transform(new CircleTransform());
            }

            requestCreator.into(target);
        }
    }

    /**
     * Creates an instance of request builder with image uri specified as string.
     *
     * @param path path string
     * @return request builder
     */
    public RequestBuilder load(String path) {
        // Blank paths are rejected before parsing.
        if (path == null || path.trim().length() == 0) {
            throw new IllegalArgumentException("Path must not be empty.");
        }
        return load(Uri.parse(path));
    }

    /**
     * Creates an instance of request builder with image uri specified as android.net.uri
     *
     * @param uri uri instance
     * @return request builder
     */
    public RequestBuilder load(Uri uri) {
        return new RequestBuilder(this, uri);
    }

    Picasso getPicasso() {
        return picasso;
    }

}
