package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type token for parsing a list of MPDerivedGeometry from JSON
class DerivedGeometryListTypeToken extends TypeToken<ArrayList<MPDerivedGeometry>> {
}
