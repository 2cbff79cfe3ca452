package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * BookingToken is a package protected class for conveying type information with the JSON parser.
 * @hidden
 */
class BookingToken extends TypeToken<MPBooking> {}
