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
        return "";
    }

    public static class Builder {
        public Builder() {
        }

        public MPQuery build() {
            return new MPQuery();
        }
    }
}
