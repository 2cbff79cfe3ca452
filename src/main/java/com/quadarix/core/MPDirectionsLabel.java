/*
 * Holds the text and label colors and the icons for directions labels. The Builder collects icons
 * in a map keyed by MPDirectionsRenderer.ACTION_NAMES entries or by "general", and build() copies
 * that map into a label whose accessors are package-private.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.HashMap;

public class MPDirectionsLabel
{
    /**
     * Keys are ACTION_NAMES entries plus "general"; a value is null if a setter was given null.
     */
    private final HashMap<String, Bitmap> icons;

    private final int textColor;
    private final int labelColor;

    /**
     * Package-private, so code outside the package gets labels only through the Builder.
     */
    MPDirectionsLabel(int textColor, int labelColor, HashMap<String, Bitmap> icons)
    {
        this.textColor = textColor;
        this.labelColor = labelColor;
        this.icons = icons;
    }

    /**
     * Uses containsKey, so a general icon set to null still counts as present while getGeneralIcon
     * returns null.
     */
    final boolean hasGeneralIcon()
    {
        return icons.containsKey("general");
    }

    final Bitmap getGeneralIcon()
    {
        return icons.get("general");
    }

    final int getLabelColor()
    {
        return labelColor;
    }

    final int getTextColor()
    {
        return textColor;
    }

    public static class Builder
    {
        /**
         * Each label built from this builder gets its own copy of this map, so icons set after
         * build() do not change labels that were already built.
         */
        private final HashMap<String, Bitmap> icons = new HashMap<>();

        private boolean textEnabled = true;

        /**
         * Used when setLabelColor or setTextColor is never called; the text defaults to white.
         */
        private int labelColor = 0xFFF5A623;
        private int textColor = Color.WHITE;

        public MPDirectionsLabel build()
        {
            return new MPDirectionsLabel(textColor, labelColor, new HashMap<>(icons));
        }

        /**
         * Each icon setter stores its bitmap under a fixed ACTION_NAMES index, and calling it
         * again replaces the earlier bitmap.
         */
        public Builder setElevatorIcon(Bitmap bmp)
        {
            icons.put( MPDirectionsRenderer.ACTION_NAMES[0], bmp);
            return this;
        }

        public Builder setEscalatorIcon(Bitmap bmp)
        {
            icons.put( MPDirectionsRenderer.ACTION_NAMES[1], bmp);
            return this;
        }

        /**
         * Uses the same literal key that hasGeneralIcon and getGeneralIcon look up.
         */
        public Builder setGeneralIcon(Bitmap bmp)
        {
            icons.put( "general", bmp);
            return this;
        }

        public Builder setLabelColor(@ColorInt int color)
        {
            labelColor = color;
            return this;
        }

        public Builder setLadderIcon(Bitmap bmp)
        {
            icons.put( MPDirectionsRenderer.ACTION_NAMES[7], bmp);
            return this;
        }

        public Builder setRampIcon(Bitmap bmp)
        {
            icons.put(MPDirectionsRenderer.ACTION_NAMES[4], bmp);
            return this;
        }

        public Builder setStaircaseIcon(Bitmap bmp)
        {
            icons.put( MPDirectionsRenderer.ACTION_NAMES[2], bmp);
            return this;
        }

        public Builder setTextColor(@ColorInt int color)
        {
            textColor = color;
            return this;
        }

        public Builder setTextEnabled(boolean enabled)
        {
            textEnabled = enabled;
            return this;
        }

        public Builder setTravelatorIcon(Bitmap bmp)
        {
            icons.put( MPDirectionsRenderer.ACTION_NAMES[3], bmp);
            return this;
        }

        public Builder setWheelchairLiftIcon(Bitmap bmp)
        {
            icons.put( MPDirectionsRenderer.ACTION_NAMES[6], bmp);
            return this;
        }

        public Builder setWheelchairRampIcon(Bitmap bmp)
        {
            icons.put( MPDirectionsRenderer.ACTION_NAMES[5], bmp);
            return this;
        }
    }
}
