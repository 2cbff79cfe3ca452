// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

/**
 * Search criteria on a location's own data. An empty query matches every location.
 */
public class MIQuery {
    public MIQuery() {
    }
}
