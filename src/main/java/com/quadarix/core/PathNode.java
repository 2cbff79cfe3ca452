/*
 * Mutable per-node search state: index, cost starting at Double.MAX_VALUE, visited mark, neighbour
 * data and heap entry.
 */
package com.quadarix.core;

final class PathNode {
    int index = -1;
    double cost = Double.MAX_VALUE;
    boolean visited = false;
    MPNodeData predecessor;
    MPNodeData successor;
    RouteEdge heapEntry;
}
