package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type token for reading cached location lists
class CachedLocationListType extends TypeToken<ArrayList<MPLocation>> {
}
