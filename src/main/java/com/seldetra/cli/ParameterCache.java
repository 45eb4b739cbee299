package com.seldetra.cli;

import com.seldetra.core.ui.ParameterPrompt;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The last parameter values used, kept per site URL in one small properties
 * file in the temp directory (or the {@code fdbc.parameters.dir} directory),
 * named for the URL.
 *
 * <p>The kind is stored beside each value.</p>
 */
final class ParameterCache {

    static final String PROP_DIR = "fdbc.parameters.dir";

    private ParameterCache() { }

    static Path file(String siteUrl) {
        String override = System.getProperty(PROP_DIR);
        Path dir = (override != null && !override.isBlank())
                ? Path.of(override.trim())
                : Path.of(System.getProperty("java.io.tmpdir", "."));
        // A null or blank URL shares one "default" file.
        String site = siteUrl != null && !siteUrl.isBlank() ? siteUrl : "default";
        String name = "fdbc_params_"
                + site.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-")
                + ".properties";
        return dir.resolve(name);
    }

    /** The stored values for these names, in the supplied order. A name with no
     *  stored value gets a null kind and value. */
    static List<ParameterPrompt.Value> load(String siteUrl, List<String> names) {
        Map<String, String[]> stored = read(file(siteUrl));
        List<ParameterPrompt.Value> out = new ArrayList<>();
        for (String name : names) {
            String[] cell = stored.get(name);
            // Names keep the caller's order and every name gets an entry, stored or not.
            out.add(cell == null ? new ParameterPrompt.Value(name, null, null)
                    : new ParameterPrompt.Value(name, cell[0], cell[1]));
        }
        return out;
    }

    static void save(String siteUrl, List<ParameterPrompt.Value> values) {
        Properties p = new Properties();
        for (ParameterPrompt.Value v : values) {
            // Properties rejects null, so a value with a null kind or text throws here, outside
            // the try, and is not ignored.
            p.setProperty(v.name + ".kind", v.kind);
            p.setProperty(v.name + ".value", v.text);
        }
        Path file = file(siteUrl);
        try {
            Files.createDirectories(file.getParent());
            // Written to a new temp file, owner-only from its creation, then moved over the file, so
            // no other user reads the values, and a file or link already there is not written through.
            Path temp = Files.createTempFile(file.getParent(), "fdbc_params_", ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                p.store(out, "Fusion DB Connect -- the last parameter values used"
                        + (siteUrl == null ? "" : " on " + siteUrl)
                        + ". Rewritten every run; safe to delete.");
            }
            restrict(temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignore) {
            // write failures are ignored
        }
    }

    /** name -> {kind, value} */
    private static Map<String, String[]> read(Path file) {
        Map<String, String[]> out = new LinkedHashMap<>();
        if (!Files.exists(file)) return out;
        Properties p = new Properties();
        // An unreadable file is treated as empty.
        try (InputStream in = Files.newInputStream(file)) { p.load(in); } catch (Exception e) { return out; }
        for (String key : p.stringPropertyNames()) {
            if (!key.endsWith(".kind")) continue;
            String name = key.substring(0, key.length() - ".kind".length());
            // A kind without a value reads the value as empty text.
            out.put(name, new String[] { p.getProperty(key), p.getProperty(name + ".value", "") });
        }
        return out;
    }

    private static void restrict(Path file) {
        try { Files.setPosixFilePermissions(file, EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE)); }
        catch (Exception ignore) { /* no POSIX permissions: left as created */ }
    }
}
