// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A group locations can belong to (venue, building or category), by its index.
 */
public class MIGroup {
    final int index;
    final List<String> aliases;
    final ArrayList<MITextProperty> properties;
    final EnumSet<MILocationStatus> statuses;

    public MIGroup(int index, List<String> aliases, ArrayList<MITextProperty> properties, EnumSet<MILocationStatus> statuses) {
        this.index = index;
        this.aliases = aliases;
        this.properties = properties;
        this.statuses = statuses;
    }
}
