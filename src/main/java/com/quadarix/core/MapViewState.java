package com.quadarix.core;

final class MapViewState {

    private boolean flagA;
    private boolean flagB;

    private WorldBounds bounds;

    /**
     * flagA starts false and flagB true. bounds starts as a zero WorldBounds, not null.
     */
    MapViewState() {
        flagB = true;
        bounds = new WorldBounds(0,0,0,0);
    }

    final void setFlagA(boolean flagA) {
        this.flagA = flagA;
    }

    final boolean isFlagA() {
        return flagA;
    }

    final boolean isFlagB() {
        return flagB;
    }

    final WorldBounds getBounds() {
        return bounds;
    }

    final void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    final void setBounds(WorldBounds bounds) {
        this.bounds = bounds;
    }

}
