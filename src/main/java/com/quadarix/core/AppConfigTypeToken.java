package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

// Type token for parsing MPAppConfig JSON
class AppConfigTypeToken extends TypeToken<MPAppConfig> {
}
