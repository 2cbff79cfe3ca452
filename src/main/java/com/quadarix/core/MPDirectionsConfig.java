/*
 * Immutable directions settings made through the nested Builder: avoided way types, travel mode, a
 * departure or arrival time, and a language. The Builder holds mutable defaults, and build() puts
 * them into a new config.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MPDirectionsConfig {
    /**
     * Package-private, so code in the same package can read it without the getter.
     */
    final String language;

    private final String travelMode;
    private final Date time;

    /**
     * A private copy made by build(); the getter returns this same list.
     */
    private final List<String> avoidedWayTypes;

    /**
     * True for a departure time and false for an arrival time; it is also true when no time was
     * set.
     */
    private final boolean isDeparture;

    private final OnRouteResultListener routeResultListener;

    private MPDirectionsConfig(List<String> avoidedWayTypes, String travelMode, Date time, boolean isDeparture, String language) {
        this.travelMode = travelMode;
        this.time = time;
        this.routeResultListener = null;
        this.isDeparture = isDeparture;
        this.avoidedWayTypes = avoidedWayTypes;
        this.language = language;
    }

    public List<String> getAvoidedWayTypes() {
        return avoidedWayTypes;
    }

    public boolean getIsDeparture(){
        return isDeparture;
    }

    public String getLanguage()
    {
        return language;
    }

    public OnRouteResultListener getRouteResultListener() {
        return routeResultListener;
    }

    public Date getTime() {
        return time;
    }

    public String getTravelMode(){
        return travelMode;
    }


    static final class Builder {
        private final ArrayList<String> avoidedWayTypes;


        /**
         * The defaults are walking, a null time and departure; the constructor sets the language
         * to en.
         */
        private String travelMode = "WALKING";


        private Date time = null;
        private boolean isDeparture = true;

        private String language;

        public Builder() {
            int status = SdkInitializer.status;
            language = "en";
            avoidedWayTypes = new ArrayList<>();
        }


        public final Builder addAvoidedWayType(String wayType) {

            // Each config built gets its own copy of this list, so later additions do not
            // show up in configs that were already built.
            this.avoidedWayTypes.add(wayType);
            return this;
        }



        /**
         * Departure and arrival share one time field, so whichever setter runs last decides both
         * the time and isDeparture.
         */
        public final Builder setDepartureTime(Date time) {
            this.time = time;
            this.isDeparture = true;
            return this;

        }


        public final Builder setTravelMode(String mode) {
            this.travelMode = mode;
            return this;
        }


        public final Builder setArrivalTime(Date time) {
            this.time = time;
            this.isDeparture = false;
            return this;
        }

        public final Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * The Date is passed by reference, so changing it after build() also changes the time of
         * the built config.
         */
        public final MPDirectionsConfig build() {

            return new MPDirectionsConfig(new ArrayList<>(avoidedWayTypes), travelMode, time, isDeparture, language);
        }
    }

}
