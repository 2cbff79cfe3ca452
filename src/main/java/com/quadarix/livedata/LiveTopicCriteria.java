/*
 * Builds a subscription topic from five optional levels. The Builder collects the ids, build
 * copies them into a criteria that does not change afterwards, and topicString fills each unset
 * level with the wildcard. Equality and hashing come from MPLiveTopic through that string, so two
 * criteria with the same levels count as the same topic.
 */
package com.quadarix.livedata;

/**
 * A topic to subscribe: the levels dataset/building/floor/location/domainType, where a level not
 * set is the single-level wildcard '+'. For example a dataset "ds" with location "loc" and domain
 * type "occupancy" gives "ds/+/+/loc/occupancy".
 */
public final class LiveTopicCriteria extends MPLiveTopic {

    private static final String ANY = "+";

    private final String datasetId;
    private final String buildingId;
    private final String floorId;
    private final String locationId;
    private final String domainType;

    private LiveTopicCriteria(Builder builder) {
        this.datasetId = builder.datasetId;
        this.buildingId = builder.buildingId;
        this.floorId = builder.floorId;
        this.locationId = builder.locationId;
        this.domainType = builder.domainType;
    }

    public static Builder getBuilder(String datasetId) {
        return new Builder(datasetId);
    }

    /**
     * Only null becomes the wildcard; any other value, whatever its content, is used as the level
     * text unchanged.
     */
    private static String level(String value) {
        return value != null ? value : ANY;
    }

    @Override
    public String topicString() {
        // With dataset "ds" and only setFloorId("f1"), this gives "ds/+/f1/+/+".
        return level(datasetId) + "/" + level(buildingId) + "/" + level(floorId) + "/" + level(locationId) + "/" + level(domainType);
    }

    /**
     * Null when the criteria matches every domain type.
     */
    @Override
    public String getDomainType() {
        return domainType;
    }

    public static final class Builder {
        /**
         * A null dataset id is allowed and turns the first level into "+", which matches every
         * dataset.
         */
        private final String datasetId;
        private String buildingId;
        private String floorId;
        private String locationId;
        private String domainType;

        private Builder(String datasetId) {
            this.datasetId = datasetId;
        }

        public Builder setBuildingId(String buildingId) {
            this.buildingId = buildingId;
            return this;
        }

        public Builder setFloorId(String floorId) {
            this.floorId = floorId;
            return this;
        }

        public Builder setLocationId(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder setDomainType(String domainType) {
            this.domainType = domainType;
            return this;
        }

        /**
         * The fields are copied at this call, so later setter calls on the same builder do not
         * alter a criteria already built.
         */
        public LiveTopicCriteria build() {
            return new LiveTopicCriteria(this);
        }
    }
}
