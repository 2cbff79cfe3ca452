// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

public enum MILocationSourceStatus {
    NOT_INITIALIZED,
    INITIALISING,
    AVAILABLE,
    UNAVAILABLE
}
