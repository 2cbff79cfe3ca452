/*
 * Gson type token for MPSolution, carrying its type to the parser.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class SolutionStreamTypeToken extends TypeToken<MPSolution> {}
