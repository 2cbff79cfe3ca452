/*
 * Builds and looks up map display rules arranged as a tree: a fixed default rule at the root, a
 * main rule under it, type rules under main, location rules under their type rule or main, and
 * solution rules for the selection highlight, building outline and position indicator. load builds
 * the whole tree from the current solution and location list, so lookups other than the default
 * rule return null until it has run. Type and location keys are stored lowercased and solution
 * keys by enum name, which lets findRule take a key in any case and search location, type,
 * solution, main and default rules in that order.
 */
package com.quadarix.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class DisplayRuleStore {

    /**
     * Null until load runs; after that, each type rule, and each location rule without a matching
     * type rule, holds a weak reference to it as parent.
     */
    private MPDisplayRule mainRule;

    /**
     * Keyed by lowercased type name; load fills it before the location rules so each location can
     * find its type parent here.
     */
    private final HashMap<String, MPDisplayRule> typeRules;
    /**
     * Keyed by lowercased location id, so setLocationRule, removeLocationRule and the getters
     * match ids whatever their case.
     */
    private final HashMap<String, MPDisplayRule> locationRules;
    /**
     * Keyed by enum names such as SELECTION_HIGHLIGHT; findRule uppercases its key to match them.
     */
    private final HashMap<String, MPDisplayRule> solutionRules;
    /**
     * Root of the tree, built once per store: visible with icon and label from zoom 16 to 99,
     * labelled with the location name.
     */
    private final MPDisplayRule defaultRule;

    DisplayRuleStore() {
        typeRules = new HashMap<>();
        locationRules = new HashMap<>();
        solutionRules = new HashMap<>();

        defaultRule = new MPDisplayRule(
                new MPImmutableDisplayRule.Builder("default")
                .setVisible(true)
                .setIconVisible(true)
                .setZoomFrom(16.0f)
                .setZoomTo(99.0f)
                .setIcon("https://cdn.example/assets/icons/misc/default-marker.png?71488")
                .applyIconSize(IconDefaults.defaultIconSize)
                .setLabelVisible(true)
                .setLabel("{{name}}")
                .setLabelZoomFrom(16.0f)
                .setLabelZoomTo(99.0f)
                .setLabelMaxWidth(0)
                .setPolygonDisplayRule(MapStyleDefaults.defaults())
                .setWallDisplayRule(WallStyle.createDefault())
                .setExtrusionDisplayRule(ExtrusionStyle.createDefault())
                .applyModel3DRule(ModelTransformStyle.createDefault())
                .setModel2DDisplayRule(ModelStyle.createDefault())
                .build());
    }

    final MPDisplayRule getDefaultRule() {
        return defaultRule;
    }

    final MPDisplayRule getMainRule() {
        return mainRule;
    }

    /**
     * Returns null for a key whose rule has not been put in by load or the add methods.
     */
    final MPDisplayRule getSolutionRule(MPSolutionDisplayRule key) {
        return solutionRules.get(key.name());
    }

    /**
     * Returns the rule the location's own rule inherits from, its type rule or main, or null when
     * the location has no rule; the parent is held weakly, so get() can also give null.
     */
    final MPDisplayRule getLocationRuleTarget(MPLocation location) {

        if (locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT)) != null) {
            return locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT)).getParentRef().get();
        }
        return null;
    }

    final MPDisplayRule getLocationRule(MPLocation location) {
        return locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT));
    }

    /**
     * Example: "Selection_Highlight" is lowercased to "selection_highlight", misses the location
     * and type maps, then is uppercased to "SELECTION_HIGHLIGHT" and found among the solution
     * rules. Main and default compare their ids against the lowercased key.
     */
    final MPDisplayRule findRule(String behaviourKey) {

        behaviourKey = behaviourKey.toLowerCase(Locale.ROOT);

        if (locationRules.containsKey(behaviourKey)) {
            return locationRules.get(behaviourKey);
        }

        if (typeRules.containsKey(behaviourKey)) {
            return typeRules.get(behaviourKey);
        }

        if (solutionRules.containsKey(behaviourKey.toUpperCase(Locale.ROOT))) {
            return solutionRules.get(behaviourKey.toUpperCase(Locale.ROOT));
        }

        if (mainRule != null && behaviourKey.equals(mainRule.getId())) {
            return mainRule;
        }

        if (behaviourKey.equals(defaultRule.getId())) {
            return defaultRule;
        }

        return null;
    }

    /**
     * Lowercases the id the same way setLocationRule and load do before removing.
     */
    final void removeLocationRule(String locationId) {
        String key = locationId.toLowerCase(Locale.ROOT);
        locationRules.remove(key);
    }

    /**
     * Returns false and stores nothing for an empty location id. A rule whose parent is gone or
     * unset is attached to main; before load, main is null, so that reference points to nothing.
     */
    final boolean setLocationRule(MPLocation location, MPDisplayRule rule) {
        String key = location.getLocationId();

        if (key.isEmpty()) {
            return false;
        }

        if (rule.getParentRef().get() == null) {
            rule.setParent(new WeakReference<>(mainRule));
        }
        locationRules.put(key.toLowerCase(Locale.ROOT), rule);
        return true;
    }

    /**
     * Order matters: main is built first because type rules reference it, and type rules come
     * before location rules because each location looks up its type parent. The listener is called
     * last, always with a null result.
     */
    final void load(MPImmutableDisplayRule mainImmutableRule, OnResultReadyListener ror) {
        Preconditions.checkSdkInitialized();

        // Each call makes a new main rule; every rule built later in this call references the new
        // one.
        mainRule = new MPDisplayRule(mainImmutableRule, "main", new WeakReference<>(defaultRule));

        MPSolution solution = QuadaRix.getInstance().getCurrentSolution();
        // Without a current solution no type rules are added, so every location falls back to main
        // as parent.
        List<MPPOIType> types = solution != null ? solution.getTypes() : null;

        if ( types != null ) {
            for (MPPOIType type : types) {
                String key = type.getName().toLowerCase(Locale.ROOT);
                MPImmutableDisplayRule immutableRule = type.getDisplayRule();

                immutableRule.ensureDefaults();

                typeRules.put(key, new MPDisplayRule(immutableRule, new WeakReference<>(mainRule)));
            }
        }

        // Iterates over a copy, so changes to the source list during the loop do not affect it.
        List<MPLocation> locations = new ArrayList<>(QuadaRix.getInstance().getLocationsList());
        if (! locations.isEmpty()) {
            for (MPLocation location : locations) {
                MPImmutableDisplayRule immutableRule = (MPImmutableDisplayRule) location.getProperty("displayRule");
                // Without a display rule, buildings, venues and floors get a hidden rule.
                if (immutableRule == null) {
                    switch(location.getBaseType()) {
                        case BUILDING:
                        case VENUE:
                        case FLOOR:
                            // A random UUID gives each generated hidden rule its own id.
                            immutableRule = new MPImmutableDisplayRule.Builder(UUID.randomUUID().toString()).setVisible(false).build();
                            break;
                        default:
                            // Other base types get an empty rule that ensureDefaults fills in
                            // below.
                            immutableRule = new MPImmutableDisplayRule();
                    }
                }

                immutableRule.ensureDefaults();

                // If there's a type already, make this rule a child to that type rule, not main.
                MPDisplayRule displayRule;
                String type = location.getType();
                // Example: a location of type "Office" finds the rule stored under "office"; a
                // null, empty or unknown type falls to the else branch and parents to main.
                if ((type != null) && (! type.isEmpty()) && (typeRules.get(type.toLowerCase(Locale.ROOT)) != null)) {
                    MPDisplayRule parentRef = typeRules.get(type.toLowerCase(Locale.ROOT));
                    displayRule = new MPDisplayRule(immutableRule, location.getLocationId().toLowerCase(Locale.ROOT), new WeakReference<>(parentRef));
                    locationRules.put(location.getLocationId().toLowerCase(Locale.ROOT), displayRule);
                } else {
                    displayRule = new MPDisplayRule(immutableRule, location.getLocationId().toLowerCase(Locale.ROOT), new WeakReference<>(mainRule));
                    locationRules.put(location.getLocationId().toLowerCase(Locale.ROOT), displayRule);
                }
            }
        }

        // Solution rules are rebuilt on each load and replace earlier entries under the same enum
        // names.
        addBuildingOutlineRule(new WeakReference<>(mainRule));

        WeakReference<MPDisplayRule> selectionParentRef = new WeakReference<>(mainRule);
        MapStyleDefaults polystyle = new MapStyleDefaults.Builder()
            .setZoomFrom(15).setZoomTo(99)
            .setStrokeColor("#43AAA0")
            .setFillOpacity(0.6f)
            .setVisible(true)
            .setStrokeWidth(4f)
            .setStrokeOpacity(1.0f)
            .setFillColor("#EF6CCE")
            .build();

        // The rule itself applies from zoom 0 to 99, while its polygon style starts at zoom 15.
        MPImmutableDisplayRule selectionRule = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.SELECTION_HIGHLIGHT.name())
            .setZoomFrom(0)
            .setZoomTo(99)
            .setPolygonDisplayRule(polystyle)
            .build();

        solutionRules.put(MPSolutionDisplayRule.SELECTION_HIGHLIGHT.name(), new MPDisplayRule(selectionRule, selectionParentRef));

        addPositionIndicatorRule(new WeakReference<>(mainRule), true);

        // ror may be null; no result value is passed.
        if (ror != null) {
            ror.onResultReady(null);
        }
    }

    /**
     * Draws only an outline, with fill opacity 0, from zoom 17 to 22; the caller chooses the
     * parent through the reference passed in.
     */
    final void addBuildingOutlineRule(WeakReference<MPDisplayRule> reference) {
        MapStyleDefaults layerStyle = new MapStyleDefaults.Builder()
                .setStrokeColor("#EF6CCE")
                .setFillOpacity(0.0f)
                .setVisible(true)
                .setZoomFrom(17f)
                .setZoomTo(22f)
                .setStrokeWidth(10f)
                .setStrokeOpacity(1f)
                .build();
        MPImmutableDisplayRule immutbaleRule = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.BUILDING_OUTLINE.name()).setPolygonDisplayRule(layerStyle).build();
        solutionRules.put(MPSolutionDisplayRule.BUILDING_OUTLINE.name(), new MPDisplayRule(immutbaleRule, reference));
    }

    /**
     * isVisible sets both the rule and its polygon style; load passes true. The icon is set to a
     * drawable after the rule is built, and any earlier indicator rule is replaced.
     */
    final void addPositionIndicatorRule(WeakReference<MPDisplayRule> reference, boolean isVisible) {

        MapStyleDefaults indicator_style = new MapStyleDefaults.Builder()
                .setFillColor("#99A6FF")
                .setStrokeColor("#99A6FF")
                .setFillOpacity(0.25f)
                .setStrokeOpacity(0.5f)
                .setVisible(isVisible)
                .build();
        MPImmutableDisplayRule table = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.POSITION_INDICATOR.name())
                .setVisible(isVisible)
                .applyIconSize(IconDefaults.LocationDefaults.LOCATION_ICON_SIZE)
                .setPolygonDisplayRule(indicator_style)
                .build();

        MPDisplayRule indicator = new MPDisplayRule(table, reference);
        indicator.setIcon(IconDefaults.LocationDefaults.MY_LOCATION_DRAWABLE, 0);

        solutionRules.put(MPSolutionDisplayRule.POSITION_INDICATOR.name(), indicator);
    }
}
