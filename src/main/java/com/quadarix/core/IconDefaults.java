package com.quadarix.core;

/**
 * IconDefaults contains the default values for fallback and invalid attributes in icon styling.
 * <p>
 */
final class IconDefaults {

    /**
     * In dp; BadgeStyle converts it to pixels with dpToPx.
     */
    static final MPIconSize defaultIconSize = new MPIconSize(20, 20);

    final static class ScaleDefaults {
        //  Default scaled drawing
        static final Float DEFAULT_SCALE = 1.0f;
    }

    final static class LocationDefaults {
        static final int MY_LOCATION_DRAWABLE = R.drawable.misdk_ic_my_location;
        static final MPIconSize LOCATION_ICON_SIZE = new MPIconSize(23, 23);
    }

}
