package com.seldetra.history;

import com.seldetra.FdbcConstants;
import com.seldetra.core.util.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * One file of the query library in the configuration directory: {@code {"<key>": [ {...}, ... ]}},
 * each element an object of text members, written whole (a temporary file moved into place) or
 * not at all.
 */
final class LibraryFile {

    private final String name;
    private final String key;

    LibraryFile(String name, String key) {
        this.name = name;
        this.key = key;
    }

    Path path() {
        return FdbcConstants.configDir().resolve(name);
    }

    /** The objects kept; none when there is no file yet. */
    List<Map<String, String>> read() throws IOException {
        Path file = path();
        // A missing file reads as an empty list, not an error.
        return Files.exists(file) ? Json.objects(Files.readString(file), key) : List.of();
    }

    /** Replaces what is kept with the objects given, each already JSON text. */
    void write(List<String> objects) throws IOException {
        Path file = path();
        Files.createDirectories(file.getParent());
        // The temporary file sits beside the target, so the move stays on one file system and
        // readers see the old file or the new one, never a part.
        Path temp = Files.createTempFile(file.getParent(), name, ".tmp");
        try {
            Files.writeString(temp, Json.object(key, Json.array(objects)));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a good move the temporary file is gone and this does nothing. After a failure
            // it removes what was partly written.
            Files.deleteIfExists(temp);
        }
    }

    /** A number member, or {@code missing} when it is absent or not a number. */
    static long number(Map<String, String> fields, String member, long missing) {
        try {
            String text = fields.get(member);
            // Surrounding spaces are trimmed, so " 42 " reads as 42. Text that is not a long
            // yields missing.
            return text == null ? missing : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return missing;
        }
    }

    /** A time member, or null when it is absent. */
    static Instant instant(Map<String, String> fields, String member) {
        String text = fields.get(member);
        // Unlike number, malformed text is not caught here, and Instant.parse throws.
        return text == null ? null : Instant.parse(text);
    }

    /** Runs of whitespace, newlines included, collapsed to one space. */
    static String oneLine(String text) {
        // Null gives "". "a\n  b " gives "a b".
        return text == null ? "" : text.replaceAll("\\s+", " ").strip();
    }
}
