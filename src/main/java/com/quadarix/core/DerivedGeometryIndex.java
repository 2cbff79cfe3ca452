/*
 * Groups derived geometries by their key once, at construction, and keeps input order within each
 * group. Lookups return a fresh copy of a group, so callers can change the returned list without
 * touching the index. An unknown key gives an empty list.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class DerivedGeometryIndex
{
  private final HashMap<String, List<MPDerivedGeometry>> geometriesByKey = new HashMap<>();

  DerivedGeometryIndex(final List<MPDerivedGeometry> geometries)
  {
    //Store geometries indexed by key
    for (MPDerivedGeometry geom : geometries)
    {
      List<MPDerivedGeometry> storedGeometries = geometriesByKey.get(geom.key);
      if (storedGeometries != null)
      {
        storedGeometries.add(geom);
        geometriesByKey.put(geom.key,storedGeometries);
      }
      else
      {
        // Wrapped in an ArrayList because singletonList is immutable, and later geometries with
        // the same key are appended to this list.
        geometriesByKey.put(geom.key,new ArrayList<>(Collections.singletonList(geom)));
      }
    }
  }

  final List<MPDerivedGeometry> getGeometries(String key)
  {
    List<MPDerivedGeometry> result = new ArrayList<>();
    if(geometriesByKey.containsKey(key))
    {
      result.addAll(geometriesByKey.get(key));
    }
    return result;
  }
}
