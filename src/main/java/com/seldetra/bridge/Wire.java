package com.seldetra.bridge;

import com.seldetra.core.util.Json;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonParser;

/**
 * The bridge's line format: one JSON object per line each way. A request is read into its members
 * as text; a reply is built member by member with {@link Out} and written as one line.
 */
final class Wire {

    /** Looked up once: the provider is found through the service loader on every lookup. */
    private static final JsonProvider PROVIDER = JsonProvider.provider();

    private Wire() {
    }

    /** A request line that is not one JSON object. */
    static final class MalformedMessage extends Exception {
        MalformedMessage(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The members of one request line, each as text (a number or boolean as written). A member
     * that is JSON null is left out, so it reads as absent.
     *
     * @throws MalformedMessage when the line is not one JSON object (another value, or more after it)
     */
    static Map<String, String> read(String line) throws MalformedMessage {
        // The parser is closed on every path, including when the line is rejected.
        try (JsonParser parser = PROVIDER.createParser(new StringReader(line))) {
            // hasNext throws on anything but the end after the object.
            if (parser.next() != JsonParser.Event.START_OBJECT) {
                throw new JsonException("not a JSON object");
            }
            // Reads through the matching end of the object and leaves the parser just after it.
            JsonObject object = parser.getObject();
            // The result is unused. The call is made only for the exception it throws.
            parser.hasNext();
            return Json.members(object);
        } catch (JsonException | java.util.NoSuchElementException unreadable) {
            throw new MalformedMessage("A request is one JSON object on one line: " + unreadable.getMessage(),
                    unreadable);
        }
    }

    /** The text as a JSON string literal, quotes included; null gives {@code null}. */
    static String quote(String text) {
        return Json.quote(text);
    }

    /** One reply line: the request's id (null when there is none), then the members added. */
    static final class Out {
        /**
         * The id is always the first member, so every later member is written with a leading
         * comma.
         */
        private final StringBuilder json = new StringBuilder("{");

        Out(String id) {
            // With a null id and nothing added, the reply is {"id":null}.
            json.append("\"id\":").append(quote(id));
        }

        /** A string member; null gives JSON null. */
        Out text(String key, String value) {
            return raw(key, quote(value));
        }

        Out bool(String key, boolean value) {
            return raw(key, String.valueOf(value));
        }

        Out number(String key, long value) {
            return raw(key, String.valueOf(value));
        }

        /** An array of strings. */
        Out strings(String key, List<String> values) {
            StringBuilder array = new StringBuilder("[");
            for (String value : values) {
                // A length above one means a value already follows the bracket, so commas go only
                // between values: a and b give ["a","b"].
                array.append(array.length() > 1 ? "," : "").append(quote(value));
            }
            return raw(key, array.append(']').toString());
        }

        /** An array of rows, each an array of its first {@code columns} values as strings. */
        Out rows(String key, List<String[]> rows, int columns) {
            StringBuilder array = new StringBuilder("[");
            for (String[] row : rows) {
                // Every row after the first is preceded by a comma. Two rows of two columns give
                // [["a","b"],["c","d"]].
                array.append(array.length() > 1 ? ",[" : "[");
                for (int i = 0; i < columns; i++) {
                    // Each row must hold at least columns values. Values past that are left out,
                    // and a shorter row throws ArrayIndexOutOfBoundsException.
                    array.append(i > 0 ? "," : "").append(quote(row[i]));
                }
                array.append(']');
            }
            return raw(key, array.append(']').toString());
        }

        /** A member whose value is JSON text already. */
        Out raw(String key, String json) {
            // The value goes in unchanged, so the caller must pass valid JSON text. A key added
            // twice is written twice.
            this.json.append(',').append(quote(key)).append(':').append(json);
            return this;
        }

        /** The reply as one line of JSON, without the line end. */
        @Override
        public String toString() {
            // Builds a new string each call without changing the builder, so members can still be
            // added afterwards.
            return json + "}";
        }
    }
}
