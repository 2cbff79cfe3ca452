// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

/**
 * Search criteria on a location's own data: the text a location's names, aliases, text properties
 * or categories must contain (case ignored). An empty query matches every location.
 */
public class MIQuery {
    public String query;

    public MIQuery() {
    }
}
