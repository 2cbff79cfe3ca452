package com.quadarix.core;

import com.mapspeople.micommon.MIQuery;

/**
 * Search criteria on a location's own data. An empty query matches every location.
 */
public class MPQuery {

    final MIQuery criteria = new MIQuery();

    public MPQuery() {
    }

    /**
     * The names of the criteria that are set, comma separated, for the search analytics event.
     */
    final String getParametersString() {
        return criteria.query != null && !criteria.query.isEmpty() ? "query" : "";
    }

    public static class Builder {
        private final MPQuery query = new MPQuery();

        public Builder() {
        }

        /**
         * The text to look for in the locations' names, aliases, other text properties and
         * categories (case ignored).
         */
        public Builder setQuery(String query) {
            this.query.criteria.query = query;
            return this;
        }

        public MPQuery build() {
            return query;
        }
    }
}
