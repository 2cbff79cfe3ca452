package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The routing service's distance matrix: a status ("OK" on success) and one row per origin with
 * one element per destination.
 */
public class MPDistanceMatrixResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("rows")
    private List<Row> rows;

    public String getStatus() {
        return status;
    }

    public List<Row> getRows() {
        return rows;
    }

    public static class Row {
        @SerializedName("elements")
        private List<DistanceMatrixElement> elements;

        public List<DistanceMatrixElement> getElements() {
            return elements;
        }
    }

    /**
     * The way from one origin to one destination; status "OK" when a route was found.
     */
    public static class DistanceMatrixElement {
        @SerializedName("status")
        private String status;

        @SerializedName("distance")
        private MPRouteProperty distance;

        @SerializedName("duration")
        private MPRouteProperty duration;

        public String getStatus() {
            return status;
        }

        public MPRouteProperty getDistance() {
            return distance;
        }

        public MPRouteProperty getDuration() {
            return duration;
        }
    }
}
