/*
 * Turns image streams and drawable resources into bitmaps and resizes bitmaps. createIconBitmap
 * loads a drawable through the application context held by QuadaRix and passes a mutated drawable
 * to drawableToBitmap. drawableToBitmap tints it, can fit its intrinsic aspect ratio inside the
 * target size, and renders it into a new ARGB_8888 bitmap. scaleBitmap keeps the input unless the
 * size changes by more than two pixels on some axis.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.InputStream;

final class BitmapUtils {
    /**
     * Decodes the whole stream with BitmapFactory, which gives null when the data cannot be
     * decoded.
     */
    static Bitmap decodeBitmapStream(final InputStream decodeStream, final String url) {
        MPConstants.URL_PATTERN.matcher(url).matches();
        return BitmapFactory.decodeStream(decodeStream);
    }

    /**
     * Returns null while QuadaRix has no context.
     */
    static Bitmap createIconBitmap(final int drawableId, final int tintColor, final int width, final int height, final boolean unscaleable, final boolean preserveAspectRatio) {
        final Context appContext = QuadaRix.getContext();
        if (null == appContext)
            return null;

        Drawable drawable = ResourcesCompat.getDrawable(appContext.getResources(), drawableId, appContext.getTheme());
        // mutate() keeps the tint applied later from spreading to other drawables loaded from the
        // same resource.
        return drawableToBitmap(drawable.mutate(), tintColor, width, height, preserveAspectRatio);
    }

    /* package */
    static Bitmap drawableToBitmap(final Drawable drawable, final int tintColor, final int width, final int height, final boolean preserverAspectRatio) {
        Bitmap bitmap = null;

        if (drawable != null) {
            // A tint of 0 means no tint, so fully transparent black cannot be requested as a tint.
            if (tintColor != 0) {
                DrawableCompat.setTint(drawable, tintColor);
            }

            int scaledWidth = width;
            int scaledHeight = height;
            if (preserverAspectRatio) {
                int drawableIntrinsicWidth = drawable.getIntrinsicWidth();
                int drawableIntrinsicHeight = drawable.getIntrinsicHeight();

                // Compares the aspect ratios to find the axis that limits the fit. Example: target 100x50
                // with a 20x20 drawable is limited by height, so height 50 is kept and width becomes 50.
                if ((long) drawableIntrinsicWidth * height > (long) drawableIntrinsicHeight * width) {
                    // Width-limited case, e.g. target 100x50 with a 40x10 drawable: 40*50 >
                    // 10*100, so width stays 100 and height becomes 100*10/40 = 25.
                    scaledWidth = width;
                    scaledHeight = (int) ((float) scaledWidth * (drawableIntrinsicHeight / (float) drawableIntrinsicWidth));
                } else {
                    scaledHeight = height;
                    scaledWidth = (int) ((float) scaledHeight * (drawableIntrinsicWidth / (float) drawableIntrinsicHeight));
                }
            }

            // Without aspect preservation the bitmap takes exactly the requested size, and the
            // drawable is stretched over the whole canvas.
            bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    static Bitmap scaleBitmap(final Bitmap bitmap, final int oldWidth, final int oldHeight, final int newWidth, final int newHeight) {
        // Sizes within two pixels of the old ones on both axes count as unchanged: 100x100 to
        // 101x100 returns the same bitmap, while 100x100 to 110x100 is rescaled with filtering.
        boolean bitMapImage = !(-2 <= newWidth - oldWidth && newWidth - oldWidth <= 2 &&
                -2 <= newHeight - oldHeight && newHeight - oldHeight <= 2);

        if (bitMapImage && (newWidth != oldWidth || newHeight != oldHeight)) {
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } else {
            return bitmap;
        }
    }
}
