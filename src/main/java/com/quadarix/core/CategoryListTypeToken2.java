/*
 * Gson type token describing an ArrayList of MPCategory for generic parsing.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class CategoryListTypeToken2 extends TypeToken<ArrayList<MPCategory>> {}
