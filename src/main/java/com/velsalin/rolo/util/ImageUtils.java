/*
 * Wraps Glide image loading for the app: into ImageViews, into custom targets that also tint a
 * background view, into notification RemoteViews, and into JPEG files on disk, plus a bitmap
 * shrinking helper. Every request uses the application context, so loads are not tied to an
 * activity's lifecycle. The load helpers pick a source the same way. A path under FileManager's
 * pictures or contact directory is loaded as a file URI keyed by its last-modified time, so an
 * edited file replaces its cached copy; anything else goes to Glide as a string URL. Requests
 * decode as bitmaps without animation and, except in saveImageToFile, center-crop.
 */
package com.velsalin.rolo.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.themes.ThemeColorResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

    /**
     * Shrinks a bitmap until its JPEG encoding fits within maxTotalSize bytes, and returns the
     * bitmap rather than the encoded bytes. The caller's quality applies only to the first encode.
     * Passing -1 returns the original bitmap unchanged.
     */
    public static Bitmap compressBitmap(final Bitmap originalBitmap, final int quality, long maxTotalSize) {
        //Compress image in loop until the total size is below the specific limit
        Bitmap bmp = originalBitmap;
        // Holds the encoded JPEG only so its byte count can be compared with the limit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        //Compress for the first time
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);

        //if no max size is given (-1), just compress once and return the bitmap
        if (maxTotalSize == -1) {
            return bmp;
        }

        // Example: a 4000x3000 bitmap over the limit becomes 2000x1500, then 1000x750, and so on
        // until out.size() is no larger than maxTotalSize. Each pass makes a new scaled bitmap and
        // leaves the original untouched.
        while (out.size() > maxTotalSize) {
            double ratio = 0.5;
            // The int cast truncates, so an odd side rounds down: 1001 * 0.5 = 500.5 gives 500.
            int nh = (int) (bmp.getHeight() * ratio);
            int nw = (int) (bmp.getWidth() * ratio);
            // Reset before re-encoding so the size check measures only the newest pass, not the
            // sum of all passes.
            out.reset();
            // halve the dimensions and compress again at quality 90
            bmp = Bitmap.createScaledBitmap(bmp, nw, nh, false);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return bmp;
    }

    /**
     * method for showing big image of an MMS receievd
     */
    public static void showMmsImageBig(Uri imageUri, ImageView imageView) {
        // A null URI is logged and nothing is loaded, leaving the view's current image in place.
        if (imageUri == null) {
            MmsHelper.logMms("ImageUtils:showMmsImageBigView: failed, null uri");
            return;
        }

        Context appContext = ApplicationNekt.getAppContext();
        // No override is given, so the image is decoded at the view's own measured size and
        // center-cropped to fill it.
        Glide.with(appContext).
                load(imageUri).
                asBitmap().centerCrop().dontAnimate().
                into(imageView);
    }

    /**
     * method for showing thumbnail image of an MMS
     * @param debug - true to include logs
     */
    public static void showMmsImageThumbnail(Uri imageUri, ImageView imageView, final ProgressBar progressBar, final boolean debug) {

        // Logged before the null check, so the debug line also records null URIs.
        if (debug) {
            MmsHelper.logMms("showMmsImageThumbnail: rendering uri=" + (imageUri == null ? "null" : imageUri.toString()));
        }

        if (imageUri == null) {
            MmsHelper.logMms("ImageUtils:showMmsImageThumbnail: failed, null uri");
            return;
        }

        Context appContext = ApplicationNekt.getAppContext();
        // Shown before the request and hidden in both listener callbacks, so it disappears on
        // success or on failure.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Decodes at a fixed 224x224 regardless of the view's size, keeping thumbnails small in
        // memory.
        Glide.with(appContext).
                load(imageUri).
                asBitmap().centerCrop().dontAnimate().
                override(224, 224).
                listener(new RequestListener<Uri, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                        MmsHelper.logMms("ImageUtils:showMmsImageThumbnail: exception loading uri=" + model + ", e=" + ((e != null) ? e.toString() : "unknown"));
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        // Returning false lets Glide carry on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (debug) {
                            MmsHelper.logMms("ImageUtils:showMmsImageThumbnail: showing image, bitmap_size=" + ((resource != null) ? resource.getByteCount() : "unknown.. resource null!"));
                        }
                        // Returning false lets Glide set the bitmap into the ImageView as usual;
                        // returning true would leave the view unchanged.
                        return false;
                    }
                }).
                into(imageView);
    }

    /**
     * clears the loaded image resources of the given image view
     */
    public static void clearImage(ImageView imageView) {
        // Cancels any pending load for this view and frees its resources, so a recycled view does
        // not later show an old image.
        Glide.clear(imageView);
    }

    /**
     * Loads into the view at width x height, choosing between a local file source and a URL
     * source.
     */
    public static void loadImage(String mURL, Context context, ImageView imageView, int width, int height) {
        String pictureDir = FileManager.getInstance().getPicturesDirPath();
        String ctcDir = FileManager.getInstance().getCtcDirPath();
        // The local branch needs a non-null pictures path and an mURL starting with either app
        // directory. A photo saved under the pictures directory takes this branch, while an http
        // URL goes to the else branch.
        if (pictureDir != null && (mURL.startsWith(pictureDir) || mURL.startsWith(ctcDir))) {
            File file = new File(mURL);
            // The lastModified signature makes a rewritten file at the same path load fresh
            // instead of reusing the cached bitmap. A missing file yields lastModified 0.
            Glide.with(ApplicationNekt.getAppContext())
                    .load(Uri.fromFile(file))
                    .asBitmap().centerCrop()
                    .signature(new StringSignature(String.valueOf(file.lastModified())))
                    .dontAnimate()
                    .override(width, height)
                    .into(imageView);
        } else {
            // Other sources are cached under the URL string alone.
            Glide.with(ApplicationNekt.getAppContext())
                    .load(mURL)
                    .asBitmap().centerCrop().dontAnimate()
                    .override(width, height)
                    .into(imageView);
        }
    }

    /**
     * Loads the same way as loadImage, with the same file-or-URL choice and sizing.
     */
    public static void loadImageWithHolder(String mURL, Context context, ImageView imageView, int width, int height, View progressContainer) {

        String pictureDir = FileManager.getInstance().getPicturesDirPath();
        String ctcDir = FileManager.getInstance().getCtcDirPath();
        if (pictureDir != null && (mURL.startsWith(pictureDir) || mURL.startsWith(ctcDir))) {
            File file = new File(mURL);
            Glide.with(ApplicationNekt.getAppContext())
                    .load(Uri.fromFile(file))
                    .asBitmap().centerCrop()
                    .signature(new StringSignature(String.valueOf(file.lastModified())))
                    .dontAnimate()
                    .override(width, height)
                    .into(imageView);
        } else {
            Glide.with(ApplicationNekt.getAppContext())
                    .load(mURL)
                    .asBitmap().centerCrop().dontAnimate()
                    .override(width, height)
                    .into(imageView);
        }
    }

    /**
     * Loads into a custom target that writes the bitmap into imageView itself. It tints background
     * with a theme colour whether the load succeeds or fails, and isAdd picks the add-contact
     * overlay colour attribute.
     */
    public static void loadProfileImage(String mURL, Context context, final ImageView imageView, int width, int height, final View background, final boolean isAdd) {

        String pictureDir = FileManager.getInstance().getPicturesDirPath();
        String ctcDir = FileManager.getInstance().getCtcDirPath();
        if (pictureDir != null && (mURL.startsWith(pictureDir) || mURL.startsWith(ctcDir))) {
            File file = new File(mURL);
            Glide.with(ApplicationNekt.getAppContext())
                    .load(Uri.fromFile(file))
                    .asBitmap().centerCrop()
                    .signature(new StringSignature(String.valueOf(file.lastModified())))
                    .dontAnimate()
                    .override(width, height)
                    .into(new Target<Bitmap>() {
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The colour is resolved against the background view's own theme, so
                            // it follows that view's context rather than the application's.
                            background.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor(isAdd ? "profile_image_overlay_color_add_ctc" : "profile_image_overlay_color", background.getContext().getTheme()));
                            imageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {}

                        // Left empty because override(width, height) already fixes the size, so
                        // Glide does not wait on this callback.
                        @Override
                        public void getSize(SizeReadyCallback callback) {}

                        @Override
                        public void setRequest(Request request) {}

                        // On failure only the overlay colour is set; the image view keeps whatever
                        // it showed before.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            background.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor(isAdd ? "profile_image_overlay_color_add_ctc" : "profile_image_overlay_color", background.getContext().getTheme()));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {}

                        @Override
                        public void onStart() {}

                        @Override
                        public void onStop() {}

                        @Override
                        public void onDestroy() {}
                    });
        } else {
            // Same target behaviour as the local branch, for a URL source without a file
            // signature.
            Glide.with(ApplicationNekt.getAppContext())
                    .load(mURL)
                    .asBitmap().centerCrop().dontAnimate()
                    .override(width, height)
                    .into(new Target<Bitmap>() {
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            background.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor(isAdd ? "profile_image_overlay_color_add_ctc" : "profile_image_overlay_color", background.getContext().getTheme()));
                            imageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {}

                        @Override
                        public void getSize(SizeReadyCallback callback) {}

                        @Override
                        public void setRequest(Request request) {}

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            background.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor(isAdd ? "profile_image_overlay_color_add_ctc" : "profile_image_overlay_color", background.getContext().getTheme()));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {}

                        @Override
                        public void onStart() {}

                        @Override
                        public void onStop() {}

                        @Override
                        public void onDestroy() {}
                    });
        }
    }

    /**
     * Loads an image into one ImageView inside a notification's RemoteViews. The
     * NotificationTarget sets the bitmap on imageId and re-posts the notification under
     * notificationId so the change appears.
     */
    public static void loadNotificationImage(String mURL, RemoteViews remoteView, int imageId, int notificationId,
                                             Notification notification, int width, int height) {

        String pictureDir = FileManager.getInstance().getPicturesDirPath();
        String ctcDir = FileManager.getInstance().getCtcDirPath();

        // Built before the source is chosen, so both branches share one target.
        NotificationTarget notificationTarget = new NotificationTarget(ApplicationNekt.getAppContext(),
                remoteView,
                imageId,
                notification,
                notificationId);

        if (pictureDir != null && (mURL.startsWith(pictureDir) || mURL.startsWith(ctcDir))) {
            File file = new File(mURL);
            Glide.with(ApplicationNekt.getAppContext())
                    .load(Uri.fromFile(file))
                    .asBitmap().centerCrop().dontAnimate()
                    .signature(new StringSignature(String.valueOf(file.lastModified())))
                    .override(width, height)
                    .into(notificationTarget);
        } else {
            Glide.with(ApplicationNekt.getAppContext())
                    .load(mURL)
                    .asBitmap().centerCrop().dontAnimate()
                    .override(width, height)
                    .into(notificationTarget);
        }
    }

    /**
     * Fetches url at imageWidth x imageHeight, writes it to filePath as a quality-100 JPEG and
     * reports the path through onInputChanged. A load or write failure calls onInputCleared
     * instead. The method returns at once, results arrive later on the main thread, and the
     * listener may be null.
     */
    public static void downloadImage(final String url, final String filePath, final Listeners.InputListener inputListener, final int imageWidth, final int imageHeight) {

        Utilities.log(5, "Image download Start: from url " + url + " to Local url :" + filePath);

        // Glide's into() must run on the main thread, so the request is posted there, which lets
        // callers invoke this method from any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Glide.with(ApplicationNekt.getAppContext())
                        .load(url)
                        .asBitmap().centerCrop().dontAnimate()
                        .override(imageWidth, imageHeight)
                        .into(new Target<Bitmap>() {
                            @Override
                            public Request getRequest() {
                                return null;
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                try {
                                    // Overwrites any existing file at filePath.
                                    FileOutputStream out = new FileOutputStream(filePath);
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.close();
                                    if (inputListener != null) {
                                        // The listener is told only after the file is written and
                                        // closed.
                                        inputListener.onInputChanged(filePath);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Utilities.log(5, "Image loading error : " + e.toString());
                                    if (inputListener != null) {
                                        inputListener.onInputCleared();
                                    }
                                }
                            }

                            @Override
                            public void onLoadStarted(Drawable drawable) {}

                            @Override
                            public void getSize(SizeReadyCallback callback) {}

                            @Override
                            public void setRequest(Request request) {}

                            // Network or decode failures land here, apart from the write failures
                            // caught above, but both report onInputCleared.
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                Utilities.log(5, " Image loaded failed .....");
                                if (inputListener != null) {
                                    inputListener.onInputCleared();
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable drawable) {}

                            @Override
                            public void onStart() {}

                            @Override
                            public void onStop() {}

                            @Override
                            public void onDestroy() {}
                        });
            }
        };
        // Only the start of the request is posted; the method does not wait for it.
        mainHandler.post(myRunnable);


    }

    /*
     * Method to download and Save image to a file synchronously.
     * */
    public static boolean saveImageToFile(String url, String filePath, final int imageWidth, final int imageHeight) {

        // Blocks the calling thread until Glide delivers the bitmap, so this belongs on a
        // background thread.
        try {
            // A current-time signature gives every call a distinct cache key, so no earlier cached
            // result is reused. fitCenter keeps the whole image inside imageWidth x imageHeight
            // without cropping.
            Bitmap bitmap = (Bitmap) Glide.with(ApplicationNekt.getAppContext())
                    .load(url)
                    .asBitmap()
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .fitCenter()
                    .into(imageWidth, imageHeight)
                    .get();
            // Written as a quality-100 JPEG, overwriting any existing file.
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // True only when the bitmap was both fetched and written. Any exception, including a
            // failed load thrown by get(), leads to false.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Image loading error : " + e.toString());
        }

        return false;
    }

    /**
     * Same source choice, signature and sizing as loadImage.
     */
    public static void loadImageUncached(String mURL, Context context, ImageView imageView, int width, int height) {
        String pictureDir = FileManager.getInstance().getPicturesDirPath();
        String ctcDir = FileManager.getInstance().getCtcDirPath();
        if (pictureDir != null && (mURL.startsWith(pictureDir) || mURL.startsWith(ctcDir))) {
            File file = new File(mURL);
            Glide.with(ApplicationNekt.getAppContext())
                    .load(Uri.fromFile(file))
                    .asBitmap().centerCrop().dontAnimate()
                    .signature(new StringSignature(String.valueOf(file.lastModified())))
                    .override(width, height)
                    .into(imageView);
        } else {
            Glide.with(ApplicationNekt.getAppContext())
                    .load(mURL)
                    .asBitmap().centerCrop().dontAnimate()
                    .override(width, height)
                    .into(imageView);
        }

    }

}
