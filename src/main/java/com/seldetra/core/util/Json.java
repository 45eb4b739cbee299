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
        // Null gives the bare literal null, not the quoted text "null". Quotes and control
        // characters are escaped by the provider.
        return text == null ? "null" : PROVIDER.createValue(text).toString();
    }

    /**
     * A JSON object of the names and values given in turn ({@code "name", value, ...}), in that
     * order: text quoted, a number or boolean as written, a {@link Raw} value as its JSON text,
     * null as {@code null}.
     */
    public static String object(Object... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        // A name without a value at the end is dropped, so object("a", 1, "b") gives {"a":1}.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            // A null name becomes "null", and a repeated name is written twice. For example,
            // object("n", 2, "s", "x") gives {"n":2,"s":"x"}.
            json.append(i == 0 ? "" : ",").append(quote(String.valueOf(namesAndValues[i]))).append(':')
                    .append(value instanceof Number || value instanceof Boolean || value instanceof Raw
                            ? value.toString() : quote(value == null ? null : value.toString()));
        }
        return json.append('}').toString();
    }

    /** JSON text put into {@link #object} as it is: an array or object built already. */
    public record Raw(String json) {
        @Override
        public String toString() {
            return json;
        }
    }

    /** A JSON array of the JSON texts given. */
    public static Raw array(List<String> elements) {
        // The elements are joined as given and not quoted, so they must already be JSON text. An
        // empty list gives "[]".
        return new Raw("[" + String.join(",", elements) + "]");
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
            // A fresh map each time, so callers may add to it.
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
        // A missing key gives null, which fails the test, and so does a key holding something
        // other than an array. Both give an empty list.
        if (top.get(key) instanceof JsonArray array) {
            for (JsonValue element : array) {
                if (element instanceof JsonObject object) {
                    out.add(members(object));
                }
            }
        }
        return out;
    }

    /** The members of an object already parsed, each as text, as {@link #read} gives them. */
    public static Map<String, String> members(JsonObject object) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> member : object.entrySet()) {
            JsonValue value = member.getValue();
            if (value.getValueType() == JsonValue.ValueType.NULL) {
                continue;
            }
            // A string gives its unquoted value, so {"a":"x"} reads as x while {"a":[1]} reads as
            // [1].
            out.put(member.getKey(), value instanceof JsonString s ? s.getString() : value.toString());
        }
        return out;
    }
}
