package com.quadarix.core;

import java.util.Date;

/**
 * MPBookingsQuery.java
 * <p></p>
 * The MPBookingsQuery class has a query model to query the bookings within the provided userId and time interval.
 * <p></p>
 */

public class MPBookingsQuery {

    /**
     * Field holder shared by the builder and the built query. The copy constructor gives each
     * built query its own holder, so later builder setters don't change it. Only references are
     * copied: the Date and MPLocation objects are still shared.
     */
    private static final class QueryFields {
        public MPLocation location;
        public String ownerId;
        public Date startTime;
        public Date endTime;

        public QueryFields(final QueryFields other) {
            this.location = other.location;
            this.ownerId = other.ownerId;
            this.startTime = other.startTime;
            this.endTime = other.endTime;
        }

        public QueryFields() {
        }
    }

    private QueryFields fields;

    private MPBookingsQuery(QueryFields fields) {
        this.fields = fields;
    }

    /**
     * Gets the end time.
     *
     * @return the end time. <code>null</code> if not defined.
     */
    public Date getEndTime() {
        return fields.endTime;
    }

    /**
     * Gets the location.
     *
     * @return the location. <code>null</code> if not defined.
     */
    public MPLocation getLocation() {
        return fields.location;
    }

    /**
     * Gets the Owner ID.
     *
     * @return the Owner ID. <code>null</code> if not defined.
     */
    public String getOwnerID() {
        return fields.ownerId;
    }

    /**
     * Gets the start time.
     *
     * @return the start time. <code>null</code> if not defined.
     */
    public Date getStartTime() {
        return fields.startTime;
    }

    // --------------
    // Builder
    // --------------

    /**
     * A builder class for building instances of MPBookingsQuery objects from values
     */
    public static class Builder {
        /**
         * The builder can be reused. Each build() takes a snapshot of its current fields.
         */
        private final QueryFields fields;

        /**
         * Generate a new Builder.
         *
         */
        public Builder() {
            this.fields = new QueryFields();
        }

        /**
         * Builds a query object. If the mandatory elements are not assigned in the builder, this method
         * returns <code>null</code>.
         *
         * @return an instance of {@link MPBookingsQuery}. <code>null</code> if a valid query could not be generated from this builder instance.
         */
        public MPBookingsQuery build() {
            // Returns null only when all four fields are unset. Any single field is enough to
            // build a query. A start time alone builds one, yet MPBookingService needs a full
            // interval, an owner or a location, and rejects it with error 7002.
            MPBookingsQuery result = null;

            // Check the items that can be used to make a valid query here.
            if (fields.startTime != null || fields.endTime != null ||
                    fields.ownerId != null || fields.location != null) {
                // The copy keeps this query unaffected by later calls on the same builder.
                result = new MPBookingsQuery(new QueryFields(fields));
            }
            return result;
        }

        /**
         * Specifies the end time for the interval in which bookings should be queried.
         *
         * @param endTime The end time for the booking query interval.
         * @return the Builder instance
         */
        public Builder setEndTime(Date endTime) {
            fields.endTime = endTime;
            return this;
        }

        /**
         * Specifies the location for the query.
         *
         * @param location The location whose bookings should be queried.
         * @return the Builder instance
         */
        public Builder setLocation(MPLocation location) {
            fields.location = location;
            return this;
        }

        /**
         * Specifies the owner ID for the query.
         *
         * @param ownerId The owner ID of whose bookings should be queried.
         * @return the Builder instance
         */
        public Builder setOwnerId(String ownerId) {
            fields.ownerId = ownerId;
            return this;
        }

        /**
         * Specifies the start time for the interval in which bookings should be queried.
         *
         * @param startTime The start time for the booking query interval.
         * @return the Builder instance
         */
        public Builder setStartTime(Date startTime) {
            fields.startTime = startTime;
            return this;
        }

        /**
         * Sets the time interval for the query.
         *
         * @param startTime The start time for the booking query interval.
         * @param endTime   The end time for the booking query interval.
         * @return the Builder instance
         */
        public Builder setTimespan(Date startTime, Date endTime) {
            // Both ends are overwritten, including with null. A null argument therefore clears a
            // previously set time.
            fields.startTime = startTime;
            fields.endTime = endTime;
            return this;
        }
    }

}
