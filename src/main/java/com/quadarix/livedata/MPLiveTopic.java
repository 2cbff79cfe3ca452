package com.quadarix.livedata;

/**
 * A live-data topic: the levels dataset/building/floor/location/domainType joined by '/'. Two
 * topics are equal when their topic strings are.
 */
public abstract class MPLiveTopic {

    public abstract String topicString();

    public abstract String getDomainType();

    @Override
    public boolean equals(Object o) {
        return o instanceof MPLiveTopic && topicString().equals(((MPLiveTopic) o).topicString());
    }

    @Override
    public int hashCode() {
        return topicString().hashCode();
    }

    @Override
    public String toString() {
        return topicString();
    }
}
