/*
 * Gson type token carrying ArrayList<MPLocation>, so parsed lists keep their element type.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class LocationListTypeToken extends TypeToken<ArrayList<MPLocation>>{}
