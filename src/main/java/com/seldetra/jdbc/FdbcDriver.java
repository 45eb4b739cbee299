package com.seldetra.jdbc;

import com.seldetra.FdbcConstants;
import com.seldetra.cli.CliBridgeAccess;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.net.GovernmentCloud;
import com.seldetra.core.ui.Notice;
import com.seldetra.core.url.JdbcUrl;
import com.seldetra.core.url.JdbcUrlParser;
import com.seldetra.core.url.MalformedUrlException;
import com.seldetra.core.util.Strings;
import com.seldetra.fusion.FusionBackend;
import com.seldetra.fusion.account.AccountDirectory;
import com.seldetra.fusion.account.CertificateLife;
import com.seldetra.fusion.account.FusionAccount;
import com.seldetra.fusion.account.HttpAccountSource;
import com.seldetra.fusion.auth.OAuthSession;
import com.seldetra.fusion.bip.BiCatalogClient;
import com.seldetra.fusion.bip.BipBackend;
import com.seldetra.fusion.rest.RestSession;
import com.seldetra.history.QueryHistory;
import com.seldetra.history.QuerySync;
import com.seldetra.license.HttpLicenseRefresher;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.PodFamily;
import com.seldetra.license.Registration;
import com.seldetra.support.SupportCommand;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JDBC entry point.
 *
 * <p>{@link #connect} runs one guarded sequence: require registration (or fall back to the
 * unlicensed connection, which only registers) {@code -> } check the URL host is on the licensed
 * pod {@code -> } open a BI Publisher backend with the first credential Fusion accepts
 * {@code -> } build an {@link FdbcConnection} on it.
 *
 * <p>Registered with {@link DriverManager} in a {@code static} initialiser.
 *
 * @see com.seldetra.license.LicenseManager
 */
public class FdbcDriver implements Driver {

    private static final Logger LOG = FdbcLog.of(FdbcDriver.class);

    // Installs the HTTP implementations of the license refresher and the account directory,
    // then registers the driver.
    static {
        // The refresher and account source are installed before registerDriver, so they are in
        // place by the time DriverManager can hand this driver a URL. A SQLException here becomes
        // ExceptionInInitializerError, and this class cannot be used afterwards.
        try {
            LicenseManager.setRefresher(new HttpLicenseRefresher());
            AccountDirectory.setSource(new HttpAccountSource());

            DriverManager.registerDriver(new FdbcDriver());

        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The Fusion user name property. */
    public static final String PROP_USER = "user";

    /** The Fusion password property. */
    public static final String PROP_PASSWORD = "password";

    @Override
    public boolean acceptsURL(String urlText) {
        return JdbcUrlParser.accepts(urlText);
    }

    /**
     * A chooser host lists the saved connections; a host without a dot names a saved connection,
     * which is connected through instead. Otherwise null.
     */
    private Connection chosen(JdbcUrl url, String userName) throws SQLException {
        // A non-null result is either the chooser listing or a saved connection. Null means
        // connect goes on with the URL as given, including when the saved connections cannot be
        // read.
        if (FdbcConstants.isChooserHost(url.host())) {
            LOG.log(Level.FINE, "localhost with no database: listing the saved connections");
            return FdbcConnection.forChoosing(url, userName);
        }
        // A dotless host is taken as a saved-connection name. If the saved connections or the name
        // list cannot be read, this returns null rather than failing.
        if (url.host() != null && !url.host().contains(".")) {
            CliBridgeAccess.Saved saved;
            try {
                saved = CliBridgeAccess.connection(url.host());
            } catch (Exception e) {
                LOG.log(Level.FINE, "could not read the saved connections", e);
                return null;
            }
            if (saved == null) {
                List<String> names;
                try {
                    names = CliBridgeAccess.names();
                } catch (Exception e) {
                    return null;
                }
                throw new SQLException("There is no saved connection called [" + url.host()
                        + "], and that is not a Fusion host name.\n" + (names.isEmpty()
                        ? "There are no saved connections on this machine yet."
                        : "Saved on this machine: " + String.join(", ", names))
                        + "\nLeave Hostname as localhost and press Retrieve Database to pick one.", "08001");
            }
            // Through connect below, a saved entry pointing at a chooser host would come back as
            // the chooser listing again rather than as a pod connection.
            if (FdbcConstants.isChooserHost(saved.host())) {
                throw new SQLException("The saved connection [" + url.host() + "] points at " + saved.host()
                        + ", which is not a Fusion pod.", "08001");
            }
            LOG.log(Level.FINE, "using the saved connection {0} ({1} as {2})",
                    new Object[]{url.host(), saved.host(), saved.user()});
            Properties savedProps = new Properties();
            savedProps.setProperty(PROP_USER, String.valueOf(saved.user()));
            if (saved.password() != null) {
                savedProps.setProperty(PROP_PASSWORD, saved.password());
            }
            // Re-enters connect with a fresh URL built from the saved host. Only the saved user
            // and password are passed, so the caller's other properties are not carried over.
            return connect("jdbc:seldetra:@" + saved.host(), savedProps);
        }
        return null;
    }

    @Override
    public Connection connect(String urlText, Properties properties) throws SQLException {
        if (!acceptsURL(urlText)) {
            return null;                                // not ours -- another driver may take it
        }
        JdbcUrl url = parse(urlText);

        // --a Government Cloud host is rejected before anything else is tried
        if (GovernmentCloud.is(url.host()) || GovernmentCloud.is(urlText)) {
            // Both the parsed host and the raw text are tested, so a Government Cloud name outside
            // the host part is still caught. The error names whichever matched, preferring the
            // parsed host.
            throw FdbcError.URL_GOV_CLOUD.sql(GovernmentCloud.is(url.host())
                            ? url.host()
                            : GovernmentCloud.hostOf(urlText));
        }

        // A null Properties is treated as empty. Otherwise the caller's own object goes on to the
        // OAuth calls.
        Properties props = (properties == null) ? new Properties() : properties;
        String userName = props.getProperty(PROP_USER);
        // The password may be null or blank; only the user name is checked below.
        String password = props.getProperty(PROP_PASSWORD);

        // --a user name is required; the password may be blank
        if (Strings.isEmpty(userName)) {
            throw new SQLInvalidAuthorizationSpecException("No user name was given. Fusion DB Connect signs "
                    + "in to BI Publisher with your Fusion account.", "28000");
        }

        // --a chooser host or a saved connection name is answered before anything is licensed
        Connection choosing = chosen(url, userName);
        if (choosing != null) {
            return choosing;
        }

        License license;
        try {
            // Any SQLException from registration yields the registration-only connection. podFor
            // gives null for an empty or unrecognised host, so nothing is preselected.
            license = requireLicense(podFor(url.host()));
        } catch (SQLException e) {
            // --still unlicensed: hand back the registration-only connection rather than failing
            LOG.log(Level.INFO, "unlicensed: opening for registration only");
            return FdbcConnection.forRegistration(url, userName, e);
        }

        // --now the URL, after the registration-only fallback above
        if (Strings.isEmpty(url.host())) {
            // Checked only after licensing, so an unlicensed user with no host still reaches
            // registration.
            throw FdbcError.URL_HOST_UNKNOWN.sql(urlText);
        }

        // --a sign-in host must be resolved first
        if (url.needsResolution()) {
            throw FdbcError.URL_SIGN_IN_HOST.sql(urlText);
        }

        // --the licensed family must cover THIS host before we open a session to it
        if (!license.coversPod(url.host())) {
            // Puts the licensed pod beside the family derived from this host so that the two can
            // be compared.
            throw FdbcError.LICENSE_WRONG_POD.with("Licensed pod : " + license.pod()
                            + "\nConnecting to: " + PodFamily.of(url.host()) + "  (" + url.host() + ")"
                            + "\nLicense tier : " +  license.tier())
                    .sql();
        }

        LOG.log(Level.FINE, "connecting to {0} as {1} ({2})", new Object[]{url.host(), userName, license.tier()});

        FusionAccount account = AccountDirectory.forHost(license, url.host(), LicenseStore.read());
        if (account != null) {
            LOG.log(Level.FINE, "using the certificate registered for {0}", url.host());

            // --the certificate's lifetime is checked once, against the current date
            String warning = CertificateLife.warningFor(url.host(), account.publicCert(), Instant.now());
            if (warning != null) {
                Notice.show("Fusion DB Connect certificate", warning);
            }
        }

        // --The credentials to try, in order: certificate, OAuth, password.
        List<Credential> tried = new ArrayList<>();
        // Entries are tried first to last and the first one Fusion accepts is used, so the order
        // of these adds is the order of preference.
        if (account != null) {
            tried.add(new Credential("certificate",
                    () -> new BiCatalogClient(url.host(), userName, password, account)));
        }
        if (OAuthSession.configuredFor(url.host(), props)) {
            tried.add(new Credential("OAuth", () -> {
                // Fails at build time when no token is issued, instead of handing back a client
                // with no bearer. The supplier installed below may still yield null later.
                BiCatalogClient c = new BiCatalogClient(url.host(), userName, password, null);
                String bearer = OAuthSession.bearerFor(url.host(), userName, props);
                if (bearer == null) {
                    throw FdbcError.OAUTH_SIGN_IN_FAILED.with("no token was issued")
                            .sql(url.host());
                }

                // --a fresh bearer is fetched whenever the client asks for one
                c.useBearer(() -> bearerQuietly(url.host(), userName, props));
                return c;
            }));
        }
        // A blank password adds no password credential here. It is tried only through the fallback
        // below, when nothing else was added.
        if (password != null && !password.isBlank()) {
            tried.add(new Credential("password", () -> new BiCatalogClient(url.host(), userName, password, null)));
        }

        // --with nothing else to offer, still try the password so the refusal is reported
        if (tried.isEmpty()) {
            // This keeps tried non-empty, so the loop below always runs at least once.
            tried.add(new Credential("password", () -> new BiCatalogClient(url.host(), userName, password, null)));
        }

        FusionBackend backend = null;
        SQLException refusal = null;
        String refused = null;

        // --keep BipBackend quiet while the credentials are tried; a refused one is reported below
        boolean previous = BipBackend.quietly(true);

        // The previous quiet setting is saved so that finally restores it even when a refusal is
        // thrown.
        try {
            // Leaving this loop normally means backend holds an opened BipBackend, because every
            // failure either continues to the next credential or throws. A refusal is retried only
            // when another credential remains and retryWorthwhile agrees. Otherwise the first
            // refusal recorded is thrown rather than the latest failure, so the error reported
            // concerns the earliest-tried credential.
            for (int i = 0; i < tried.size(); i++) {
                Credential credential = tried.get(i);
                try {
                    BiCatalogClient client = credential.build();
                    backend = new BipBackend(client);

                    // --open() is where a refused credential shows up, as a thrown SQLException
                    backend.open();
                } catch (SQLException denied) {
                    if (i + 1 < tried.size() && retryWorthwhile(denied)) {
                        if (refusal == null) {
                            refusal = denied;
                            refused = credential.name();
                        }
                        LOG.log(Level.FINE, "{0} was refused for {1}; trying {2}",
                                        new Object[]{credential.name(), url.host(), tried.get(i + 1).name()});
                        continue;
                    }
                    throw (refusal != null) ? refusal : denied;
                }

                // --tell the operator the credential they set up was not the one used
                if (refusal != null) {
                    // Reached only when an earlier credential was refused and a later one opened.
                    // refused holds the name of the first refused credential.
                    Notice.show("Fusion DB Connect", "This connection to " + url.host() + " did not use "
                            + article(refused) + ".\n\nIt was refused, so the connection was made with "
                            + article(credential.name())
                            + " instead.\n\nQueries work and nothing here is broken -- but the\n"
                            + "arrangement you set up is not the one in use, and after\n"
                            + "31 March 2027 a password will not be available as a\n" + "fallback at all.\n\nWhat was refused:\n\n"
                            + refusal.getMessage());
                }
                break;
            }
        } finally {
            // --restore the previous setting
            BipBackend.quietly(previous);
        }

        // --the query history synchronisation runs in the background
        QuerySync.startBackground();

        SupportCommand.announcePriorityReply();

        // --a session-history-only tier drops the history of earlier sessions
        if (license.effectiveTier(Instant.now()).sessionHistoryOnly()) {
            // Uses the tier in effect at this moment, not license.tier().
            QueryHistory.forgetEarlierSessions();
        }

        // The password may be null here and is passed to RestSession as given.
        return new FdbcConnection(backend, url, license, userName, new RestSession(url.host(), userName, password));
    }

    /** "its certificate" or "its password" -- "OAuth" is already a noun. */
    private static String article(String connectionName) {
        return "OAuth".equals(connectionName) ? "OAuth" : "its " + connectionName;
    }

    /**
     * One way of convincing Fusion that this caller is allowed in ({@link #connect}).
     */
    private static final class Credential {
        private final String name;
        private final Builder builder;

        Credential(String name, Builder builder) {
            this.name = name;
            this.builder = builder;
        }

        String name() {
            return name;
        }

        /**
         * @throws SQLException if this credential cannot be made into a client at all
         */
        BiCatalogClient build() throws SQLException {
            // A SignInRequired maps to OAUTH_SIGN_IN_REQUIRED and any other IOException to
            // OAUTH_SIGN_IN_FAILED, each naming this credential. A SQLException from the builder
            // passes through unchanged.
            try {
                return builder.build();
            } catch (OAuthSession.SignInRequired e) {
                throw FdbcError.OAUTH_SIGN_IN_REQUIRED.sql(name);
            } catch (IOException e) {
                throw FdbcError.OAUTH_SIGN_IN_FAILED.with(e.getMessage())
                        .sql(name);
            }
        }

        /**
         * A builder that can fail the way a network call can.
         */
        interface Builder {
            BiCatalogClient build() throws SQLException, IOException;
        }
    }

    /**
     * Whether a refusal means the credentials were not honoured, so that the next credential
     * ({@link #connect}) is worth a try.
     */
    static boolean retryWorthwhile(SQLException e) {
        // An authorization-spec exception always counts as a refusal. Otherwise only the vendor
        // error codes listed below do, and any other code, including 0, stops the attempt.
        if (e instanceof SQLInvalidAuthorizationSpecException) {
            return true;
        }
        switch (e.getErrorCode()) {
            case 3001:
            case 3008:
            case 3009:
            case 2025:
            case 2026:
                return true;
            default:
                return false;
        }
    }

    /**
     * Fetches an OAuth bearer, returning null instead of failing.
     */
    private static String bearerQuietly(String host, String userName, Properties props) {
        try {
            // Called each time the client wants a bearer. An IOException gives null, while other
            // exceptions propagate.
            return OAuthSession.bearerFor(host, userName, props);
        } catch (IOException e) {
            LOG.log(Level.FINE, "no OAuth bearer available for {0}: {1}", new Object[]{host, e.toString()});
            return null;
        }
    }

    private static JdbcUrl parse(String urlText) throws SQLException {
        try {
            return JdbcUrlParser.parse(urlText);
        } catch (MalformedUrlException e) {
            throw FdbcError.URL_UNREADABLE.with(e.getMessage())
                           .sqlCaused(e, urlText);
        }
    }

    /**
     * The pod family of this host, to preselect at registration; null when it is not known.
     */
    private static String podFor(String host) {
        if (Strings.isEmpty(host)) {
            return null;
        }
        // An unrecognised host comes back unchanged and maps to null. The comparison ignores case
        // and the host's surrounding spaces.
        String family = PodFamily.of(host);

        // --a host that is not recognised comes back unchanged, which names no pod
        return (family == null || family.equalsIgnoreCase(host.trim())) ? null : family;
    }

    /**
     * Requires a registration, showing its expiry warning and any pending notices.
     */
    private static License requireLicense(String preselectedPod) throws SQLException {
        // Throws when there is no registration, which connect turns into the registration-only
        // connection. Notices follow in order: expiry warning, pending banner, message of the day.
        License license = Registration.require(preselectedPod);

        String warning = license.warning(Instant.now());
        if (warning != null) {
            LOG.warning(warning);
            Notice.show("Fusion DB Connect license", warning);
        }

        // --the pending registration banner and the license's message of the day
        String notice = Registration.takeBanner();

        if (notice != null && !notice.isBlank()) {
            LOG.info(notice);
            Notice.show("Fusion DB Connect", notice);
        }

        String motd = license.messageOfTheDay();
        if (motd != null && !motd.isBlank()) {
            LOG.info(motd);
            Notice.show("Fusion DB Connect", motd);
        }

        return license;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String urlText, Properties properties) {
        // A null Properties gives both entries a null value.
        DriverPropertyInfo user = new DriverPropertyInfo(PROP_USER, (properties == null) ? null
                                  : properties.getProperty(PROP_USER));
        user.required = true;
        user.description = "Fusion user name, as used to sign in to BI Publisher.";

        DriverPropertyInfo password = new DriverPropertyInfo(PROP_PASSWORD, (properties == null) ? null
                                      : properties.getProperty(PROP_PASSWORD));
        password.required = true;
        password.description = "Password for that Fusion user.";

        return new DriverPropertyInfo[]{user, password};
    }

    @Override
    public int getMajorVersion() {
        return FdbcConstants.VERSION_MAJOR;
    }

    @Override
    public int getMinorVersion() {
        return FdbcConstants.VERSION_MINOR;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return FdbcLog.root();
    }
}
