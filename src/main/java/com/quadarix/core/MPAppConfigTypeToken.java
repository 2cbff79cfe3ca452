package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Subclassing captures MPAppConfig as the generic type Gson parses into.
 */
class MPAppConfigTypeToken extends TypeToken<MPAppConfig> {
    // Type token for parsing MPAppConfig
}
