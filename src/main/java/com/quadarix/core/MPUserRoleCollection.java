/*
 * Exposes a list of user roles, handed in by package code, only as a read-only view.
 */
package com.quadarix.core;

import java.util.Collections;
import java.util.List;

public class MPUserRoleCollection {

    private final List<MPUserRole> userRoles;

    MPUserRoleCollection(List<MPUserRole> userRoles) {
        this.userRoles = userRoles;
    }

    public List<MPUserRole> getUserRoles() {
        // The view is made over the stored list on each call, so later changes to that list show
        // through.
        return Collections.unmodifiableList(userRoles);
    }
}
