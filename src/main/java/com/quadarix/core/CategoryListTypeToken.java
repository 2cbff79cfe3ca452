/*
 * Captures the generic type ArrayList of MPCategory so Gson can deserialize category lists.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class CategoryListTypeToken extends TypeToken<ArrayList<MPCategory>> {
}
