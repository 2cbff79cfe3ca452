package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Model for booking requests.
 */
final class BookingRequest {

    //=============================================================================================
    // Members

    /** Unique ID of this booking. */
    @SerializedName("id")
    String  bookingId;

    /** Location of the booking. */
    @SerializedName("locationId")
    String  locationId;

    /** Booking starting date/time in UTC format. */
    @SerializedName("fromUtc")
    String  startTime;

    /** Booking ending date/time in UTC format.*/
    @SerializedName("toUtc")
    String  endTime;

    /** Participants invited to the booking. */
    @SerializedName("inviteList")
    String[]  participants;

    @SerializedName("title")
    String  title;

    @SerializedName("description")
    String  description;

    /**
     * The constructor leaves userId unset (null).
     */
    @SerializedName("userID")
    String  userId;

    //=============================================================================================
    // Constructors

    /**
     * Creates a representation of a booking object as a request
     */
    BookingRequest(MPBooking booking)
    {
        bookingId = booking.mBookingID;
        locationId = booking.mLocationID;
        // Start and end times are sent as ISO 8601 text in fromUtc and toUtc.
        startTime = HttpDateUtils.formatIso8601(booking.mStartTime);
        endTime = HttpDateUtils.formatIso8601(booking.mEndTime);
        // The array reference is shared with the booking, so later changes to it show here too.
        participants = booking.mParticipants;
        title = booking.mTitle;
        description = booking.mDescription;
    }

}
