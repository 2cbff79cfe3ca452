// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

/**
 * A searchable text value of a location or group, in one language.
 */
public class MITextProperty {
    final String language;
    final String key;
    final String value;

    public MITextProperty(String language, String key, String value) {
        this.language = language;
        this.key = key;
        this.value = value;
    }
}
