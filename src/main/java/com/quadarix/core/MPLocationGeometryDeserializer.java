/*
 * Picks the concrete geometry class from the JSON "type" member and has the Gson context parse the
 * same object as that class, giving a point, polygon or multipolygon geometry, or null.
 */
package com.quadarix.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class MPLocationGeometryDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // json must be an object, because getAsJsonObject throws for any other kind of element.
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement typeSpecifier =  jsonObject.get("type");

        if (typeSpecifier != null) {
            String typeValue = typeSpecifier.getAsString();
            switch (typeValue) {
                case "Point":
                    return (MPGeometry)context.deserialize(jsonObject, MPPoint.class);
                case "Polygon":
                    return (MPGeometry)context.deserialize(jsonObject, MPPolygonGeometry.class);
                case "MultiPolygon":
                    return (MPGeometry)context.deserialize(jsonObject, MPMultiPolygonGeometry.class);
                // Matching is case-sensitive; any other value, or a missing "type" member, gives
                // null instead of an exception.
                default:
                    return null;
            }
        } else {
            return null;
        }
    }
}
