/*
 * Resolves display settings for points of interest (icon, label, polygon, walls, extrusion and 2D
 * model) by reading each value from a per-instance override rule, then from a base rule, then from
 * a weakly held parent rule, and returns null when none of them sets it. Every setter replaces the
 * override rule with a rebuilt copy and then runs validate, which reads the resolved values and,
 * in developer mode, turns a failed check into an IllegalStateException. Icons become cached
 * paths: applyIconSource hands the current IconSource to BitmapCache, and the cache's callback
 * stores the path and serves any listener parked by getIconAsync; both sides synchronize on one
 * static lock. The 2D model image is prefetched the same way into model2DPath, and the
 * *VisibleAtZoom methods combine resolved zoom ranges and visibility flags for a zoom level
 * lowered by a non-negative offset.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.Objects;

import java.lang.ref.WeakReference;

/**
 * Implements IDisplayRule purely by delegation: it holds no style values of its own, only the
 * override, base and parent rules it resolves through, plus the icon and model paths produced by
 * the cache.
 */
public class MPDisplayRule implements IDisplayRule {
    /**
     * Describes one icon origin. Each constructor fills only the fields of its own kind and leaves
     * the others null; applyIconSource tells the kinds apart by which of these fields is non-null.
     */
    static final class IconSource {
        Integer resourceId;
        Drawable drawable;
        String url;
        Bitmap bitmap;
        /**
         * Boxed so that it can stay null for bitmap and URL sources; the resource and drawable
         * constructors always set it, even when the tint is 0.
         */
        Integer tintColor;

        IconSource(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        IconSource(String url) {
            this.url = url;
        }

        IconSource(int resourceId, int tintColor) {
            this.resourceId = resourceId;
            this.tintColor = tintColor;
        }

        IconSource(Drawable drawable, int tintColor) {
            this.drawable = drawable;
            this.tintColor = tintColor;
        }
    }

    /**
     * Static, so one monitor is shared by every MPDisplayRule instance: icon work and icon
     * requests of all rules are serialized against each other.
     */
    private static final Object lock = new Object();
    /**
     * Taken from the base rule's UUID, or passed in explicitly; validateIconSettings requires it
     * to be non-empty.
     */
    private String id;
    /**
     * Cached path of the prefetched 2D model image; the empty string means nothing has been cached
     * for this instance, and getModel2DPath then falls back to the parent.
     */
    private String model2DPath;
    /**
     * The most recent icon origin. The options constructor leaves it null until applyOptions or
     * the URL fallback assigns it.
     */
    private IconSource iconSource;
    /**
     * Defaults from which this rule was built; it is never replaced after construction, so reset
     * only ever discards overrideRule.
     */
    private MPImmutableDisplayRule baseRule;
    /**
     * Highest-priority layer; each setter and applyOptions swap it for a new immutable instance
     * instead of changing it in place.
     */
    private MPImmutableDisplayRule overrideRule;
    /**
     * Weak, so a child rule does not keep its parent alive; once the parent is collected, lookups
     * stop at the base rule and unset values become null.
     */
    private WeakReference<MPDisplayRule> parentRef;
    /**
     * Holds at most one waiting listener: a second getIconAsync call made while no path is known
     * replaces the first, and only the last one is served.
     */
    private OnResultAndDataReadyListener<Bitmap> iconReadyListener;


    /**
     * Cache key of the prepared icon; the empty string means no icon has been produced yet, which
     * getIconAsync treats as "park the listener".
     */
    private String iconPath;

    /**
     * Receives every icon produced by applyIconSource. A failed load leaves the previous path in
     * place. Any waiting listener is cleared and then served through getIconAsync, which parks it
     * again while no path is known. Java monitors
     * are reentrant, so this also works when the cache calls back on the thread that still holds
     * the lock inside applyIconSource.
     */
    private final StringCallback iconPathCallback = (iconPath, error) -> {
        synchronized (lock) {
            if (error == null) {
                this.iconPath = iconPath;
            }

            if (iconReadyListener != null) {
                OnResultAndDataReadyListener<Bitmap> listener = iconReadyListener;
                iconReadyListener = null;
                getIconAsync(listener);
            }
        }
    };

    /**
     * Builds a root rule: the weak reference wraps null, so hasParent is false and nothing
     * resolves past the base rule.
     */
    MPDisplayRule(MPImmutableDisplayRule baseRule) {
        this(baseRule, new WeakReference<>(null));
    }

    MPDisplayRule(MPImmutableDisplayRule baseRule, WeakReference<MPDisplayRule> parentRef) {
        // Both paths start as empty strings rather than null, because getIconAsync and
        // getModel2DPath call isEmpty on them directly.
        iconPath = "";
        model2DPath = "";

        // Must exist before getIconUrl below, since every getter reads overrideRule first and
        // would throw on a null field.
        overrideRule = new MPImmutableDisplayRule();
        this.baseRule = baseRule;

        // Assigned before the icon URL is resolved, so a URL inherited from the parent is already
        // picked up for the first icon load.
        this.parentRef = parentRef;

        id = baseRule.getUuid();

        // The URL is resolved once here; if nothing along the chain sets one, the source holds
        // only null fields and applyIconSource requests no icon.
        this.iconSource = new IconSource(this.getIconUrl());
        applyIconSource();
        // Starts loading the 2D model image only when a model and positive dimensions resolve; see
        // prefetchModel2D.
        prefetchModel2D();
    }

    /**
     * Runs the full base-rule constructor, including the icon request and model prefetch, and then
     * swaps in the caller's ID; the swap has no effect on the requests already started.
     */
    MPDisplayRule(MPImmutableDisplayRule baseRule, String ruleId, WeakReference<MPDisplayRule> parentRef) {
        this(baseRule, parentRef);
        this.id = ruleId;
    }

    /**
     * Starts with an empty base rule, so every value comes from the options, the parent, or is
     * null.
     */
    public MPDisplayRule(final String ruleId, final WeakReference<MPDisplayRule> parentRef, MPDisplayRuleOptions rule) {
        iconPath = "";
        model2DPath = "";

        id = ruleId;
        // Must be set before applyOptions, because validate inside it resolves values through
        // baseRule.
        baseRule = new MPImmutableDisplayRule();
        overrideRule = new MPImmutableDisplayRule();
        this.parentRef = parentRef;
        // applyOptions ends with validate, so in developer mode this constructor throws unless
        // every value the checks unbox or parse resolves through the options or the parent.
        if (rule != null) {
            applyOptions(rule);
        }

        // The URL fallback is used only when the options carried no IconSource of their own; an
        // explicit bitmap, resource or drawable source wins over a URL.
        if (iconSource == null) {
            this.iconSource = new IconSource(this.getIconUrl());
            applyIconSource();
        }

        // Runs after the options are applied, so a model set through the options is prefetched on
        // construction.
        prefetchModel2D();
    }

    /**
     * Convenience constructor for a root rule with options and no parent.
     */
    public MPDisplayRule(final String ruleId, MPDisplayRuleOptions rule) {
        this(ruleId, new WeakReference<>(null), rule);
    }

    public MPDisplayRule(final String ruleId, final WeakReference<MPDisplayRule> parentRef) {
        this(ruleId, parentRef, null);
    }

    public MPDisplayRule(final String ruleId) {
        this(ruleId, new WeakReference<>(null), null);
    }

    /*
       VALIDATION
       The validation is only indicative: values that cannot be resolved through
       the override, base and parent rules surface as a NullPointerException.
     */

    private void assertCondition(Boolean value, String error) throws AssertionError {
        // Only Boolean.FALSE throws; a null argument passes silently, although every caller here
        // passes an autoboxed comparison that cannot be null.
        if (Boolean.FALSE.equals(value)) {
            throw new AssertionError(error);
        }
    }

    /**
     * Each check sits in its own try block, so a NullPointerException from unboxing a value that
     * does not resolve is rethrown with a message naming that value. Checks run in order, and the
     * first failure ends the method.
     */
    private void validateIconSettings() throws AssertionError {
        try {
            // Example: zoomFrom 18 and zoomTo 16 fail with "ZoomFrom is larger than ZoomTo:
            // 18.0>16.0"; if zoomFrom resolves to null, the unboxing for <= throws before the
            // message is built, and the catch reports "Zoom values are null".
            assertCondition((getZoomFrom() <= getZoomTo()), "ZoomFrom is larger than ZoomTo: " + getZoomFrom() + ">" + getZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Zoom values are null");
        }

        try {
            assertCondition((getLabelZoomFrom() <= getLabelZoomTo()), "LabelZoomFrom is larger than LabelZoomTo: " + getLabelZoomFrom() + ">" + getLabelZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Label zoom values are null");
        }

        try {
            // getId is read directly from the field rather than through the chain, so a null ID
            // becomes the "ID is null" NullPointerException instead of an assertion failure.
            assertCondition((!getId().isEmpty()), "ID is invalid");
        } catch (NullPointerException npe) {
            throw new NullPointerException("ID is null");
        }

        try {
            assertCondition((getIconUrl() != null || this.iconSource != null || isIconVisible()), "Icon is visible but no icon has been set");
        } catch (NullPointerException npe) {
            throw new NullPointerException("Icon visibility is null");
        }

        try {
            // Zero is accepted; only a negative width fails.
            assertCondition((getLabelMaxWidth() >= 0), "LabelMaxWidth is negative: " + getLabelMaxWidth());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Label max width is null");
        }

        try {
            assertCondition((iconPath == null || iconPath.isEmpty() || getIconHeightPx() >= 0), "Icon is set but IconHeight is 0 or negative: " + getIconHeightPx());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Icon height is null");
        }

        try {
            assertCondition((iconPath == null || iconPath.isEmpty() || getIconWidthPx() >= 0), "Icon is set but IconWidth is 0 or negative: " + getIconWidthPx());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Icon width is null");
        }
    }

    /**
     * Model checks run last in validate, so a polygon, wall or extrusion failure hides any model
     * problem.
     */
    private void validateModel2D() throws AssertionError {
        try {
            assertCondition((getModel2DModel() != null) == (!getModel2DModel().isEmpty()), "2D model URI is empty");
        } catch (NullPointerException npe) {
            // No 2D model has been set
        }

        try {
            // Visibility is read only when a model is set, and must then be set; the model may be
            // hidden, and the built-in default (ModelStyle.createDefault) is visible without one.
            assertCondition((getModel2DModel() == null || isModel2DVisible() != null), "2D model visibility is null");
        } catch (NullPointerException npe) {
            throw new NullPointerException("2D model visibility is null");
        }

        // The model zoom range is required even when no model is set: a null bound fails here
        // whatever getModel2DModel returns.
        try {
            assertCondition(getModel2DZoomFrom() <= getModel2DZoomTo(), "2D model ZoomFrom is larger than ZoomTo:" + getModel2DZoomFrom() + ">" + getModel2DZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Zoom values are null");
        }

        try {
            // Short-circuits on a null model, so the width is unboxed only when a model resolves.
            assertCondition((getModel2DModel() == null || getModel2DWidthMeters() >= 0), "2D model has been set but WidthMeters is 0 or negative: " + getModel2DWidthMeters());
        } catch (NullPointerException npe) {
            throw new NullPointerException("2D model width is null");
        }

        try {
            assertCondition((getModel2DModel() == null || getModel2DHeightMeters() >= 0), "2D model has been set but HeightMeters is 0 or negative: " + getModel2DHeightMeters());
        } catch (NullPointerException npe) {
            throw new NullPointerException("2D model height is null");
        }
    }

    /**
     * Polygon values are all mandatory: each one must resolve through the chain, or its
     * NullPointerException is rethrown with a polygon-specific message.
     */
    private void validatePolygon() throws AssertionError {
        try {
            assertCondition(getPolygonZoomFrom() <= getPolygonZoomTo(), "Polygon's ZoomFrom is larger than ZoomTo:" + getPolygonZoomFrom() + ">" + getPolygonZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon zoom values are null");
        }

        try {
            assertCondition(getPolygonStrokeWidth() >= 0, "Polygon's StrokeWidth is negative:" + getPolygonStrokeWidth());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon stroke width is null");
        }

        // Color.parseColor is used only for its exception; the parsed int is discarded. An
        // unparseable string raises IllegalArgumentException, which is turned into an
        // AssertionError below.
        try {
            Color.parseColor(getPolygonFillColor());
        } catch (IllegalArgumentException iae) {
            // Calling assertCondition with false always throws, so this branch converts a bad
            // color string into the same AssertionError type as the range checks.
            assertCondition(false, "Polygon's FillColor is not a valid color:" + getPolygonFillColor());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon fill color is null");
        }

        try {
            Color.parseColor(getPolygonStrokeColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Polygon's StrokeColor is not a valid color:" + getPolygonStrokeColor());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon stroke color is null");
        }

        try {
            // Both bounds are inclusive: 0 and 1 pass, while 1.2 or -0.1 fail. The opacity getter
            // is called up to three times, once per comparison and again for the message.
            assertCondition((0 <= getPolygonFillOpacity() && 1 >= getPolygonFillOpacity()), "Polygon's FillOpacity is outside bounds 0>=i>=1:" + getPolygonFillOpacity());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon fill opacity is null");
        }

        try {
            assertCondition((0 <= getPolygonStrokeOpacity() && 1 >= getPolygonStrokeOpacity()), "Polygon's StrokeOpacity is outside bounds 0>=i>=1:" + getPolygonStrokeOpacity());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon stroke opacity is null");
        }
    }

    /**
     * Same pattern as the polygon checks: the zoom range, a parseable color and a non-negative
     * height must all resolve.
     */
    private void validateWall() throws AssertionError {
        try {
            assertCondition(getWallZoomFrom() <= getWallZoomTo(), "Wall's ZoomFrom is larger than ZoomTo:" + getWallZoomFrom() + ">" + getWallZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Wall zoom values are null");
        }

        try {
            Color.parseColor(getWallColor()); // Verifying the color is valid, instead of null.
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Wall's color is not a valid color:" + getWallColor());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Wall color is null");
        }

        try {
            // Zero height passes; only negative heights fail.
            assertCondition(getWallHeight() >= 0, "Wall height is  negative:" + getWallHeight());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Wall height is null");
        }
    }

    /**
     * Mirrors validateWall for extrusions: ordered zoom range, parseable color, non-negative
     * height.
     */
    private void validateExtrusion() throws AssertionError {
        try {
            assertCondition(getExtrusionZoomFrom() <= getExtrusionZoomTo(), "Extrusion's ZoomFrom is larger than ZoomTo:" + getExtrusionZoomFrom() + ">" + getExtrusionZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Extrusion zoom values are null");
        }

        try {
            Color.parseColor(getExtrusionColor()); // Verifying the color is valid, instead of null.
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Extrusion's color is not a valid color:" + getExtrusionColor());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Extrusion color is null");
        }

        try {
            // Written with the bound on the left, but equivalent to height >= 0; a null height is
            // reported as "Extrusion height is null".
            assertCondition(0 <= getExtrusionHeight(), "Extrusion height is  negative:" + getExtrusionHeight());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Extrusion height is null");
        }
    }


    /**
     * Validates the consistency of this {@link MPDisplayRule} by actually accessing every value and checking, that no exceptions are thrown
     *
     * @return The result of the validation
     * @throws IllegalStateException Will only be thrown if this validation is performed in developer mode and the rule does not check out.
     */
    private boolean validate() {
        // Stays true unless a check fails; validation collects no list of problems, and the first
        // error ends it.
        boolean rc = true;
        try {
            validateIconSettings();
            validatePolygon();
            validateWall();
            validateExtrusion();
            validateModel2D();

        } catch (NullPointerException | AssertionError error) {
            // In developer mode the failure surfaces as an IllegalStateException from whichever
            // setter triggered validate. Otherwise only the return value reports it, and the
            // setters ignore that value, so the change stays in place.
            if (MPDebugLog.isDeveloperMode()) {
                throw new IllegalStateException("Validation failed for display rule " + getId() + ": " + error.getMessage());
            } else {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Public entry to validate, so the same developer-mode rule applies: the caller may get an
     * exception instead of false.
     */
    @Override
    public boolean isValid() throws IllegalStateException {
        return validate();
    }

    /**
     * Needs a non-empty model and both dimensions greater than zero; otherwise it does nothing and
     * model2DPath keeps its previous value.
     */
    private void prefetchModel2D() {
        if (getModel2DModel() != null && !getModel2DModel().isEmpty()) {
            // Writes model2DPath only on success, so a failed load leaves the earlier path in
            // place. It writes without taking the lock.
            StringCallback model2DPathCallback = (iconPath, error) -> {
                if (error == null) {
                    model2DPath = iconPath;
                }
            };

            // When a model resolves, both dimensions must resolve too, since they are unboxed into
            // primitives here.
            double model2dHeight = getModel2DHeightMeters();
            double model2dWidth = getModel2DWidthMeters();
            if (model2dHeight > 0 && model2dWidth > 0) {
                // The aspect ratio is passed as width over height: for a model 4 m wide and 2 m
                // tall the ratio is 2.0, followed by the raw 4.0 and 2.0.
                BitmapCache.getInstance().loadIconFromUrl(getModel2DModel(), model2dWidth / model2dHeight, model2DPathCallback, model2dWidth, model2dHeight);
            }
        }
    }

    /**
     * True only while the parent is still reachable; a parent that has been collected makes every
     * getter stop at the base rule.
     */
    private boolean hasParent() {
        return parentRef.get() != null;
    }

    /**
     * The fallback calls the parent's public getter, so the parent checks its own override and
     * base before its own parent, and chains of any depth resolve nearest-first. Example: child
     * override and base unset, parent override "#FF0000" gives "#FF0000".
     */
    @Override
    public String getExtrusionColor() {
        if (overrideRule.getExtrusion().getColor() != null) {
            return overrideRule.getExtrusion().getColor();
        } else if (baseRule.getExtrusion().getColor() != null) {
            return baseRule.getExtrusion().getColor();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getExtrusionColor();
        } else {
            return null;
        }
    }

    /**
     * Read by validateExtrusion, which only accepts a result of zero or more.
     */
    @Override
    public Float getExtrusionHeight() {
        if (overrideRule.getExtrusion().getHeight() != null) {
            return overrideRule.getExtrusion().getHeight();
        } else if (baseRule.getExtrusion().getHeight() != null) {
            return baseRule.getExtrusion().getHeight();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getExtrusionHeight();
        } else {
            return null;
        }
    }

    @Override
    public Float getExtrusionZoomFrom() {
        if (overrideRule.getExtrusion().getZoomFrom() != null) {
            return overrideRule.getExtrusion().getZoomFrom();
        } else if (baseRule.getExtrusion().getZoomFrom() != null) {
            return baseRule.getExtrusion().getZoomFrom();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getExtrusionZoomFrom();
        } else {
            return null;
        }
    }

    @Override
    public Float getExtrusionZoomTo() {
        if (overrideRule.getExtrusion().getZoomTo() != null) {
            return overrideRule.getExtrusion().getZoomTo();
        } else if (baseRule.getExtrusion().getZoomTo() != null) {
            return baseRule.getExtrusion().getZoomTo();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getExtrusionZoomTo();
        } else {
            return null;
        }
    }

    /**
     * Asynchronously get the icon. If the icon has not been prepared yet, the listener is
     * invoked once it becomes available.
     *
     * @param onResultAndDataReadyListener Callback that gets resolved when the icon has been loaded
     */
    public void getIconAsync(OnResultAndDataReadyListener<Bitmap> onResultAndDataReadyListener) {
        // Takes the shared lock so that the check of iconPath and the parking of the listener
        // cannot interleave with iconPathCallback, which re-enters this method under the same
        // lock.
        synchronized (lock) {
            // No icon yet: the listener is stored and the method returns, and iconPathCallback
            // calls back in here once a load finishes.
            if (iconPath.isEmpty()) {
                iconReadyListener = onResultAndDataReadyListener;
                return;
            }
        }
        // Runs outside the lock with the path read a moment earlier; the cache's result carries
        // the bitmap in its first element, which is all that is passed on together with the error.
        BitmapCache.getInstance().getBitmapAsync(iconPath, (iconBitmap, error) -> onResultAndDataReadyListener.onResult(iconBitmap.first, error));
    }

    /**
     * A null size makes applyIconSource take its unsized branches: cache a bitmap as-is, use the
     * default size for URLs, or create resource and drawable icons at their natural size.
     */
    @Override
    public MPIconSize getIconSize() {
        if (overrideRule.getIconSize() != null) {
            return overrideRule.getIconSize();
        } else if (baseRule.getIconSize() != null) {
            return baseRule.getIconSize();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getIconSize();
        } else {
            return null;
        }
    }

    /**
     * Read only by the constructors, reset and setIcon(String) to build a URL source, so a URL
     * that changes later in a parent does not reload this rule's icon.
     */
    @Override
    public String getIconUrl() {
        if (overrideRule.getIconUrl() != null) {
            return overrideRule.getIconUrl();
        } else if (baseRule.getIconUrl() != null) {
            return baseRule.getIconUrl();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getIconUrl();
        } else {
            return null;
        }
    }

    /**
     * Returns the field directly; unlike the style values, the ID is never inherited from the
     * parent.
     */
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        if (overrideRule.getLabel() != null) {
            return overrideRule.getLabel();
        } else if (baseRule.getLabel() != null) {
            return baseRule.getLabel();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getLabel();
        } else {
            return null;
        }
    }

    /**
     * Pixel width limit; validateIconSettings requires it to resolve and be zero or more.
     */
    @Override
    public Integer getLabelMaxWidth() {
        if (overrideRule.getLabelMaxWidth() != null) {
            return overrideRule.getLabelMaxWidth();
        } else if (baseRule.getLabelMaxWidth() != null) {
            return baseRule.getLabelMaxWidth();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getLabelMaxWidth();
        } else {
            return null;
        }
    }

    @Override
    public Float getLabelZoomFrom() {
        if (overrideRule.getLabelZoomFrom() != null) {
            return overrideRule.getLabelZoomFrom();
        } else if (baseRule.getLabelZoomFrom() != null) {
            return baseRule.getLabelZoomFrom();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getLabelZoomFrom();
        } else {
            return null;
        }
    }

    @Override
    public Float getLabelZoomTo() {
        if (overrideRule.getLabelZoomTo() != null) {
            return overrideRule.getLabelZoomTo();
        } else if (baseRule.getLabelZoomTo() != null) {
            return baseRule.getLabelZoomTo();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getLabelZoomTo();
        } else {
            return null;
        }
    }

    /**
     * Resolved like the other model values, but no validation check reads it, so a bearing may
     * stay null without making the rule invalid.
     */
    @Override
    public Double getModel2DBearing() {
        if (overrideRule.getModel2D().getBearing() != null) {
            return overrideRule.getModel2D().getBearing();
        } else if (baseRule.getModel2D().getBearing() != null) {
            return baseRule.getModel2D().getBearing();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getModel2DBearing();
        } else {
            return null;
        }
    }

    @Override
    public Double getModel2DHeightMeters() {
        if (overrideRule.getModel2D().getHeightMeters() != null) {
            return overrideRule.getModel2D().getHeightMeters();
        } else if (baseRule.getModel2D().getHeightMeters() != null) {
            return baseRule.getModel2D().getHeightMeters();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getModel2DHeightMeters();
        } else {
            return null;
        }
    }

    /**
     * Null and the empty string both mean "no model" to prefetchModel2D; validateModel2D's
     * dimension checks only short-circuit on null.
     */
    @Override
    public String getModel2DModel() {
        if (overrideRule.getModel2D().getModel() != null) {
            return overrideRule.getModel2D().getModel();
        } else if (baseRule.getModel2D().getModel() != null) {
            return baseRule.getModel2D().getModel();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getModel2DModel();
        } else {
            return null;
        }
    }

    @Override
    public Double getModel2DWidthMeters() {
        if (overrideRule.getModel2D().getWidthMeters() != null) {
            return overrideRule.getModel2D().getWidthMeters();
        } else if (baseRule.getModel2D().getWidthMeters() != null) {
            return baseRule.getModel2D().getWidthMeters();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getModel2DWidthMeters();
        } else {
            return null;
        }
    }

    @Override
    public Float getModel2DZoomFrom() {
        if (overrideRule.getModel2D().getZoomFrom() != null) {
            return overrideRule.getModel2D().getZoomFrom();
        } else if (baseRule.getModel2D().getZoomFrom() != null) {
            return baseRule.getModel2D().getZoomFrom();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getModel2DZoomFrom();
        } else {
            return null;
        }
    }

    @Override
    public Float getModel2DZoomTo() {
        if (overrideRule.getModel2D().getZoomTo() != null) {
            return overrideRule.getModel2D().getZoomTo();
        } else if (baseRule.getModel2D().getZoomTo() != null) {
            return baseRule.getModel2D().getZoomTo();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getModel2DZoomTo();
        } else {
            return null;
        }
    }

    @Override
    public String getPolygonFillColor() {
        if (overrideRule.getPolygon().getFillColor() != null) {
            return overrideRule.getPolygon().getFillColor();
        } else if (baseRule.getPolygon().getFillColor() != null) {
            return baseRule.getPolygon().getFillColor();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getPolygonFillColor();
        } else {
            return null;
        }
    }

    @Override
    public Float getPolygonFillOpacity() {
        if (overrideRule.getPolygon().getFillOpacity() != null) {
            return overrideRule.getPolygon().getFillOpacity();
        } else if (baseRule.getPolygon().getFillOpacity() != null) {
            return baseRule.getPolygon().getFillOpacity();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getPolygonFillOpacity();
        } else {
            return null;
        }
    }

    @Override
    public String getPolygonStrokeColor() {
        if (overrideRule.getPolygon().getStrokeColor() != null) {
            return overrideRule.getPolygon().getStrokeColor();
        } else if (baseRule.getPolygon().getStrokeColor() != null) {
            return baseRule.getPolygon().getStrokeColor();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getPolygonStrokeColor();
        } else {
            return null;
        }
    }

    @Override
    public Float getPolygonStrokeOpacity() {
        if (overrideRule.getPolygon().getStrokeOpacity() != null) {
            return overrideRule.getPolygon().getStrokeOpacity();
        } else if (baseRule.getPolygon().getStrokeOpacity() != null) {
            return baseRule.getPolygon().getStrokeOpacity();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getPolygonStrokeOpacity();
        } else {
            return null;
        }
    }

    @Override
    public Float getPolygonStrokeWidth() {
        if (overrideRule.getPolygon().getStrokeWidth() != null) {
            return overrideRule.getPolygon().getStrokeWidth();
        } else if (baseRule.getPolygon().getStrokeWidth() != null) {
            return baseRule.getPolygon().getStrokeWidth();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getPolygonStrokeWidth();
        } else {
            return null;
        }
    }

    @Override
    public Float getPolygonZoomFrom() {
        if (overrideRule.getPolygon().getZoomFrom() != null) {
            return overrideRule.getPolygon().getZoomFrom();
        } else if (baseRule.getPolygon().getZoomFrom() != null) {
            return baseRule.getPolygon().getZoomFrom();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getPolygonZoomFrom();
        } else {
            return null;
        }
    }

    @Override
    public Float getPolygonZoomTo() {
        if (overrideRule.getPolygon().getZoomTo() != null) {
            return overrideRule.getPolygon().getZoomTo();
        } else if (baseRule.getPolygon().getZoomTo() != null) {
            return baseRule.getPolygon().getZoomTo();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getPolygonZoomTo();
        } else {
            return null;
        }
    }

    @Override
    public String getWallColor() {
        if (overrideRule.getWalls().getColor() != null) {
            return overrideRule.getWalls().getColor();
        } else if (baseRule.getWalls().getColor() != null) {
            return baseRule.getWalls().getColor();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getWallColor();
        } else {
            return null;
        }
    }

    @Override
    public Float getWallHeight() {
        if (overrideRule.getWalls().getHeight() != null) {
            return overrideRule.getWalls().getHeight();
        } else if (baseRule.getWalls().getHeight() != null) {
            return baseRule.getWalls().getHeight();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getWallHeight();
        } else {
            return null;
        }
    }

    @Override
    public Float getWallZoomFrom() {
        if (overrideRule.getWalls().getZoomFrom() != null) {
            return overrideRule.getWalls().getZoomFrom();
        } else if (baseRule.getWalls().getZoomFrom() != null) {
            return baseRule.getWalls().getZoomFrom();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getWallZoomFrom();
        } else {
            return null;
        }
    }

    @Override
    public Float getWallZoomTo() {
        if (overrideRule.getWalls().getZoomTo() != null) {
            return overrideRule.getWalls().getZoomTo();
        } else if (baseRule.getWalls().getZoomTo() != null) {
            return baseRule.getWalls().getZoomTo();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getWallZoomTo();
        } else {
            return null;
        }
    }

    @Override
    public Float getZoomFrom() {
        if (overrideRule.getZoomFrom() != null) {
            return overrideRule.getZoomFrom();
        } else if (baseRule.getZoomFrom() != null) {
            return baseRule.getZoomFrom();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getZoomFrom();
        } else {
            return null;
        }
    }

    @Override
    public Float getZoomTo() {
        if (overrideRule.getZoomTo() != null) {
            return overrideRule.getZoomTo();
        } else if (baseRule.getZoomTo() != null) {
            return baseRule.getZoomTo();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getZoomTo();
        } else {
            return null;
        }
    }

    @Override
    public Boolean isExtrusionVisible() {
        if (overrideRule.getExtrusion().getVisible() != null) {
            return overrideRule.getExtrusion().getVisible();
        } else if (baseRule.getExtrusion().getVisible() != null) {
            return baseRule.getExtrusion().getVisible();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).isExtrusionVisible();
        } else {
            return null;
        }
    }

    /**
     * Unboxed by isIconVisibleAtZoom, so it must resolve whenever that zoom check runs.
     */
    @Override
    public Boolean isIconVisible() {
        if (overrideRule.isIconVisible() != null) {
            return overrideRule.isIconVisible();
        } else if (baseRule.isIconVisible() != null) {
            return baseRule.isIconVisible();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).isIconVisible();
        } else {
            return null;
        }
    }

    @Override
    public Boolean isLabelVisible() {
        if (overrideRule.isLabelVisible() != null) {
            return overrideRule.isLabelVisible();
        } else if (baseRule.isLabelVisible() != null) {
            return baseRule.isLabelVisible();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).isLabelVisible();
        } else {
            return null;
        }
    }

    @Override
    public Boolean isModel2DVisible() {
        if (overrideRule.getModel2D().getVisible() != null) {
            return overrideRule.getModel2D().getVisible();
        } else if (baseRule.getModel2D().getVisible() != null) {
            return baseRule.getModel2D().getVisible();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).isModel2DVisible();
        } else {
            return null;
        }
    }

    @Override
    public Boolean isPolygonVisible() {
        if (overrideRule.getPolygon().getVisible() != null) {
            return overrideRule.getPolygon().getVisible();
        } else if (baseRule.getPolygon().getVisible() != null) {
            return baseRule.getPolygon().getVisible();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).isPolygonVisible();
        } else {
            return null;
        }
    }

    /**
     * The master switch: isVisibleAtZoom and the model, wall and extrusion zoom checks return
     * false when it resolves to false, without reading their own flags.
     */
    @Override
    public Boolean isVisible() {
        if (overrideRule.isVisible() != null) {
            return overrideRule.isVisible();
        } else if (baseRule.isVisible() != null) {
            return baseRule.isVisible();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).isVisible();
        } else {
            return null;
        }
    }

    @Override
    public Boolean isWallVisible() {
        if (overrideRule.getWalls().getVisible() != null) {
            return overrideRule.getWalls().getVisible();
        } else if (baseRule.getWalls().getVisible() != null) {
            return baseRule.getWalls().getVisible();
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).isWallVisible();
        } else {
            return null;
        }
    }

    /**
     * Reset the overridden display rule for this {@link MPDisplayRule} instance
     */
    public void reset() {
        // Discards every override at once, including the icon URL, so values fall back to the base
        // rule and the parent.
        overrideRule = new MPImmutableDisplayRule();
        // Also replaces a bitmap, resource or drawable icon set through setIcon with a URL source,
        // since those sources are not stored in the override rule.
        this.iconSource = new IconSource(this.getIconUrl());
        applyIconSource();
        // model2DPath is not cleared first, so if no model resolves after the reset, the
        // previously cached path stays available through getModel2DPath.
        prefetchModel2D();
    }

    /**
     * Set the extrusion color for POIs using this rule
     *
     * @param color Extrusion color in HTML-format
     */
    public void setExtrusionColor(String color) {
        // The extrusion builder starts from the current override extrusion, so only the color
        // changes and the other extrusion overrides are kept; the outer builder keeps the rest of
        // the override rule.
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule)
                .setExtrusionDisplayRule(
                        new ExtrusionStyle.Builder(overrideRule.getExtrusion()).setColor(color).build()
                )
                .build();
        validate();
    }

    /**
     * Set the extrusion height for POIs using this rule
     *
     * @param height Extrusion height
     */
    public void setExtrusionHeight(Float height) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule(
                new ExtrusionStyle.Builder(overrideRule.getExtrusion()).setHeight(height).build()
                ).build();
        validate();
    }

    public void setExtrusionVisible(Boolean visible) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule(
                new ExtrusionStyle.Builder(overrideRule.getExtrusion()).setVisible(visible).build()
                ).build();
        validate();
    }

    public void setExtrusionZoomFrom(Float zoomFrom) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule(
                new ExtrusionStyle.Builder(overrideRule.getExtrusion()).setZoomFrom(zoomFrom).build()
                ).build();
        validate();
    }

    public void setExtrusionZoomTo(Float zoomTo) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule(
                new ExtrusionStyle.Builder(overrideRule.getExtrusion()).setZoomTo(zoomTo).build()
                ).build();
        validate();
    }

    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param url Icon reference provided by server, or URL of new icon
     */
    public void setIcon(String url) {
        // Stored in the override rule so that getIconUrl returns it, unless the value is null, in
        // which case the base or parent URL resolves instead and that URL is loaded.
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setIcon(url).build();
        // Refresh the icon source from the resolved icon URL
        this.iconSource = new IconSource(this.getIconUrl());
        applyIconSource();
    }

    /**
     * Initialize a set of {@link MPDisplayRuleOptions} bundle and apply to the object.
     * The bundle will attempt to set the values to the object.
     * The default behavior when invoking this method on a {@link MPDisplayRule} object is to apply the
     * values set in the bundle.
     *
     * @param options A configuration for the initialization.
     */
    public void applyOptions(MPDisplayRuleOptions options) {
        // Apply all loaded options to override rule, even if there is an internal parent/base type
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).applyRule(options.toImmutableRule()).build();

        // Read directly from the options object; when absent, the current icon source stays and no
        // new icon is requested here.
        IconSource optionsIconSource = options.iconSource;
        if (optionsIconSource != null) {
            this.iconSource = optionsIconSource;
            applyIconSource();
        }

        validate();
    }

    /**
     * The offset is clamped to zero or more and subtracted, so a rule is checked at a lower zoom
     * than the map's. Example: zoom 18 with offset 2 is tested as 16, which lies inside 15..22; an
     * offset of -3 is treated as 0.
     */
    final boolean isIconVisibleAtZoom(float zoomLevel, int zoomOffset) {
        zoomOffset = Math.max(0, zoomOffset);
        zoomLevel -= zoomOffset;
        return (zoomLevel >= getZoomFrom() && zoomLevel <= getZoomTo() && isIconVisible());
    }

    final boolean isLabelVisibleAtZoom(float zoomLevel, int zoomOffset) {
        zoomOffset = Math.max(0, zoomOffset);
        zoomLevel -= zoomOffset;
        return (zoomLevel >= getLabelZoomFrom() && zoomLevel <= getLabelZoomTo() && isLabelVisible());
    }


    /**
     * Empty until the first successful icon load; a failed load keeps the previous path.
     */
    final String getIconPath() {
        return iconPath;
    }

    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param bitmap A {@link Bitmap} to apply as the position icon
     */
    public void setIcon(Bitmap bitmap) {
        // Only iconSource changes, not the override URL, so getIconUrl still reports the old URL,
        // and reset or setIcon(String) will replace this bitmap.
        this.iconSource = new IconSource(bitmap);
        applyIconSource();
    }

    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param resId Drawable resource identifier of the desired icon
     */
    public void setIcon(int resId) {
        // Uses a tint of 0, so the source always carries a tint color, which the resource branch
        // of applyIconSource asserts.
        this.iconSource = new IconSource(resId, 0);
        applyIconSource();
    }

    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param resId Drawable resource identifier of the desired icon
     * @param tint  Hexadecimal color that will tint the renderable icon with a flat color
     */
    public void setIcon(int resId, int tint) {
        this.iconSource = new IconSource(resId, tint);
        applyIconSource();
    }

    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param resId Drawable resource identifier of the desired icon
     * @param tint  Color reference of the flat tint color that will be applied to the renderable icon
     */
    public void setIcon(int resId, String tint) {
        // Color.parseColor runs before the assignment, so an unparseable tint throws
        // IllegalArgumentException and leaves the previous icon source and icon untouched.
        this.iconSource = new IconSource(resId, Color.parseColor(tint));
        applyIconSource();
    }


    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param drawable  A {@link Drawable} to apply as the position icon
     * @param tintColor Hexadecimal color that will tint the renderable icon with a flat color
     */
    public void setIcon(Drawable drawable, int tintColor) {
        this.iconSource = new IconSource(drawable, tintColor);
        applyIconSource();
    }

    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param drawable Drawable resource identifier of the desired icon
     * @param color    Color reference of the flat tint color that will be applied to the renderable icon
     */
    public void setIcon(Drawable drawable, String color) {
        this.iconSource = new IconSource(drawable, Color.parseColor(color));
        applyIconSource();
    }

    /**
     * Apply a new icon to the {@link MPDisplayRule}, overriding the existing one for this {@link MPDisplayRule} instance
     *
     * @param drawable A {@link Drawable} to apply as the position icon
     */
    public void setIcon(Drawable drawable) {
        // Same as the tinted overload with a tint of 0.
        this.iconSource = new IconSource(drawable, 0);
        applyIconSource();
    }

    public void setExtrusionColor(int color) {
        setExtrusionColor(toHexColor(color));
    }

    public void setPolygonFillColor(int color) {
        setPolygonFillColor(toHexColor(color));
    }

    public void setPolygonStrokeColor(int color) {
        setPolygonStrokeColor(toHexColor(color));
    }

    public void setWallColor(int color) {
        setWallColor(toHexColor(color));
    }

    /**
     * Masks the int to its low 24 bits, dropping the alpha byte of an ARGB color, and pads to six
     * upper-case hex digits. Example: 0x80FF0000 becomes "#FF0000" and 0x0000FF becomes "#0000FF".
     */
    private static String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public void setIconSize(final int widthDisplay, final int heightDisplay) {
        // The size is stored in dp; getIconWidthPx and getIconHeightPx convert it to pixels when
        // the icon is rebuilt.
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).applyIconSize(new MPIconSize(widthDisplay, heightDisplay)).build();
        // Re-renders the current icon source at the new size; without this call, iconPath would
        // keep pointing at the icon made at the old size.
        applyIconSource();
        validate();
    }

    /**
     * Change the visibility of position icon attached to POIs using this rule
     *
     * @param visible Visibility of the icon
     */
    public void setIconVisible(Boolean visible) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setIconVisible(visible).build();
        validate();
    }

    /**
     * Set label text for POIs using this rule.
     *
     * @param label Text content of the label
     */
    public void setLabel(String label) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setLabel(label).build();
        validate();
    }

    /**
     * Set the max width of the label attached to POIs using this rule
     *
     * @param labelMaxWidthPixel Max width in pixels
     */
    public void setLabelMaxWidth(Integer labelMaxWidthPixel) {
        // A negative width is stored anyway; validate reports it but does not undo it.
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setLabelMaxWidth(labelMaxWidthPixel).build();
        validate();
    }

    /**
     * Change the visibility of the label attached to POIs using this rule
     *
     * @param visible Visibility of this label
     */
    public void setLabelVisible(Boolean visible) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setLabelVisible(visible).build();
        validate();
    }

    public void setLabelZoomFrom(Float zoomFrom) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setLabelZoomFrom(zoomFrom).build();
        validate();
    }

    public void setLabelZoomTo(Float zoomTo) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setLabelZoomTo(zoomTo).build();
        validate();
    }

    /**
     * Initialize bearing for 2D model POIs
     *
     * @param bearing Bearing of the 2D model
     */
    public void setModel2DBearing(Double bearing) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(
                new ModelStyle.ModelStyleBuilder(overrideRule.getModel2D()).setBearing(bearing).build()
                ).build();
        validate();
    }

    /**
     * Initialize height in meters for 2D model POIs
     *
     * @param meters Height in meters
     */
    public void setModel2DHeightMeters(Double meters) {
        // Unlike setModel2DModel, the dimension setters do not start a prefetch, so set the width
        // and height before the model for the image to be loaded.
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(
                new ModelStyle.ModelStyleBuilder(overrideRule.getModel2D()).setHeightMeters(meters).build()
                ).build();
        validate();
    }

    /**
     * Initialize model for 2D model POIs
     *
     * @param model Icon reference/URI for the 2D model
     */
    public void setModel2DModel(String model) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(
                new ModelStyle.ModelStyleBuilder(overrideRule.getModel2D()).setModel(model).build()
                ).build();
        // Prefetch comes before validate, so in developer mode the load has already started even
        // if validation then throws.
        prefetchModel2D();
        validate();
    }

    /**
     * Initialize visibility for 2D model POIs
     *
     * @param visible Visibility of 2DModel
     */
    public void setModel2DVisible(Boolean visible) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(
                new ModelStyle.ModelStyleBuilder(overrideRule.getModel2D()).setVisible(visible).build()
                ).build();
        validate();
    }

    /**
     * Initialize width in meters for 2D model POIs
     *
     * @param meters Width in meters
     */
    public void setModel2DWidthMeters(Double meters) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(
                new ModelStyle.ModelStyleBuilder(overrideRule.getModel2D()).setWidthMeters(meters).build()
                ).build();
        validate();
    }

    public void setModel2DZoomFrom(Float zoomFrom) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(
                new ModelStyle.ModelStyleBuilder(overrideRule.getModel2D()).setZoomFrom(zoomFrom).build()
                ).build();
        validate();
    }

    public void setModel2DZoomTo(Float zoomTo) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(
                new ModelStyle.ModelStyleBuilder(overrideRule.getModel2D()).setZoomTo(zoomTo).build()
                ).build();
        validate();
    }

    /**
     * Set the fill of 2D polygons for POIs using this rule
     *
     * @param color Fill color in HTML-format
     */
    public void setPolygonFillColor(String color) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setFillColor(color).build()
                ).build();
        validate();
    }

    /**
     * Set the opacity of 2D polygons for POIs using this rule
     *
     * @param opacity opacity of the polygon fill color, given as a value from 0 to 1.
     */
    public void setPolygonFillOpacity(Float opacity) {
        // The 0..1 range is enforced only by validate afterwards; an out-of-range opacity is still
        // stored.
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setFillOpacity(opacity).build()
                ).build();
        validate();
    }

    /**
     * Set the border color of 2D polygons for POIs using this rule
     *
     * @param color Stroke color in HTML-format
     */
    public void setPolygonStrokeColor(String color) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setStrokeColor(color).build()
                ).build();
        validate();
    }

    /**
     * Set the opacity of the border of 2D polygons for POIs using this rule
     *
     * @param opacity opacity of the stroke, given as a value from 0 to 1.
     */
    public void setPolygonStrokeOpacity(Float opacity) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setStrokeOpacity(opacity).build()
                ).build();
        validate();
    }

    /**
     * Set the border thickness of 2D polygons for POIs using this rule
     *
     * @param strokeWidth Border thickness
     */
    public void setPolygonStrokeWidth(Float strokeWidth) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setStrokeWidth(strokeWidth).build()
                ).build();
        validate();
    }

    /**
     * Set the visibility of 2D polygons for POIs using this rule
     *
     * @param visible visibility
     */
    public void setPolygonVisible(Boolean visible) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setVisible(visible).build()
                ).build();
        validate();
    }

    public void setPolygonZoomFrom(Float zoomFrom) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setZoomFrom(zoomFrom).build()
                ).build();
        validate();
    }

    public void setPolygonZoomTo(Float zoomTo) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(
                new MapStyleDefaults.Builder(overrideRule.getPolygon()).setZoomTo(zoomTo).build()
                ).build();
        validate();
    }

    /**
     * Set the visibility of POI
     *
     * @param visible POI visibility
     */
    public void setVisible(Boolean visible) {
        // Affects the visibility checks of every element, because the zoom checks for model, wall
        // and extrusion and isVisibleAtZoom all consult isVisible.
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setVisible(visible).build();
        validate();
    }

    /**
     * Set the fill of walls connected to POIs.
     *
     * @param color Wall color in HTML-format
     */
    public void setWallColor(String color) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(
                new WallStyle.Builder(overrideRule.getWalls()).setColor(color).build()
                ).build();
        validate();
    }

    /**
     * Set height of walls connected to POIs.
     *
     * @param height wall height
     */
    public void setWallHeight(Float height) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(
                new WallStyle.Builder(overrideRule.getWalls()).setHeight(height).build()
                ).build();
        validate();
    }

    public void setWallVisible(Boolean visible) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(
                new WallStyle.Builder(overrideRule.getWalls()).setVisible(visible).build()
                ).build();
        validate();
    }

    public void setWallZoomFrom(Float zoomFrom) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(
                new WallStyle.Builder(overrideRule.getWalls()).setZoomFrom(zoomFrom).build()
                ).build();
        validate();
    }

    public void setWallZoomTo(Float zoomTo) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(
                new WallStyle.Builder(overrideRule.getWalls()).setZoomTo(zoomTo).build()
                ).build();
        validate();
    }

    public void setZoomFrom(Float zoomFrom) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setZoomFrom(zoomFrom).build();
        validate();
    }

    public void setZoomTo(Float zoomTo) {
        overrideRule = new MPImmutableDisplayRule.Builder(overrideRule).setZoomTo(zoomTo).build();
        validate();
    }

    /**
     * Holding the lock keeps a concurrent getIconAsync from parking a listener between the cache
     * request and its callback; if the cache calls back on this thread, the reentrant monitor lets
     * iconPathCallback enter.
     */
    private void applyIconSource() {
        synchronized (lock) {
            // With no source nothing is requested and iconPath keeps its last value. The nested
            // condition checks bitmap, then URL, then resource ID, then drawable, so a source with
            // several fields set uses the first of these.
            if (iconSource != null) {
                // 0: bitmap, 1: url, 2: drawable resource id, 3: drawable
                switch (IndexUtils.decrement(iconSource.bitmap != null ? 1 : (iconSource.url != null ? 2 : (iconSource.resourceId != null ? 3 : (iconSource.drawable != null ? 4 : 5))))) {
                    case 0:
                        assert iconSource.bitmap != null;
                        // Resized to the resolved icon size in pixels when a size resolves;
                        // otherwise the bitmap is cached at its own dimensions.
                        if (getIconSize() != null) {
                            BitmapCache.getInstance().resizeBitmapAsync(iconSource.bitmap, getIconWidthPx(), getIconHeightPx(), iconPathCallback);
                        } else {
                            BitmapCache.getInstance().cacheBitmapAsync(iconSource.bitmap, iconPathCallback);
                        }
                        break;
                    case 1:
                        assert iconSource.url != null;
                        if (getIconSize() != null) {
                            BitmapCache.getInstance().loadImageFromUrl(iconSource.url, getIconWidthPx(), getIconHeightPx(), iconPathCallback);
                        } else {
                            // URLs are always loaded at a fixed pixel size; without an icon size,
                            // the default dp size is converted to pixels for the current display.
                            MPIconSize defaultSize = IconDefaults.defaultIconSize;
                            BitmapCache.getInstance().loadImageFromUrl(iconSource.url, DisplayUtils.dpToPx(defaultSize.getWidth()), DisplayUtils.dpToPx(defaultSize.getHeight()), iconPathCallback);
                        }
                        break;
                    case 2:
                        assert iconSource.resourceId != null;
                        assert iconSource.tintColor != null;
                        // With a size, a resized solid icon is created from the resource and tint;
                        // otherwise the cache builds the icon from the resource at its own size.
                        if (getIconSize() != null) {
                            BitmapCache.getInstance().createSolidIconAsync(iconSource.resourceId, iconSource.tintColor, getIconWidthPx(), getIconHeightPx(), iconPathCallback);
                        } else {
                            BitmapCache.getInstance().createIconAsync(iconSource.resourceId, iconSource.tintColor, iconPathCallback);
                        }
                        break;
                    case 3:
                        assert iconSource.drawable != null;
                        assert iconSource.tintColor != null;
                        if (getIconSize() != null) {
                            BitmapCache.getInstance().createDrawableIconAsync(iconSource.drawable, iconSource.tintColor, getIconWidthPx(), getIconHeightPx(), iconPathCallback);
                        } else {
                            BitmapCache.getInstance().createDrawableBitmapAsync(iconSource.drawable, iconSource.tintColor, iconPathCallback);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Checks isVisible first, so for a hidden rule the model zoom range and flag are not read and
     * cannot throw when unboxed.
     */
    final boolean isModel2DVisibleAtZoom(float zoomLevel, int zoomOffset) {
        zoomOffset = Math.max(0, zoomOffset);
        // The offset is applied only after the visibility check; the comparison then works as in
        // isIconVisibleAtZoom.
        if (isVisible()) {
            zoomLevel -= zoomOffset;
            return (zoomLevel >= getModel2DZoomFrom() && zoomLevel <= getModel2DZoomTo() && isModel2DVisible());
        } else {
            return false;
        }
    }


    final boolean isWallVisibleAtZoom(float zoomLevel, int zoomOffset) {
        zoomOffset = Math.max(0, zoomOffset);
        if (isVisible()) {
            zoomLevel -= zoomOffset;
            return (zoomLevel >= getWallZoomFrom() && zoomLevel <= getWallZoomTo() && isWallVisible());
        } else {
            return false;
        }
    }

    final boolean isExtrusionVisibleAtZoom(float zoomLevel, int zoomOffset) {
        zoomOffset = Math.max(0, zoomOffset);
        if (isVisible()) {
            zoomLevel -= zoomOffset;
            return (zoomLevel >= getExtrusionZoomFrom() && zoomLevel <= getExtrusionZoomTo() && isExtrusionVisible());
        } else {
            return false;
        }
    }

    /**
     * Checks the visibility for the POI at the given zoom level, taking zoom and visibility into account
     *
     * @return If the POI should be visible on the given map
     */
    final boolean isVisibleAtZoom(float zoomLevel, int zoomOffset) {
        // Clamped here as well as in the two methods it calls; clamping twice gives the same
        // value.
        zoomOffset = Math.max(0, zoomOffset);
        // True when the rule is visible and either the label or the icon fits the zoom. The label
        // is tested first, so when it matches, the icon's zoom range is never read.
        return (isVisible() && (isLabelVisibleAtZoom(zoomLevel, zoomOffset) || isIconVisibleAtZoom(zoomLevel, zoomOffset)));
    }

    /**
     * Falls back to the parent only when this instance has no cached path, so a parent's model
     * image stands in until this rule's own prefetch succeeds.
     */
    final String getModel2DPath() {
        if (!model2DPath.isEmpty()) {
            return model2DPath;
        } else if (hasParent()) {
            return Objects.requireNonNull(parentRef.get()).getModel2DPath();
        } else {
            return "";
        }
    }

    /**
     * Unlike the model, wall and extrusion checks, this one does not consult isVisible; callers
     * that need the master switch must check it themselves.
     */
    final boolean isPolygonVisibleAtZoom(float zoomLevel, int zoomOffset) {
        zoomOffset = Math.max(0, zoomOffset);
        zoomLevel -= zoomOffset;
        return (zoomLevel >= getPolygonZoomFrom() && zoomLevel <= getPolygonZoomTo() && isPolygonVisible());
    }


    final WeakReference<MPDisplayRule> getParentRef() {
        return parentRef;
    }

    /**
     * Only the reference is swapped: values resolve through the new parent from the next getter
     * call on, but iconPath and model2DPath still come from the earlier chain until an icon or
     * model request runs again.
     */
    final void setParent(WeakReference<MPDisplayRule> parent) {
        parentRef = parent;
    }

    /**
     * Requires the icon size to resolve; applyIconSource calls it only after checking getIconSize
     * for null. The dp height is converted to pixels for the current display.
     */
    final Integer getIconHeightPx() {
        MPIconSize mpSize = getIconSize();
        assert mpSize != null;
        return DisplayUtils.dpToPx(mpSize.getHeight());
    }

    final Integer getIconWidthPx() {
        MPIconSize mpSize = getIconSize();
        assert mpSize != null;
        return DisplayUtils.dpToPx(mpSize.getWidth());
    }
}
