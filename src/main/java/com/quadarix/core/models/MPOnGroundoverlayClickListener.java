package com.quadarix.core.models;

/**
 * A click on a ground overlay; the argument is the id of the location it shows.
 */
public interface MPOnGroundoverlayClickListener {
    void onGroundoverlayClick(String locationId);
}
