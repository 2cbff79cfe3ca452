/*
 * Gson type token carrying ArrayList<MPVenue>, so parsed lists keep their element type.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class VenueListTypeToken extends TypeToken<ArrayList<MPVenue>>{}
