package com.quadarix.core;

final class MapViewState {

    private boolean flagA;
    private boolean flagB;

    private MapPadding bounds;

    /**
     * flagA starts false and flagB true. bounds starts as a zero MapPadding, not null.
     */
    MapViewState() {
        flagB = true;
        bounds = new MapPadding(0,0,0,0);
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

    final MapPadding getBounds() {
        return bounds;
    }

    final void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    final void setBounds(MapPadding bounds) {
        this.bounds = bounds;
    }

}
