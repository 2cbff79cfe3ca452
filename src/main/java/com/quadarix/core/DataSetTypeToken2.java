package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Type token used to deserialize an {@link MPDataSet} from text.
 */
class DataSetTypeToken2 extends TypeToken<MPDataSet> {
	
}
