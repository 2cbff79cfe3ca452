package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Gson token for MPSolution, used by SolutionLoader for stream and text input.
 */
class SolutionStringTypeToken extends TypeToken<MPSolution> {}
