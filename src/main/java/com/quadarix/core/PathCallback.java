/*
 * Callback that receives a computed route as parallel edge and node lists.
 */
package com.quadarix.core;

import java.util.List;

interface PathCallback {
  void onPathsReady(List<RouteEdge> edgePath, List<MPNodeData> nodePath);
}
