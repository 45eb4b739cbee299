package com.seldetra.license;

import com.seldetra.FdbcConstants;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Fusion hosts this machine has connected to or saved, kept one a line in {@code pods.seen}
 * in the configuration directory, and reported to the licence service at check-in.
 */
public final class PodsSeen {

    static final String FILE = "pods.seen";

    private static final Logger LOG = FdbcLog.of(PodsSeen.class);

    private PodsSeen() {
    }

    /** Remembers a host, lower-cased, once; a blank one is ignored. Never fails the caller. */
    public static synchronized void record(String host) {
        if (Strings.isEmpty(host)) {
            return;
        }
        String seen = host.trim().toLowerCase(Locale.ROOT);
        // The check reads the whole file on every call. The class lock covers it and the append,
        // but only within this process.
        if (hosts().contains(seen)) {
            return;
        }
        Path file = FdbcConstants.configDir().resolve(FILE);
        try {
            Files.createDirectories(file.getParent());
            // CREATE makes the file on first use, and each host is one appended line.
            Files.writeString(file, seen + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failure is logged at FINE only; the caller never sees it and the host is simply
            // not kept.
            LOG.log(Level.FINE, "could not record {0}: {1}", new Object[] {seen, e.toString()});
        }
    }

    /** The hosts seen so far, sorted. */
    public static synchronized List<String> hosts() {
        Path file = FdbcConstants.configDir().resolve(FILE);
        TreeSet<String> out = new TreeSet<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    if (!line.isBlank()) {
                        // Lines are trimmed but not lower-cased here, so a line written by other
                        // means keeps its case.
                        out.add(line.trim());
                    }
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "could not read {0}: {1}", new Object[] {file, e.toString()});
        }
        // A missing or unreadable file gives an empty list. The list is a fresh copy each call.
        return new ArrayList<>(out);
    }
}
