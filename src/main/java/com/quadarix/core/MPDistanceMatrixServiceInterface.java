package com.quadarix.core;

import java.util.List;

/**
 * Asks for the distances and travel times between every origin and destination.
 */
public interface MPDistanceMatrixServiceInterface {
    void getMatrix(List<MPPoint> origins, List<MPPoint> destinations, OnDistanceMatrixResultListener listener, boolean travelForward);
}
