package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>INTERNAL_USE</b><br>
 * A singleton class wrapping the user roles, for the app user.
 */
final class UserRoleStore {

    private static UserRoleStore instance;

    private List<MPUserRole> userRoles = new ArrayList<>();

    static UserRoleStore getInstance() {
        if (instance == null) {
            instance = new UserRoleStore();
        }
        return instance;
    }

    final List<MPUserRole> getUserRoles() {
        return userRoles;
    }

    final void setUserRoles(final List<MPUserRole> userRoles) {
        // Keeps the caller's list reference, so later changes to that list show through
        // getUserRoles. Null is stored as given.
        this.userRoles = userRoles;
    }
}
