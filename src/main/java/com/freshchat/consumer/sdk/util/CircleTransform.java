/*
 * Picasso transformation that crops each loaded bitmap to a circle through BitmapUtils, reporting
 * a fixed key Picasso uses to cache the result.
 */
package com.freshchat.consumer.sdk.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap bitmapSquare) {
        return BitmapUtils.getCircularBitmap(bitmapSquare);
    }

    @Override
    public String key() {
        return "circularly_cropped_bitmap";
    }
}
