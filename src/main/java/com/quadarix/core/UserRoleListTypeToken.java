package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type token for parsing a list of MPUserRole from JSON
class UserRoleListTypeToken extends TypeToken<ArrayList<MPUserRole>> {
}
