package com.quadarix.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A collection of MPCategory objects.
 */
public class MPCategoryCollection {

    /**
     * The list is kept as passed in. getCategoryList hands out this same list, while getCategories
     * wraps it read-only.
     */
    private final List<MPCategory> categories;
    private final HashMap<String, MPCategory> categoriesById;
    private final AtomicBoolean updating = new AtomicBoolean();

    MPCategoryCollection(final List<MPCategory> categories) {
        this.categories = categories;
        this.categoriesById = new HashMap<>(categories.size());
        indexCategories();
    }

    private void indexCategories() {
        final HashMap<String, MPCategory> byId = this.categoriesById;
        for (MPCategory category: this.categories) {
            // clean up
            if (category.fields != null && category.fields.isEmpty()) {
                category.fields = null;
            }
            // Keys are matched exactly, case-sensitive, and a repeated key keeps the last
            // category.
            byId.put(category.key, category);
        }
    }

    final List<MPCategory> getCategoryList() {
        return this.categories;
    }

    /**
     * Returns all the MPCategory objects in the collection.
     *
     * @return all categories
     */
    public List<MPCategory> getCategories() {
        return Collections.unmodifiableList(this.categories);
    }

    /**
     * Returns the MPCategory object corresponding to the given key, or null if the key was not found.
     *
     * @param key - the category key
     * @return MPCategory object
     */
    public MPCategory getCategory(String key) {
        return key != null ? this.categoriesById.get(key) : null;
    }

    /**
     * Returns a map of fields for the category with the given key, or null if the key was not found.
     *
     * @param categoryKey - the category key
     * @return map of fields for a category
     */
    public HashMap<String, MPDataField> getFields(String categoryKey) {
        final MPCategory category = this.getCategory(categoryKey);

        if (category != null) {
            return category.getFields();
        }
        return null;
    }

    /**
     * Returns the value belonging to a given category name (key).
     *
     * @param key string representing the category name (key).
     * @return the value from MPCategory
     */
    public String getValue(final String key) {
        final MPCategory category = this.getCategory(key);

        if (category != null) {
            return category.getValue();
        }
        return null;
    }
}
