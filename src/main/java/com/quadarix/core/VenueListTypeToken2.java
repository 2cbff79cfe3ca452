/*
 * Gson type token for reading a JSON array as ArrayList of MPVenue.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class VenueListTypeToken2 extends TypeToken<ArrayList<MPVenue>> {
}
