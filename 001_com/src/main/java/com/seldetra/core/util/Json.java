package com.seldetra.core.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

/**
 * The little JSON the consoles and the licence calls need: quoting a value into hand-built text,
 * and reading the members of an object as text. Parsing is javax.json's.
 */
public final class Json {

    /** Looked up once: the provider is found through the service loader on every lookup. */
    private static final JsonProvider PROVIDER = JsonProvider.provider();

    private Json() {
    }

    /** The text as a JSON string literal, quotes included; null gives {@code null}. */
    public static String quote(String text) {
        return text == null ? "null" : PROVIDER.createValue(text).toString();
    }

    /**
     * The members of a JSON object, each as text: a string as its value, a number or boolean as
     * written, an array or object as its JSON text. A member that is JSON null is left out, so it
     * reads as absent. Blank input reads as no members.
     *
     * @throws javax.json.JsonException when the text is not a JSON object
     */
    public static Map<String, String> read(String json) {
        if (json == null || json.isBlank()) {
            return new LinkedHashMap<>();
        }
        try (JsonReader reader = PROVIDER.createReader(new StringReader(json))) {
            return members(reader.readObject());
        }
    }

    /**
     * The objects of the array under {@code key} in a JSON object, each read as {@link #read}
     * reads one. No such array, or input that is blank, gives an empty list; an element that is
     * not an object is skipped.
     *
     * @throws javax.json.JsonException when the text is not a JSON object
     */
    public static List<Map<String, String>> objects(String json, String key) {
        List<Map<String, String>> out = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return out;
        }
        JsonObject top;
        try (JsonReader reader = PROVIDER.createReader(new StringReader(json))) {
            top = reader.readObject();
        }
        if (top.get(key) instanceof JsonArray array) {
            for (JsonValue element : array) {
                if (element instanceof JsonObject object) {
                    out.add(members(object));
                }
            }
        }
        return out;
    }

    private static Map<String, String> members(JsonObject object) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> member : object.entrySet()) {
            JsonValue value = member.getValue();
            if (value.getValueType() == JsonValue.ValueType.NULL) {
                continue;
            }
            out.put(member.getKey(), value instanceof JsonString s ? s.getString() : value.toString());
        }
        return out;
    }
}
