package com.quadarix.core;

/**
 * What contextual information a route step carries about nearby locations.
 */
public enum MPDirectionsContextualInfoScopeEnum {
    ICON_NAME
}
