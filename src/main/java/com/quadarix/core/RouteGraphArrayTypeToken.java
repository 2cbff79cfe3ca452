/*
 * Gson type token that carries the RouteGraph[] array type for deserialization.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class RouteGraphArrayTypeToken extends TypeToken<RouteGraph[]> {}
