/*
 * Decides whether a live topic string matches subscription criteria that may contain MQTT-style
 * wildcards, by walking both strings one character at a time.
 */
package com.quadarix.livedata;

final class TopicMatcher {

    public static boolean matches(LiveTopicCriteria criteria, LiveTopic topic) {
        String criteriaString = criteria.topicString();
        String topicString = topic.topicString();

        // Set string sizes and indices
        int topicStringSize = topicString.length();
        int criteriaStringSize = criteriaString.length();
        int topicStringIndex = 0;
        int criteriaStringIndex = 0;

        // If both strings are exactly equal, we can return immediately
        if (criteriaString.equals(topicString))
            return true;

        while (criteriaStringIndex < criteriaStringSize && topicStringIndex < topicStringSize) {
            // '#' moves the topic index to the topic's last character, so the rest of the topic is
            // consumed: "a/#" against "a/b/c" ends with both indices at their lengths, giving
            // true.
            if (criteriaString.charAt(criteriaStringIndex) == '#') {
                topicStringIndex = topicStringSize - 1;
            }

            if (topicString.charAt(topicStringIndex) == '/' && criteriaString.charAt(criteriaStringIndex) != '/')
                break;

            if (criteriaString.charAt(criteriaStringIndex) == '+' || criteriaString.charAt(criteriaStringIndex) == '#' ||
                    criteriaString.charAt(criteriaStringIndex) == topicString.charAt(topicStringIndex)) {
                // '+' consumes one level of at least one character: for "a/+/c" against "a/b/c"
                // the index stops just before the second slash.
                if (criteriaString.charAt(criteriaStringIndex) == '+') {
                    // Move topicStringIndex until a slash is encountered
                    while (topicStringIndex + 1 < topicStringSize && topicString.charAt(topicStringIndex + 1) != '/')
                        topicStringIndex++;
                }
            } else {
                break;
            }

            topicStringIndex++;
            criteriaStringIndex++;
        }

        if (topicStringIndex != topicStringSize || criteriaStringIndex != criteriaStringSize) {
            // Criteria ending in "/#" also match their parent topic: for "a/b/#" against "a/b" the
            // loop stops with both indices at 3, and the prefix "a/b" equals the topic.
            if (criteriaString.length() - topicString.length() == 2 && criteriaString.startsWith("/#", criteriaString.length() - 2)) {
                return criteriaString.substring(0, criteriaString.length() - 2).equals(topicString);
            }

            return false;
        }

        return true;
    }
}
