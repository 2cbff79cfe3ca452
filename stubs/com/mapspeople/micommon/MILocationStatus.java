// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

public enum MILocationStatus {
    ACTIVE,
    FORCEINACTIVE,
    SEARCHABLE
}
