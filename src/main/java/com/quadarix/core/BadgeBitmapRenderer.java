/*
 * Draws a count badge at the top-right of an icon bitmap and returns a new, larger bitmap holding
 * the icon plus the overhanging badge. withBadge sizes the badge from the icon through scaledSize,
 * then looks it up in a static cache keyed by count, then height, then width. It renders a red
 * circle with a white outline and white digits only on a miss. The cache holds weak references, so
 * a badge can disappear once nothing else holds it, and the whole cache is emptied after more than
 * 20 new entries.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class BadgeBitmapRenderer {
    /**
     * Nested lookup of count, then badge height, then badge width, ending in a weak reference to
     * the rendered badge; every call shares it.
     */
    private static final HashMap<Integer, SparseArray<SparseArray<WeakReference<Bitmap>>>> badgeCache = new HashMap<>();
    /**
     * Number of width slots filled since the last clear; once it is above 20, the next miss
     * empties the cache.
     */
    private static int badgeCounter;

    static Bitmap withBadge(@NonNull Bitmap bitmap, int count) {
        // Counts above 99 share the badge drawn for 99, so the text never has more than two
        // digits.
        count = Math.min(count, 99);
        MPIconSize badgeSize = scaledSize(bitmap.getWidth(), bitmap.getHeight());
        // Two-digit counts pass 10 instead of 15 to DisplayUtils.dpToPx, so wider text starts
        // smaller.
        int textSize = DisplayUtils.dpToPx(count > 9 ? 10 : 15);

        int width = badgeSize.getWidth();
        int height = badgeSize.getHeight();
        WeakReference<Bitmap> reference;
        Bitmap badge = null;

        // A hit needs every map level present and the weak referent still alive; the assignment
        // inside the condition sets badge only on that path.
        if ((badgeCache.get(count) != null) && (badgeCache.get(count).get(height) != null) &&
                (badgeCache.get(count).get(height).get(width) != null) &&
                ((badge = badgeCache.get(count).get(height).get(width).get()) != null)) {
            reference = badgeCache.get(count).get(height).get(width);
        } else {
            String countStr = count + "";

            Paint paint = new Paint();
            paint.setColor(Color.RED);
            Bitmap bitmapBadge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapBadge);

            canvas.drawCircle(width >> 1, width >> 1, width >> 1, paint);

            // Draw circle outline
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawCircle(width >> 1, width >> 1, (width >> 1) - 1, paint);

            TextPaint countPaint = new TextPaint();
            countPaint.setTextSize(textSize);
            countPaint.setColor(Color.WHITE);
            Rect countBounds = new Rect();
            countPaint.getTextBounds(countStr, 0, countStr.length(), countBounds);

            int textWidth = countBounds.width();
            int textHeight = countBounds.height();
            // Shrinks the text one step at a time while its measured height is at least half the
            // badge width, and stops at size 1 so the loop always ends.
            while (textHeight >= (width >> 1) && textSize != 1) {
                countPaint = new TextPaint();
                countPaint.setTextSize(textSize);
                countPaint.setColor(Color.WHITE);
                countBounds = new Rect();
                countPaint.getTextBounds(countStr, 0, countStr.length(), countBounds);
                textWidth = countBounds.width();
                textHeight = countBounds.height();
                textSize--;
            }
            // Centres the digits horizontally; a baseline at (height + textHeight) / 2 puts the
            // text box roughly in the vertical middle.
            canvas.drawText(countStr, (width - textWidth) >> 1, (height + textHeight) >> 1, countPaint);

            // The check runs before the new badge is stored, so a cleared cache still receives
            // this badge.
            if (badgeCounter > 20) {
                badgeCache.clear();
                badgeCounter = 0;
            }

            if (badgeCache.get(count) == null) {
                SparseArray<SparseArray<WeakReference<Bitmap>>> sparseHeight = new SparseArray<>();
                badgeCache.put(count, sparseHeight);
            }

            SparseArray<SparseArray<WeakReference<Bitmap>>> sparse = badgeCache.get(count);
            if (sparse != null && sparse.get(height) == null) {
                SparseArray<WeakReference<Bitmap>> sparseWidth = new SparseArray<>();
                sparse.put(height, sparseWidth);
            }

            WeakReference<Bitmap> badgeBitmap = new WeakReference<>(bitmapBadge);
            SparseArray<WeakReference<Bitmap>> sparseWidth = sparse.get(height);
            // An existing width slot is left as it is, so the counter only counts slots filled for
            // the first time.
            if (sparseWidth.get(width) == null) {
                sparseWidth.put(width, badgeBitmap);
                badgeCounter++;
            }

            reference = badgeBitmap;
            badge = bitmapBadge;
        }

        int origWidth = bitmap.getWidth(), origHeight = bitmap.getHeight();
        // For example, a 100x100 icon gives a 70x70 badge and a 135x135 output; the icon stays at
        // (0,0) and the badge goes to x = 135 - 70 = 65, y = 0, so 35 pixels of it lie past the
        // icon's right edge.
        MPIconSize scaledIconSize = scaledSize(origWidth, origHeight);
        // Extend bitmap with extra width/height, to preserve icon size.
        MPIconSize overlaySize = new MPIconSize(origWidth + (scaledIconSize.getWidth() >> 1), origHeight + (scaledIconSize.getHeight() >> 1));

        Bitmap overlayBitmap = Bitmap.createBitmap(overlaySize.getWidth(), overlaySize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);

        canvas.drawBitmap(bitmap, 0, 0, new Paint());
        canvas.drawBitmap(badge, overlayBitmap.getWidth() - badgeSize.getWidth(), 0, new Paint()); // Icon positioned at very top-right corner
        return overlayBitmap;
    }

    private static MPIconSize scaledSize(int iconWidth, int iconHeight) {
        float scale = .7f;
        // Truncates to whole pixels, e.g. 45 x 0.7 = 31.5 becomes 31.
        return new MPIconSize((int) (iconWidth * scale), (int) (iconHeight * scale));
    }
}
