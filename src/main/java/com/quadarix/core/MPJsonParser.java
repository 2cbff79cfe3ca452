package com.quadarix.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's one Gson instance. GeoJSON geometries are read into MPPoint, MPPolygonGeometry or
 * MPMultiPolygonGeometry by their "type". Parse errors surface as Gson's JsonSyntaxException or
 * JsonIOException.
 */
public final class MPJsonParser {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(MPGeometry.class, new MPLocationGeometryDeserializer())
            .create();

    private MPJsonParser() {
    }

    public static <T> T parse(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * Reads the stream as UTF-8. The stream is not closed.
     */
    public static <T> T parse(InputStream stream, Type type) {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        return gson.fromJson(reader, type);
    }

    public static <T> T parse(JsonElement json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static String toJson(Object object, Type type) {
        return gson.toJson(object, type);
    }
}
