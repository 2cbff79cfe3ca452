/*
 * Gson type token that lets parsing target BookingRequest objects.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class BookingTypeToken extends TypeToken<BookingRequest> {}
