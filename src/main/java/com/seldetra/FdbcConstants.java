package com.seldetra;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Build-wide identity constants, service endpoints and tuning defaults.
 */
public final class FdbcConstants {
    private FdbcConstants() {}

    /** True for a development build. */
    public static final boolean DEVELOPMENT_BUILD = false;

    /** Release version of this JDBC driver. */
    public static final String VERSION = "7.1";

    /** Numeric form of VERSION (major.minor). */
    public static final int VERSION_MAJOR = 7;
    public static final int VERSION_MINOR = 1;

    /** Default product name and version; {@link #productName()} applies the override. */
    public static final String PRODUCT_NAME = "Sybase";
    public static final String PRODUCT_VERSION = "16.0";

    /** Numeric form of PRODUCT_VERSION. */
    public static final int PRODUCT_MAJOR = 16;
    public static final int PRODUCT_MINOR = 0;

    /** System property overriding the product name. */
    public static final String PROP_PRODUCT_NAME = "fdbc.product";
    public static final String DRIVER_NAME = "SeldeTra";
    public static final String DRIVER_VERSION = "mysql-connector-java-8.0.24 (Revision: 4f7120a617b9d5efb9dedda9064b9896db424a60)";
    public static final int JDBC_MAJOR = 4;
    public static final int JDBC_MINOR = 2;

    /** The JDBC URL prefix of this driver. */
    public static final String URL_PREFIX = "jdbc:seldetra:";
    public static final String URL_PREFIX_LEGACY = "jdbc:twoewes:saas";
    public static final String URL_PREFIX_SYBASE = "jdbc:jtds:sybase";
    public static final String URL_REPORTED_SCHEME = "jdbc:jtds:sybase://";
    /** The default port. */
    public static final String DEFAULT_PORT = "443";

    /** Default rows per fetch. */
    public static final int DEFAULT_FETCH_SIZE = 1000;

    /** Default bytes per chunk (15 MB); see PROP_CHUNK_BYTES. */
    public static final long DEFAULT_CHUNK_BYTES = 15L * 1024 * 1024;
    /** Row cap per metadata chunk; see PROP_METADATA_ROWS. */
    public static final int METADATA_WINDOW_ROWS = 100;

    /** Override of DEFAULT_CHUNK_BYTES (bytes). */
    public static final String PROP_CHUNK_BYTES = "fdbc.chunk.bytes";

    /** Override of METADATA_WINDOW_ROWS (rows). */
    public static final String PROP_METADATA_ROWS = "fdbc.metadata.rows";

    /** Default number of parallel chunk workers. */
    public static final int DEFAULT_CHUNK_WORKERS = 5;
    /** Upper bound for a configured worker count. */
    public static final int MAX_CHUNK_WORKERS = 100;
    /** Override of the chunk worker count. */
    public static final String PROP_CHUNK_WORKERS = "fdbc.chunk.workers";

    /** Rows pulled eagerly as a preview. */
    public static final int PREVIEW_ROW_LIMIT = 200;

    /** Configuration directory under the user's home. */
    public static final String CONFIG_DIR = ".seldetra";

    /** The configuration directory used under the earlier name. */
    public static final String LEGACY_CONFIG_DIR = ".lorrevex";

    /** The activation token file inside CONFIG_DIR. */
    public static final String LICENSE_FILE = "license.jwt";

    /** The tool's log file inside CONFIG_DIR. */
    public static final String LOG_FILE = "seldetra.log";

    /** System property naming an explicit license token path. */
    public static final String PROP_LICENSE_PATH = "fdbc.license";
    /** Environment variable carrying the token directly. */
    public static final String ENV_LICENSE_TOKEN = "FDBC_LICENSE_TOKEN";

    /** Activation service host and port. */
    public static final String ACTIVATION_HOST = "activation.example";
    public static final int ACTIVATION_PORT = 443;
    /** Service endpoint paths. */
    public static final String ACTIVATION_URI = "/api/activate";
    public static final String INFORMATION_URI = "/api/information";
    public static final String REFRESH_URI = "/api/refresh";
    public static final String ACCOUNTS_URI = "/api/accounts";
    public static final String LIBRARY_SYNC_URI = "/api/library/sync";
    public static final String LIBRARY_HISTORY_URI = "/api/library/history";
    public static final String HISTORY_URI = "/api/history";
    public static final String SUPPORT_BALANCE_URI = "/api/support/balance";
    public static final String SUPPORT_TICKET_URI = "/api/support/ticket";
    public static final String SUPPORT_LIST_URI = "/api/support/list";

    /** Ticket thread endpoints. */
    public static final String SUPPORT_GET_URI = "/api/support/ticket/get";
    public static final String SUPPORT_REPLY_URI = "/api/support/ticket/reply";
    public static final String SUPPORT_CLOSE_URI = "/api/support/ticket/close";
    public static final String SUPPORT_PRIORITY_URI = "/api/support/ticket/priority";

    /** System property overriding the activation base URL. */
    public static final String PROP_ACTIVATION_BASE = "fdbc.activation.base";

    /**
     * The product name: the {@code fdbc.product} system property when set,
     * else {@link #PRODUCT_NAME}.
     */
    public static String productName() {
        String override = System.getProperty(PROP_PRODUCT_NAME);
        // A blank or whitespace-only override falls back to the default; a set one is trimmed, so
        // " MySQL " reads as "MySQL".
        return (override != null && !override.isBlank()) ? override.trim() : PRODUCT_NAME;
    }

    /** Whether {@link #productName()} is MySQL, ignoring case. */
    public static boolean isMySqlIdentity() {
        // The comparison runs on the resolved name, so setting fdbc.product to "mysql" in any case
        // makes this true.
        return "MySQL".equalsIgnoreCase(productName());
    }

    /** True for a loopback host (localhost, 127.0.0.1, ::1, [::1]); null is false. */
    public static boolean isChooserHost(String host) {
        if (host == null) return false;
        // Surrounding spaces and letter case are ignored, so " LocalHost " matches; the bracketed
        // form covers IPv6 written as in a URL.
        return switch (host.trim().toLowerCase(Locale.ROOT)) {
            case "localhost", "127.0.0.1", "::1", "[::1]" -> true;
            default -> false;
        };
    }

    /**
     * Base URL of the activation service, without a trailing slash, unless
     * {@code PROP_ACTIVATION_BASE} overrides it.
     */
    public static String activationBase() {
        String override = System.getProperty(PROP_ACTIVATION_BASE);
        // A blank override is treated as unset, so the built-in host is used.
        if (override != null && !override.isBlank()) {
            String trimmed = override.trim();
            return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
        }
        // The default is built from ACTIVATION_HOST alone, so ACTIVATION_PORT plays no part here;
        // https implies 443 anyway.
        return "https://" + ACTIVATION_HOST;
    }

    /** The configuration directory: the {@code fdbc.config.dir} system property, else CONFIG_DIR in the user's home. */
    public static Path configDir() {
        String override = System.getProperty("fdbc.config.dir");
        return override != null && !override.isBlank()
                ? Path.of(override.trim())
                : Path.of(System.getProperty("user.home"), CONFIG_DIR);
    }
}
