package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token for a list of {@link MPBuilding}.
 */
class BuildingListType extends TypeToken<ArrayList<MPBuilding>> { }
