package com.quadarix.livedata;

/**
 * A topic a live update was published on, read from its topic string
 * (dataset/building/floor/location/domainType).
 */
final class LiveTopic extends MPLiveTopic {

    private final String topic;
    private final String[] levels;

    LiveTopic(String topic) {
        this.topic = topic;
        this.levels = topic.split("/");
    }

    String getDataset() {
        return levels[0];
    }

    /**
     * The last level of the topic.
     */
    @Override
    public String getDomainType() {
        return levels[levels.length - 1];
    }

    @Override
    public String topicString() {
        return topic;
    }
}
