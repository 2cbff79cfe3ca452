/*
 * Holds the badge drawing values that BadgeRenderer reads, filled once from a BadgeStyleBuilder.
 * The builder's constructor holds every default, and its setters change only a few of them. Units
 * are mixed: icon width and height are pixels from the start, while stroke width and text size
 * stay unscaled and are multiplied by the stored density at render time.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

// Constructed through the BadgeStyle.BadgeStyleBuilder class
final class BadgeStyle {
    // Drawing parameters
    private final float strokeWidth;
    /**
     * Holds the badge background colour; getBackgroundColor and the builder's setBackgroundColor
     * both use this field.
     */
    private final int textColor;

    // Font parameters
    private final MPBadgePosition position;
    private final float textSize;
    private final float density;
    private final Bitmap image;
    private final Typeface typeface;
    private final int iconWidth;
    private final int iconHeight;
    private final Bitmap icon;

    /**
     * Values are taken from the builder once, so later builder calls do not change this style,
     * though both keep references to the same bitmaps and typeface.
     */
    BadgeStyle(BadgeStyleBuilder builder) {
        this.strokeWidth = builder.strokeWidth;
        this.textColor = builder.textColor;
        this.typeface = builder.typeface;
        this.position = builder.position;
        this.textSize = builder.textSize;
        this.density = builder.density;
        this.image = builder.image;
        this.iconWidth = builder.iconWidth;
        this.iconHeight = builder.iconHeight;
        this.icon = builder.icon;

    }

    public final int getBackgroundColor() {
        return textColor;
    }

    public final Typeface getTypeface() {
        return typeface;
    }

    public final Bitmap getImage() {
        return image;
    }

    public final float getStrokeWidth() {
        return strokeWidth;
    }

    public final MPBadgePosition getPosition() {
        return position;
    }

    public final float getDensity() {
        return density;
    }

    public final float getTextSize() {
        return textSize;
    }

    public final Bitmap getIcon() {
        return icon;
    }

    /**
     * In pixels, unlike stroke width and text size.
     */
    final int getIconWidth() {
        return iconWidth;
    }

    final int getIconHeight() {
        return iconHeight;
    }

    static final class BadgeStyleBuilder {
        // Badge icon Drawing parameters
        private Bitmap icon;
        private float strokeWidth;
        private int textColor;
        private float density;
        private Bitmap image;
        private int iconWidth;
        private int iconHeight;


        // Badge text Font parameters
        private Typeface typeface;
        private MPBadgePosition position;
        private float textSize;

        /**
         * The 20x20 dp default becomes pixels through DisplayUtils' static density, truncated, so
         * 20 dp at density 2.75 gives 55 px. The density is also captured here, so a builder made
         * before any DisplayUtils instance has read the display uses 1.0.
         */
        BadgeStyleBuilder(Bitmap iconBackground, Bitmap iconImage) {
            // Badge icon Builder "members" initialisation
            MPIconSize defaultIconSize = IconDefaults.defaultIconSize;
            this.iconWidth = DisplayUtils.dpToPx(defaultIconSize.getWidth());
            this.iconHeight = DisplayUtils.dpToPx(defaultIconSize.getHeight());
            // Stroke 4 and text size 10 are unscaled; the renderer multiplies them by density.
            this.strokeWidth = 4.0f;
            this.textColor = Color.DKGRAY;

            // Badge text Builder "members" initialisation
            this.typeface = Typeface.createFromFile("/system/fonts/DroidSans.ttf");
            this.position = MPBadgePosition.topRight;
            this.textSize = 10.0f;

            this.density = DisplayUtils.getDensity();

            this.icon = iconBackground;
            this.image = iconImage;
        }

        final BadgeStyleBuilder setBackgroundColor(int backgroundColor) {
            this.textColor = backgroundColor;
            return this;
        }

        final BadgeStyleBuilder setIconWidth(int iconWidth) {
            // Zero or negative values are ignored and the previous width is kept; height follows
            // the same rule below.
            if (iconWidth <= 0) {
                return this;
            }
            this.iconWidth = iconWidth;
            return this;
        }

        final BadgeStyleBuilder setIconHeight(int iconHeight) {
            if (iconHeight <= 0) {
                return this;
            }
            this.iconHeight = iconHeight;
            return this;
        }

        /**
         * Accepts any value, null included.
         */
        final BadgeStyleBuilder setPosition(MPBadgePosition position) {
            this.position = position;
            return this;
        }
    }
}
