// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

public enum MIHighwayType {
    UNCLASSIFIED,
    RESIDENTIAL,
    SERVICE,
    FOOTWAY,
    STEPS,
    RAMP,
    ELEVATOR,
    ESCALATOR,
    TRAVELATOR,
    WHEELCHAIRRAMP,
    WHEELCHAIRLIFT,
    LADDER
}
