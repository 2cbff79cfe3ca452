/*
 * Gson type token for reading a JSON array as ArrayList of MPLocation.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class LocationListTypeToken2 extends TypeToken<ArrayList<MPLocation>> {

}
