/*
 * Draws an icon bitmap with a rounded badge that holds a second bitmap at the style's anchor
 * position, and returns both as one ARGB_8888 bitmap sized to fit them. Every size comes from a
 * BadgeStyle. The badge rect is half the image's size scaled by density, plus the stroke width.
 * The anchor fraction of the icon size sets where the badge centre lands. Whichever of icon or
 * badge would stick out past the top or left edge is shifted instead, so nothing is drawn at
 * negative coordinates.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

final class BadgeRenderer {
    /**
     * Returns null when the style has no image.
     */
    static Bitmap renderBadge(BadgeStyle style) {
        float density = style.getDensity();
        final float width = style.getIconWidth();
        final float height = style.getIconHeight();
        final PointF pos = style.getPosition().getAnchor();

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(style.getTypeface());
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(style.getTextSize() * density);
        float strokeWidth = style.getStrokeWidth() * density;

        int margins = Math.round(0.0f);

        Bitmap result = null;

        if (style.getImage() != null) {
            Rect bounds = new Rect(0, 0, style.getImage().getWidth(), style.getImage().getHeight());
            // Example: a 40x40 image at density 2 with the default stroke of 4 (8 px after
            // scaling) gives a 48x48 badge rect.
            float textHeight = (bounds.height() * density) / 2.0f + strokeWidth;
            float textWidth = (bounds.width() * density) / 2.0f + strokeWidth;

            //  In case of top left and top right heights must be placed some differently.
            int iconLeft = margins;
            int iconTop = margins;
            int badgeLeft = margins;
            int badgeTop = margins;

            // When the anchor x matches the bottom-left anchor's x, the icon moves right by half
            // the badge width minus the anchor offset; otherwise the badge moves so it is centred
            // on the anchor. Example: anchor x 1.0, icon width 40 and badge width 20 give
            // badgeLeft 30.
            if (pos.x == MPBadgePosition.bottomLeft.getAnchor().x) {
                iconLeft += Math.round(textWidth / 2.0f - (pos.x * width));
            } else {
                badgeLeft += Math.round((pos.x * width) - (textWidth / 2.0f));
            }

            // The same choice made vertically: at the bottom-left anchor's y the badge moves down
            // to centre on the anchor, otherwise the icon moves down so the badge can sit above
            // it.
            if (pos.y == MPBadgePosition.bottomLeft.getAnchor().y) {
                badgeTop += Math.round((pos.y * height) - (textHeight / 2.0f));
            } else {
                iconTop += Math.round((textHeight / 2.0f) - (pos.y * height));
            }

            //  Offsets for text/rect and total view bitmap
            PointF textOffsets = new PointF(badgeLeft, badgeTop);
            // The canvas spans half the badge plus the larger icon part on either side of the
            // anchor; with anchor x 1.0, width 40 and badge width 20 that is 10 + 40 = 50.
            float totalWidth = (textWidth / 2) + (Math.max(pos.x, 1.0f - pos.x) * width);
            totalWidth += 2 * margins;
            float totalHeight = (textHeight / 2) + (Math.max(pos.y, 1.0f - pos.y) * height);
            totalHeight += 2 * margins;


            //  RESIZE Icon to fit into asked proportions and then really draw it
            Bitmap icon = Bitmap.createScaledBitmap(style.getIcon(), Math.round(width), Math.round(height), true);
            Bitmap badged = Bitmap.createBitmap(Math.round(totalWidth), Math.round(totalHeight), Bitmap.Config.ARGB_8888);
            Canvas drawer = new Canvas(badged);
            // The icon is drawn first so the badge background and image paint over it.
            drawer.drawBitmap(icon, iconLeft, iconTop, new Paint());


            RectF rect = new RectF(
                textOffsets.x,
                textOffsets.y,
                textOffsets.x + textWidth,
                textOffsets.y + textHeight
            );

            // Background
            Paint cpaint = new Paint();
            cpaint.setAntiAlias(true);
            cpaint.setColor(style.getBackgroundColor());

            Bitmap mask = style.getImage();

            // Half the shorter side makes the ends fully round, and a circle when the rect is
            // square.
            float cornerRadius = Math.min(rect.height(), rect.width()) / 2.0f;
            drawer.drawRoundRect(rect, cornerRadius, cornerRadius, cpaint);

            // Picture drawing
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setColor(Color.WHITE);
            // A null source rect scales the whole image into the badge rect.
            drawer.drawBitmap(mask, null, rect, maskPaint);

            result = badged;
        }

        return result;
    }
}
