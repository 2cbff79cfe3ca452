/*
 * Gson type token describing a RouteLayer array for deserialisation.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class RouteLayersTypeToken extends TypeToken<RouteLayer[]> {}
