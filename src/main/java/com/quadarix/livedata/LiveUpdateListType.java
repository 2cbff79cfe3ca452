/*
 * Captures the generic type ArrayList<LiveUpdate> so Gson can deserialize update lists.
 */
package com.quadarix.livedata;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class LiveUpdateListType extends TypeToken< ArrayList<LiveUpdate> > { }
