/*
 * Gson type token that captures MPDataSet for runtime deserialization.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

@SuppressWarnings("serial")
class DataSetTypeToken extends TypeToken<MPDataSet>
{
}
