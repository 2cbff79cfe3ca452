package com.quadarix.core;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Shows the user position on the map through the map provider's position presenter.
 */
final class UserPositionController {
    private MapControlHost owner;
    private MPPositionResultInterface lastPosition;
    private MPIPositionPresenter positionPresenter;

    /**
     * The presenter is read once here; a later change of map provider does not replace it.
     */
    UserPositionController(MapControlHost mapControl, MPIMapConfig mapConfig) {
        owner = mapControl;
        positionPresenter = mapConfig.getMapProvider().getPositionPresenter();
        setShowUserPosition(mapConfig.getShowUserPosition());
    }

    /**
     *  Update position; a null position re-applies the last known one
     *  @param position Position result interface object
     */
    final void updatePosition(final MPPositionResultInterface position)
    {
        if (null == owner) return;

        MapState st = ((ControlBridge) owner).getMapState();

        if (positionPresenter == null || st.getCameraState().getMapProvider() == null)
            return;

        // Only a new non-null position is pushed to the presenter and triggers a display rule
        // update. A null call just re-applies opacity and visibility for the last position.
        boolean updatePosition = position != null;
        MPPositionResultInterface posToBeUsed = position;
        if (null == posToBeUsed)
            posToBeUsed = lastPosition;
        // Never set back to null, because a null argument falls back to the stored position.
        lastPosition = posToBeUsed;

        if (posToBeUsed == null)
            return;

        if (updatePosition)
            positionPresenter.setPosition(posToBeUsed);
        //default markerOpacity - fully opaque
        float markerOpacity = 1.0F;
        // A position without a floor counts as floor 0, so it is dimmed whenever the map shows any
        // other floor.
        int posFloorIndex = posToBeUsed.hasFloor() ?posToBeUsed.getFloorIndex(): 0;

        // Example: user on floor 2 while the map shows floor 0 gives opacity 0.5.
        if (posFloorIndex != st.getFloorIndex())
        {
            //set markerOpacity to reduced
            markerOpacity = 0.5F;
        }
        positionPresenter.setMarkerOpacity(markerOpacity);
        positionPresenter.setVisible(st.isFloorSelectionLocked());

        if (updatePosition)
            updateDisplayRule();
    }

    /**
     * Re-applies the last known user position on the main thread
     */
    final void refreshPosition()
    {
        if (null == owner) return;

        if (null == ((ControlBridge) owner).mapControl.getMapProvider() || null == ((ControlBridge) owner).getMapState().getCameraState().getMapProvider())
            return;

        // Runs later on the main looper, possibly after release has cleared owner; updatePosition
        // checks for that.
        MainThread.postMainLooper(() -> updatePosition(null));
    }

    /**
     * Updates the display rule of the position indicator.
     */
    final void updateDisplayRule() {

        final Reference<DisplayRuleStore> displayRuleManagerRef = QuadaRix.getInstance().getDisplayRuleRef();
        // The manager is held weakly and may be gone; nothing is updated then.
        final DisplayRuleStore displayRuleManager = displayRuleManagerRef.get();
        if (null != displayRuleManager)
        {
            final MPDisplayRule rule = displayRuleManager.getSolutionRule(MPSolutionDisplayRule.POSITION_INDICATOR);
            if (null != this.positionPresenter)
                this.positionPresenter.updateDisplayRule(rule);
        }
    }

    /**
     * Apply the DisplayRule to WeakReference to default DisplayRule, showing or hiding user position.
     */
    private void setShowUserPosition(final Boolean showPos) {
        DisplayRuleStore mgr = QuadaRix.getInstance().getDisplayRuleRef().get();
        if (null != mgr)
        {
            final WeakReference<MPDisplayRule> defaultRuleWeakReference = new WeakReference<>(mgr.getDefaultRule());
            // A null showPos counts as false.
            mgr.addPositionIndicatorRule(defaultRuleWeakReference, null != showPos && showPos);
            updateDisplayRule();
        }
    }

    /**
     * Afterwards updatePosition and refreshPosition return early, and updateDisplayRule skips the
     * presenter.
     */
    final void release()
    {
        owner = null;
        positionPresenter = null;
    }

}
