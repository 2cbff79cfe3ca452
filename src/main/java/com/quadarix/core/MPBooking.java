/*
 * Holds a booking as read from or sent to the booking service, with Gson mapping each field to its
 * JSON name. Callers build or edit bookings through the nested Builder. It writes into one booking
 * object, and build returns that object. The location object is not part of the JSON. It arrives
 * only through Builder.setLocation or by copying an existing booking, so a booking loaded straight
 * from JSON has a null getLocation.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A booking of a bookable location for a time span, in the booking service's JSON form. The
 * location object itself is attached after loading.
 */
public class MPBooking {

    @SerializedName("id")
    String mBookingID;

    @SerializedName("locationId")
    String mLocationID;

    @SerializedName("fromUtc")
    Date mStartTime;

    @SerializedName("toUtc")
    Date mEndTime;

    @SerializedName("inviteList")
    String[] mParticipants;

    @SerializedName("title")
    String mTitle;

    @SerializedName("description")
    String mDescription;

    /**
     * Transient, so Gson neither writes nor reads it; only mLocationID travels in the JSON.
     */
    transient MPLocation mLocation;

    /**
     * Private, so only Builder and Gson's reflective construction create bookings.
     */
    private MPBooking() {
    }

    public String getBookingID() {
        return mBookingID;
    }

    public String getLocationID() {
        return mLocationID;
    }

    public MPLocation getLocation() {
        return mLocation;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public String[] getParticipants() {
        return mParticipants;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public static class Builder {
        /**
         * One booking per builder: build returns this same object, so setter calls made after
         * build alter a booking already handed out.
         */
        private final MPBooking booking = new MPBooking();

        public Builder() {
        }

        /**
         * Starts from a copy of the given booking.
         */
        public Builder(MPBooking from) {
            // The copy is shallow. The Date objects and the participants array are shared with the
            // source booking, so changing one of them in place changes both bookings.
            booking.mBookingID = from.mBookingID;
            booking.mLocationID = from.mLocationID;
            booking.mStartTime = from.mStartTime;
            booking.mEndTime = from.mEndTime;
            booking.mParticipants = from.mParticipants;
            booking.mTitle = from.mTitle;
            booking.mDescription = from.mDescription;
            booking.mLocation = from.mLocation;
        }

        /**
         * Also sets the location id.
         */
        public Builder setLocation(MPLocation location) {
            booking.mLocation = location;
            // Keeps the id in step with the object; passing null clears both, so the booking no
            // longer names a location.
            booking.mLocationID = location != null ? location.getLocationId() : null;
            return this;
        }

        public Builder setTimespan(Date startTime, Date endTime) {
            booking.mStartTime = startTime;
            booking.mEndTime = endTime;
            return this;
        }

        public Builder setParticipants(String[] participants) {
            booking.mParticipants = participants;
            return this;
        }

        public Builder setTitle(String title) {
            booking.mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            booking.mDescription = description;
            return this;
        }

        public MPBooking build() {
            return booking;
        }
    }
}
