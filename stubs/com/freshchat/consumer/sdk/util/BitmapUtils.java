// Stand-in for the Freshchat SDK's BitmapUtils (com.freshchat.consumer.sdk.util), missing from the kept
// SDK sources: crops a bitmap to a circle (avatars) and, as a Picasso transformation must, recycles the source.
package com.freshchat.consumer.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap getCircularBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        if (square != source) {
            square.recycle();
        }
        source.recycle();
        return output;
    }
}
