package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.Locale;

/**
 * Static helpers that draw availability, number, percentage and text badges as ARGB_8888 bitmaps.
 */
public class MPLiveBadge {

    /**
     * Shared by every default paint and loaded once, when the class is first initialized.
     */
    private static final Typeface defaultTypeface = Typeface.createFromFile("/system/fonts/DroidSans.ttf");

    /**
     * Generates an availability icon consisting of a colored round background and a default icon
     *
     * @param bmpWidth              Icon bitmap width
     * @param bmpHeight             Icon bitmap height
     * @param isAvailable           Boolean Flag for the availability state
     * @return Bitmap               The state icon
     */
    public static Bitmap getAvailabilityBadge(int bmpWidth, int bmpHeight, boolean isAvailable) {

        Bitmap availabilityIcon;

        // Initialize the icon bitmap
        if (isAvailable) {
            availabilityIcon = BitmapUtils.createIconBitmap(R.drawable.misdk_baseline_check_24dp, 0, bmpWidth, bmpHeight, true, false);
        } else {
            availabilityIcon = BitmapUtils.createIconBitmap(R.drawable.misdk_baseline_closed_24, 0, bmpWidth, bmpHeight,true, false);
        }

        // Create the badge surface
        final Bitmap badge = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        final Paint p = new Paint();

        p.setAntiAlias(true);
        if (isAvailable) {
            p.setColor(Color.parseColor("#2a844e"));
        } else {
            p.setColor(Color.parseColor("#DE1B1B"));
        }

        // Draw the availability icon on a round rectangle in the state color
        final float radius = Math.min(bmpWidth, bmpHeight) / 2.0f;
        final Canvas canvas = new Canvas(badge);
        canvas.drawRoundRect(new RectF(0, 0, bmpWidth, bmpHeight), radius, radius, p);
        // The icon is drawn at the origin at full badge size, using the fill paint.
        canvas.drawBitmap(availabilityIcon, 0, 0, p);

        return badge;
    }


    /**
     *
     * The availability badge is used when preparing the appearnce of a marker icon. It combines the marker
     * icon with a status icon: a check on green for available and a closed sign on red
     * for not available.
     *
     * @param bitmap             The marker icon
     * @param iconWidth          The width of the marker icon
     * @param iconHeight         The height of the marker icon
     * @param badgePosition      The position of the badge in relation to the marker icon
     * @param isAvailable        Flag for the availability state
     * @return Bitmap            The badged marker icon
     */
    public static Bitmap getBadgedAvailabilityIcon(Bitmap bitmap, int iconWidth, int iconHeight, MPBadgePosition badgePosition, boolean isAvailable) {

        if (null == bitmap) {
            return null;
        }

        // Without a map control there is no badge, and nothing is drawn.
        if (QuadaRix.getInstance().getMapControl() == null)
            return null;

        // The status glyph is always 20x20 pixels, whatever iconWidth and iconHeight are.
        int checkSize = 20;
        int iconBgColor = Color.parseColor("#2a844e");

        if (!isAvailable) {
            iconBgColor = Color.parseColor("#DE1B1B");
        }

        Bitmap statusIcon;
        if (isAvailable) {
            statusIcon = BitmapUtils.createIconBitmap(R.drawable.misdk_baseline_check_24dp, 0, checkSize, checkSize, true, true);
        } else {
            statusIcon = BitmapUtils.createIconBitmap(R.drawable.misdk_baseline_closed_24, 0, checkSize, checkSize, true, true);
        }


        BadgeStyle.BadgeStyleBuilder builder = new BadgeStyle.BadgeStyleBuilder(bitmap, statusIcon)
                .setPosition(badgePosition)
                .setIconWidth(iconWidth)
                .setIconHeight(iconHeight)
                .setBackgroundColor(iconBgColor);

        BadgeStyle style = new BadgeStyle(builder);
        return BadgeRenderer.renderBadge(style);
    }


    /**
     * Like getNaturalNumericBadge, but returns a percentage badge, e.g. "37%".
     *
     * @param value            The numerator in the percentage
     * @param total            the denominator in the percentage
     * @param decimals         The number of decimals in the rendered percentage
     * @param textPaint        the TextPaint to draw with (can be null)
     * @param textColor        the badge background color (can be null)
     * @return                 a Bitmap ready for use
     */
    public static Bitmap getFractionAsPercentageBadge(final double value, final double total, final int decimals, final TextPaint textPaint, final Integer textColor) {
        TextPaint p = new TextPaint();
        p.setAntiAlias(true);
        p.setTypeface(defaultTypeface);
        p.setColor(Color.WHITE);
        p.setTextSize(10.0f);

        // For example, value 3, total 8 and decimals 1 give "37.5%". A total of 0 gives infinity
        // or NaN (0/0), and both render as ∞%.
        double percent = (value/total)*100;
        // Locale.ROOT keeps '.' as the decimal separator on every device locale.
        String pct = String.format(Locale.ROOT, "%."+decimals+"f", percent) + "%";
        int black = Color.BLACK;
        if ( percent != Double.NEGATIVE_INFINITY &&
                percent != Double.POSITIVE_INFINITY &&
                !Double.isNaN(percent)) {
            return MPLiveBadge.getTextBadge(pct, textPaint == null ? p : textPaint, textColor != null ? textColor : black);
        } else {
            pct = "\u221e%";
            return MPLiveBadge.getTextBadge(pct, textPaint == null ? p : textPaint, textColor != null ? textColor : black);
        }
    }

    /**
     * Like getTextBadge, but uses a counting number. E.g. "3"
     *
     * @param counter          The number to use
     * @param textPaint        the TextPaint to draw with (can be null)
     * @param textColor        the badge background color (can be null)
     * @return                 a Bitmap ready for use
     */
    public static Bitmap getNaturalNumericBadge(final int counter, final TextPaint textPaint, final Integer textColor) {
        TextPaint p = new TextPaint();
        p.setAntiAlias(true);
        p.setTypeface(defaultTypeface);
        p.setColor(Color.WHITE);
        p.setTextSize(10.0f);

        String count = Integer.toString(counter);
        int black = Color.BLACK;

        // Zero and negative counts draw a dash glyph on a fixed 30x30 badge, and textPaint is
        // ignored. The corner radius of 30 is clamped, so the badge is a circle.
        if (counter <= 0) {
            final Bitmap dash = BitmapUtils.createIconBitmap(R.drawable.misdk_baseline_dash_24, 0, 30, 30, true, false);
            final Bitmap badge = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            final Paint transparent = new Paint();
            transparent.setAntiAlias(true);
            if (textColor == null) {
                transparent.setColor(Color.BLACK);
            } else {
                transparent.setColor(textColor);
            }
            final Canvas canvas = new Canvas(badge);
            canvas.drawRoundRect(new RectF(0, 0, 30, 30), 30, 30, transparent);
            canvas.drawBitmap(dash, 0, 0, transparent);
            return badge;
        } else {
            return MPLiveBadge.getTextBadge(count, textPaint == null ? p : textPaint, textColor != null ? textColor : black);
        }
    }

    /**
     * Create a badge, with custom text and color
     *
     * @param text             The text to print
     * @param textPaint        the TextPaint to draw with (can be null)
     * @param textColor        the badge background color (can be null)
     * @return                 a Bitmap ready for use
     */
    public static Bitmap getTextBadge(final String text, final TextPaint textPaint, final Integer textColor) {

        TextPaint p = textPaint;
        if (p == null) {
            p = new TextPaint();
            p.setAntiAlias(true);
            p.setTypeface(defaultTypeface);
            p.setColor(Color.WHITE);
            p.setTextSize(10.0f);
        }

        Paint transparent = new Paint();
        transparent.setAntiAlias(true);

        if (textColor == null) {
            transparent.setColor(Color.BLACK);
        } else {
            transparent.setColor(textColor);
        }

        Rect textBounds = new Rect();
        p.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();
        // The average glyph width is used as padding of one letter on each side. For example, 3
        // characters 30 px wide give letterWidth 10 and badgeWidth 50.
        int letterWidth = text.isEmpty() ? 0 : textWidth / text.length();

        int badgeWidth =  textWidth + 2 * letterWidth;
        // The height is 1.5 times the text height, and both sizes are then raised to at least 40
        // px.
        int badgeHeight = (int)(1.5 * textBounds.height() );

        badgeWidth = Math.max(badgeWidth, 40);
        badgeHeight = Math.max(badgeHeight , 40);

        Bitmap badge = Bitmap.createBitmap(badgeWidth, badgeHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(badge);
        final float radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2.0f;
        canvas.drawRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), radius, radius, transparent);

        // Center the text within the Canvas
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);
        final int iconWidth = bounds.width();
        // Vertical centring uses the height of "|" rather than the text's own. This gives every
        // string the same baseline. For example, a canvas 40 high with a bar 12 high gives
        // baseline 26.
        p.getTextBounds("|", 0, 1, bounds);
        final int bhght = bounds.height();

        canvas.drawText(text,
                ((float) Math.floor(canvas.getWidth() / 2.0) - (float) Math.floor(iconWidth / 2.0)),
                (((float) Math.floor(canvas.getHeight() / 2.0) + (float) Math.floor(bhght / 2.0))),
                p);

        return badge;
    }

}
