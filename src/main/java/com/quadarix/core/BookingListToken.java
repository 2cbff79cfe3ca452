package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * BookingListToken is a package protected class for conveying type information with the JSON parser.
 * @hidden
 */
class BookingListToken extends TypeToken<List<MPBooking>> {}
