package com.quadarix.core;

/**
 * The display rules the solution has for SDK drawings rather than locations.
 */
public enum MPSolutionDisplayRule {
    SELECTION_HIGHLIGHT,
    POSITION_INDICATOR,
    BUILDING_OUTLINE
}
