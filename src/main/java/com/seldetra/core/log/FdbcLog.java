package com.seldetra.core.log;

import com.seldetra.FdbcConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The driver's loggers, all under one root that writes to {@link FdbcConstants#LOG_FILE} in the
 * configuration directory ({@code fdbc.config.dir}, else {@code ~/.seldetra}).
 *
 * <p>The root does not pass records on to the JVM's console handler, so nothing the driver logs
 * reaches a tool's stdout or stderr. Where the log file cannot be written, records are dropped.</p>
 */
public final class FdbcLog {

    /** Name of the logger every driver logger sits under. */
    private static final String ROOT = "com.seldetra";

    /** The size a log file may reach before it starts over. */
    private static final int LIMIT_BYTES = 2 * 1024 * 1024;

    /** Held so the configured root is never collected and set up again. */
    private static Logger root;

    private FdbcLog() {
    }

    /** The logger for a class, under the driver's root. */
    public static Logger of(Class<?> type) {
        // The root is set up first, so its file handler is in place before any record is logged. A
        // logger whose class name begins "com.seldetra." passes its records up to it.
        root();
        return Logger.getLogger(type.getName());
    }

    /** The driver's root logger; {@code Driver.getParentLogger()} hands it out. */
    public static synchronized Logger root() {
        // Synchronized and checked, so the handler is added once however many threads ask.
        if (root == null) {
            Logger logger = Logger.getLogger(ROOT);
            logger.setUseParentHandlers(false);
            try {
                Path dir = FdbcConstants.configDir();
                Files.createDirectories(dir);
                // The pattern language treats '%' specially, so one in the path is doubled.
                FileHandler file = new FileHandler(
                        dir.resolve(FdbcConstants.LOG_FILE).toString().replace("%", "%%"),
                        LIMIT_BYTES, 1, true);
                file.setFormatter(new SimpleFormatter());
                file.setLevel(Level.ALL);
                logger.addHandler(file);
            } catch (Exception | LinkageError e) {
                // No writable configuration directory: the records go nowhere.
            }
            // Kept even when no file handler could be added, so a failed setup is not tried again
            // on each call.
            root = logger;
        }
        return root;
    }
}
