/*
 * Collects display rule values through chained setters into one immutable-rule builder named
 * "options", and keeps the chosen icon beside it in iconSource; toImmutableRule then builds a rule
 * from whatever has been set so far.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

/**
 * A set of display rule values to apply to a MPDisplayRule in one go. Only the values set here
 * change the rule.
 */
public class MPDisplayRuleOptions {

    private final MPImmutableDisplayRule.Builder rule = new MPImmutableDisplayRule.Builder("options");

    /**
     * Set by either setIcon overload, and the later call wins; the Bitmap form keeps its image
     * only here and passes nothing to the builder.
     */
    MPDisplayRule.IconSource iconSource;

    public MPDisplayRuleOptions setVisible(boolean visible) {
        rule.setVisible(visible);
        return this;
    }

    public MPDisplayRuleOptions setZoomFrom(float zoomFrom) {
        rule.setZoomFrom(zoomFrom);
        return this;
    }

    public MPDisplayRuleOptions setZoomTo(float zoomTo) {
        rule.setZoomTo(zoomTo);
        return this;
    }

    public MPDisplayRuleOptions setIconVisible(boolean iconVisible) {
        rule.setIconVisible(iconVisible);
        return this;
    }

    public MPDisplayRuleOptions setIcon(String imageUrl) {
        rule.setIcon(imageUrl);
        iconSource = new MPDisplayRule.IconSource(imageUrl);
        return this;
    }

    public MPDisplayRuleOptions setIcon(Bitmap bitmap) {
        iconSource = new MPDisplayRule.IconSource(bitmap);
        return this;
    }

    public MPDisplayRuleOptions setIconSize(int width, int height) {
        rule.setIconSize(width, height);
        return this;
    }

    public MPDisplayRuleOptions setLabelVisible(boolean labelVisible) {
        rule.setLabelVisible(labelVisible);
        return this;
    }

    public MPDisplayRuleOptions setLabel(String label) {
        rule.setLabel(label);
        return this;
    }

    /**
     * Calls build on the one builder this object holds; the icon source is not passed to the
     * builder here and stays in the iconSource field.
     */
    final MPImmutableDisplayRule toImmutableRule() {
        return rule.build();
    }
}
