/*
 * Holds every error the driver reports as an enum constant and turns each one into user text or a
 * SQLException. Each constant carries a number, a SQLSTATE, a summary template, an optional action
 * line and a long detail. Callers pick a constant and either call message or sql on it directly,
 * or first attach quoted context through said or with. Both of those return a With, which is where
 * the text is actually put together. Summary placeholders {0}, {1} are filled by literal string
 * replacement in fill, and a static map built once from values() lets byCode turn a printed code
 * back into its constant.
 */
package com.seldetra.core.err;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every error this driver can report, by number, with one place that owns the
 * wording.
 *
 * <p>Each code has a number, a SQLSTATE, a one-line summary, an optional
 * action and a longer detail. Callers pass only the specifics.
 *
 * <h2>Ranges</h2>
 * <pre>
 *   1xxx  connecting and the URL
 *   2xxx  licence
 *   3xxx  BI Publisher and Fusion's own faults
 *   4xxx  certificates
 *   5xxx  the result set, and report output
 *   6xxx  the REST console and its services schemas
 *   7xxx  worksheet and SQL editor support
 *   8xxx  driver limitations
 *   9xxx  the standalone command line
 * </pre>
 */
public enum FdbcError
{
// ---- 1xxx connecting and the URL -------------------------------------

    /** The caller did not say where to connect. */
    URL_NOT_SUPPLIED(1001, "08001",
        "No connection URL was supplied.",
        "Something asked this driver to connect without telling it where to.\n" +
        "\n" +
        "If you are using a tool, its connection entry is incomplete -- most\n" +
        "likely the host field is empty. If you are calling the driver from\n" +
        "your own code, DriverManager.getConnection() was given a null or\n" +
        "empty URL.\n"),

    /** The URL parsed but named no host, so there is nothing to connect to. */
    URL_NO_HOST(1002, "08001",
        "The connection URL has no host: {0}",
        "The URL parsed, but there is no host name in it for the driver to\n" +
        "connect to.\n" +
        "\n" +
        "A Fusion DB Connect URL names the Fusion instance you want:\n" +
        "\n" +
        "    jdbc:seldetra://your-pod.fa.us2.oraclecloud.com\n" +
        "\n" +
        "Use the address you see in the browser once you have signed in to\n" +
        "Fusion.\n"),

    /** The driver could not work out which host was meant. */
    URL_HOST_UNKNOWN(1003, "08001",
        "The host could not be determined from [{0}].",
        "The URL was understood, but no host could be worked out from it.\n" +
        "\n" +
        "This usually means the address was pasted only partly, or a tool\n" +
        "has assembled it from fields where the host field was left blank.\n" +
        "\n" +
        "Use the address you see in the browser once you have signed in to\n" +
        "Fusion, in full.\n"),

    /** A URL reached this driver that belongs to some other driver. */
    URL_NOT_OURS(1004, "08001",
        "Not a Fusion DB Connect URL: {0}",
        "This driver was handed a URL belonging to some other database\n" +
        "driver, and correctly declined it.\n" +
        "\n" +
        "On its own this is harmless -- JDBC offers a URL to every\n" +
        "registered driver until one accepts it. You only see this as an\n" +
        "error if NO driver accepted it, which means the one that should\n" +
        "have is not installed.\n" +
        "\n" +
        "Fusion DB Connect URLs begin:\n" +
        "\n" +
        "    jdbc:seldetra:\n"),

    /** A Microsoft SQL Server URL was offered to this driver. */
    URL_SQL_SERVER(1005, "08001",
        "SQL Server URLs are not handled by this driver: {0}",
        "The URL is a Microsoft SQL Server URL.\n" +
        "\n" +
        "Fusion DB Connect reports itself to tools as a Sybase driver, and\n" +
        "some tools then offer it SQL Server URLs as well, because the two\n" +
        "share a heritage and a wire protocol family. It is not one, and\n" +
        "says so rather than failing later in a confusing way.\n" +
        "\n" +
        "Nothing is wrong with your connection. Choose the Fusion DB\n" +
        "Connect connection type instead.\n"),

    /** Text was pasted into the host field and no host was found in it. */
    URL_NO_HOST_IN_PASTE(1006, "08001",
        "Could not find a host in: {0}",
        "Text was pasted into the host field and no host name could be\n" +
        "found in it.\n" +
        "\n" +
        "Paste the whole address from your browser's address bar, for\n" +
        "example:\n" +
        "\n" +
        "    https://your-pod.fa.us2.oraclecloud.com/fscmUI/faces/FuseWelcome\n" +
        "\n" +
        "The driver will take the host out of it for you. What it cannot do\n" +
        "is find a host in a page title, an email signature, or a partial\n" +
        "address.\n"),

    /** The sign-in host was given where the Fusion instance belongs. */
    URL_SIGN_IN_HOST(1007, "08001",
        "The URL [{0}] points at a sign-in host rather than a Fusion instance.",
        "The address given begins \"login-\" or \"login.\", which is Oracle's\n" +
        "single sign-on service, not your Fusion instance.\n" +
        "\n" +
        "It is the address most people have in the browser when they think\n" +
        "to copy it, because it is where signing in starts.\n" +
        "\n" +
        "Sign in first, then copy the address you land on -- that is your\n" +
        "instance. It will look like:\n" +
        "\n" +
        "    your-pod.fa.us2.oraclecloud.com\n"),

    /** The URL could not be parsed at all. */
    URL_UNREADABLE(1008, "08001",
        "Fusion DB Connect cannot read the URL [{0}].",
        "The URL could not be parsed at all.\n" +
        "\n" +
        "The accompanying text from the parser says what it objected to.\n" +
        "Most often it is a stray space, a missing colon after \"jdbc\", or\n" +
        "two URLs pasted over one another.\n" +
        "\n" +
        "The form is:\n" +
        "\n" +
        "    jdbc:seldetra://host[:port][;property=value]\n"),

    /**
     * The instance is on Oracle Government Cloud, which this driver does not
     * connect to.
     */
    URL_GOV_CLOUD(1009, "08001",
        "Fusion DB Connect does not connect to Oracle Government Cloud instances. [{0}]",
        "The address given is an Oracle Government Cloud instance.\n" +
        "\n" +
        "Fusion DB Connect does not connect to Oracle Government Cloud.\n" +
        "This applies to every user, every license and every tier. There\n" +
        "is no setting, property or license that changes it, and support\n" +
        "cannot enable it for an account.\n" +
        "\n" +
        "Nothing is wrong with your license or your credentials, and\n" +
        "nothing was sent to the address above.\n" +
        "\n" +
        "A commercial Oracle Cloud pod -- one under oraclecloud.com,\n" +
        "oraclepdemos.com or oracledemos.com -- connects normally.\n"),

// ---- 2xxx licence ------------------------------------------------------

    /** No token on this machine at all. */
    LICENSE_NOT_REGISTERED(2001, "28000",
        "Fusion DB Connect is not registered on this machine.",
        "Run  REGISTER <your subscription id>  in a worksheet on this connection.",
        "No licence token was found for this machine.\n" +
        "\n" +
        "Subscribe to get a subscription id, then run this in a worksheet\n" +
        "on this connection:\n" +
        "\n" +
        "    REGISTER <your subscription id>\n" +
        "\n" +
        "A free tier is available. If you already subscribe, the same id\n" +
        "works on every machine you are licensed for.\n" +
        "\n" +
        "The connection stays open even when unlicensed, on purpose: it is\n" +
        "the connection you need in order to register. SHOW LICENSE and\n" +
        "REGISTER both work on it.\n" +
        "\n" +
        "The machine fingerprint quoted in the message identifies this seat\n" +
        "to the licence service. Support will ask for it.\n"),

    /** The token has passed its expiry date. */
    LICENSE_EXPIRED(2002, "28000",
        "Your Fusion DB Connect license has expired.",
        "Renew the subscription, then run  REGISTER <your subscription id>  on this connection.",
        "The licence token on this machine has passed its expiry date.\n" +
        "\n" +
        "Renew the subscription, then run:\n" +
        "\n" +
        "    REGISTER <your subscription id>\n" +
        "\n" +
        "in a worksheet on this connection. Renewing alone is not enough --\n" +
        "the driver needs the new token, and REGISTER is how it fetches it.\n"),

    /** The token is valid but for an earlier release than is installed. */
    LICENSE_OLDER_RELEASE(2003, "28000",
        "Your Fusion DB Connect license covers an earlier release, and this driver is {0}.",
        "Run  REGISTER <your subscription id>  in a worksheet on this connection.",
        "YOUR SUBSCRIPTION HAS NOT LAPSED. This is not an expiry.\n" +
        "\n" +
        "A licence token names the driver version it covers. You have\n" +
        "installed a newer driver than your current token was issued for.\n" +
        "The upgrade is simply a new token, which this driver tried to\n" +
        "obtain automatically and could not -- usually because it could not\n" +
        "reach the licence service.\n" +
        "\n" +
        "Run:\n" +
        "\n" +
        "    REGISTER <your subscription id>\n" +
        "\n" +
        "in a worksheet on this connection, or visit the activation page to\n" +
        "get a token for this machine.\n"),

    /** The tier does not entitle a connection at all. */
    LICENSE_TIER_NO_CONNECT(2004, "28000",
        "This Fusion DB Connect license does not entitle you to connect.",
        "Contact your administrator, or run  REGISTER <your subscription id>  with a current subscription.",
        "The licence is valid and current, but its tier does not include\n" +
        "connecting to a Fusion instance.\n" +
        "\n" +
        "Contact your administrator, or run REGISTER with a current\n" +
        "subscription id.\n"),

    /** A FREE or STANDARD token was presented against a different Fusion pod. */
    LICENSE_WRONG_POD(2005, "28000",
        "This Fusion DB Connect license is registered for a different Oracle Fusion pod.",
        "Run  REGISTER <your subscription id>  to move the license here, or upgrade to PROFESSIONAL for all pods.",
        "A FREE or STANDARD licence covers ONE pod.\n" +
        "\n" +
        "Environments of a pod are the same pod. ACME, ACME-dev1 and\n" +
        "ACME-TEST are one pod, not three -- a customer who develops\n" +
        "against test and runs against production is not charged twice.\n" +
        "The message names the pod family the licence is bound to and the\n" +
        "one being connected to; if those differ, they are genuinely\n" +
        "different pods.\n" +
        "\n" +
        "Two ways forward:\n" +
        "\n" +
        "  - Upgrade to PROFESSIONAL, which covers any number of pods.\n" +
        "  - Run REGISTER <your subscription id> on this connection to move\n" +
        "    the licence to this pod.\n"),

    /** The token was activated on a different machine. */
    LICENSE_WRONG_MACHINE(2006, "28000",
        "This Fusion DB Connect license was activated for a different machine.",
        "Run  REGISTER <your subscription id>  on this machine to move your seat.",
        "A licence token is bound to the machine it was activated on.\n" +
        "\n" +
        "Re-activate to move your seat: run REGISTER <your subscription id>\n" +
        "on this machine. The seat moves; it is not duplicated.\n" +
        "\n" +
        "If you did not change machines, something the fingerprint is built\n" +
        "from has changed -- a replaced network adapter or a restored\n" +
        "virtual machine will do it. Re-activating is still the fix.\n"),

    /** A token was found but failed verification. */
    LICENSE_UNVERIFIABLE(2007, "28000",
        "Your Fusion DB Connect license could not be verified on this machine.",
        "Run  REGISTER <your subscription id>  to re-activate, or contact support.",
        "A token was found but failed verification.\n" +
        "\n" +
        "The precise reason -- a signature that did not verify, an unknown\n" +
        "signing key, a missing expiry, a system clock set before the token\n" +
        "was issued, a malformed token -- is recorded in the driver log and\n" +
        "deliberately NOT shown here, because none of them is something you\n" +
        "can act on.\n" +
        "\n" +
        "Run REGISTER <your subscription id> to re-activate, which replaces\n" +
        "the token and resolves nearly all of these.\n" +
        "\n" +
        "If it recurs, send support the driver log. The diagnostic in it is\n" +
        "what tells us whether this is a corrupted file, a clock, or a\n" +
        "token issued by a service that has since rotated its keys.\n"),

    /** The token file exists but could not be read. */
    LICENSE_UNREADABLE(2008, "28000",
        "Your Fusion DB Connect license could not be read.",
        "Run  REGISTER <your subscription id>  to install a fresh one.",
        "The licence file exists but could not be opened or parsed.\n" +
        "\n" +
        "Usually a permissions problem on the file, or a token that was\n" +
        "truncated by a disk that filled up while it was being written.\n" +
        "\n" +
        "Run REGISTER <your subscription id> in a worksheet on this\n" +
        "connection to install a fresh one.\n"),

    /** The token carries a maximum-version cap this driver exceeds. */
    LICENSE_VERSION_CAP(2009, "28000",
        "Your Fusion DB Connect license does not cover version {0}.",
        "Upgrade your subscription, or install the version you are licensed for.",
        "The token carries a maximum version, and this driver is newer than\n" +
        "it.\n" +
        "\n" +
        "Either upgrade the subscription -- which issues a token covering\n" +
        "this release -- or install the version you are licensed for.\n" +
        "\n" +
        "This differs from FDBC-2003 in that the driver did not merely fail\n" +
        "to fetch a newer token: the subscription does not currently entitle\n" +
        "you to one.\n"),

    /** Query history and saved queries were asked for with no licence. */
    LIBRARY_NEEDS_LICENSE(2010, "28000",
        "Query history and saved queries need a registered licence.",
        "Run  REGISTER <your subscription id>  -- the FREE tier includes them.",
        "This machine is not registered, so nothing is being recorded and there\n" +
        "is no library to show.\n" +
        "\n" +
        "Query history is included with every tier, FREE included; on FREE it\n" +
        "shows the current session. Saved queries are included with STANDARD\n" +
        "and above. Register this machine and they start working at once.\n"),

    /**
     * Saved queries were asked for under FREE.
     *
     * <p>Distinct from {@link #LIBRARY_NEEDS_LICENSE}: here the machine is
     * registered, but saved queries are a STANDARD feature.
     */
    LIBRARY_NOT_IN_TIER(2011, "28000",
        "Saved queries are not included with the FREE tier.",
        "Upgrade to STANDARD, then run  REGISTER <your subscription id>.",
        "Saving queries by name -- SAVE QUERY, RUN QUERY, SHOW QUERIES and the\n" +
        "rest -- and the library that follows you between machines are part\n" +
        "of STANDARD and above.\n" +
        "\n" +
        "FREE keeps a query history for the current session: SHOW HISTORY\n" +
        "lists what you have run since the application started.\n" +
        "\n" +
        "Any saved queries from an earlier paid licence are kept, not deleted,\n" +
        "and appear again when a paid licence is active.\n"),

// ---- REGISTER ----------------------------------------------------------

    /** REGISTER was run with no subscription id. */
    REGISTER_NEEDS_ID(2020, "42000",
        "REGISTER needs a subscription id.",
        "REGISTER was run with nothing after it.\n" +
        "\n" +
        "The form is:\n" +
        "\n" +
        "    REGISTER <your subscription id>\n" +
        "\n" +
        "Your subscription id is on your account page. It is the same id on\n" +
        "every machine you are licensed for.\n"),

    /** The licence service was reached and refused to issue a token. */
    REGISTER_FAILED(2021, "28000",
        "Registration failed.",
        "The licence service was reached and refused to issue a token.\n" +
        "\n" +
        "The service's own explanation follows the first line and is the\n" +
        "useful part: an unknown subscription id, a subscription with no\n" +
        "seats left, or one that has lapsed.\n"),

    /** A token was issued but could not be saved. */
    REGISTER_NOT_SAVED(2022, "58000",
        "The license was issued but could not be saved: {0}",
        "The licence service issued a token and the driver could not write\n" +
        "it to disk.\n" +
        "\n" +
        "The subscription is fine and no seat has been lost. This is a\n" +
        "local file problem -- permissions on the configuration directory,\n" +
        "or a full disk.\n" +
        "\n" +
        "Fix the directory and run REGISTER again.\n"),

    /** A token was issued and saved, then failed this driver's own checks. */
    REGISTER_TOKEN_UNUSABLE(2023, "28000",
        "The license service issued a token this driver cannot use.",
        "A token arrived, was saved, and then failed this driver's own\n" +
        "checks.\n" +
        "\n" +
        "NOTHING IS LOST -- the token is on disk. But the driver will not\n" +
        "accept it until the reason quoted in the message is resolved.\n" +
        "\n" +
        "This combination almost always means a version or tier mismatch\n" +
        "between what the subscription grants and what this driver\n" +
        "requires. Support will want the driver log.\n"),

    /**
     * The 6.x upgrade was asked for and the licence service declined; the
     * summary is the service's own words.
     */
    LICENSE_UPGRADE_REFUSED(2024, "28000",
        "{0}",
        "A 6.x installation was found on this machine and the license service\n" +
        "was asked to convert it to a 7.0 license. It declined, and the\n" +
        "reason above is the service's own words rather than this driver's\n" +
        "guess at them.\n" +
        "\n" +
        "The usual causes are that the 6.x license has already been\n" +
        "upgraded on another machine, or that the company license it\n" +
        "belongs to has no seat free. Neither is something this machine can\n" +
        "fix on its own, and neither takes a seat from a colleague.\n" +
        "\n" +
        "Nothing has been changed here, and the 6.x installation is\n" +
        "untouched. Contact us with the machine id above and we will sort\n" +
        "out the seat.\n"),

    /** An OAuth connection tried to sign in and did not. */
    OAUTH_SIGN_IN_FAILED(2025, "28000",
        "Could not sign in to {0} with OAuth.",
        "This connection is set up to authenticate with OAuth rather than a\n" +
        "password, and the sign-in did not complete. The reason above comes\n" +
        "from your identity service.\n" +
        "\n" +
        "The usual causes:\n" +
        "\n" +
        "  - nobody entered the code before it expired. Connect again and a\n" +
        "    new one is issued.\n" +
        "  - the OAuth application is not active, or the Device code grant\n" +
        "    is not enabled on it.\n" +
        "  - the application has no access to the Fusion resource, so a\n" +
        "    token is issued that this pod will not accept.\n" +
        "\n" +
        "Your administrator registers that application once, in the identity\n" +
        "domain in front of this pod.\n"),

    /** A connection needed an OAuth sign-in and nobody is there to give one. */
    OAUTH_SIGN_IN_REQUIRED(2026, "28000",
        "{0} needs an OAuth sign-in on this machine.",
        "This connection authenticates with OAuth rather than a password, and\n" +
        "nobody has signed in on this machine yet -- or the last sign-in has\n" +
        "expired and your identity service will not renew it without a\n" +
        "person.\n" +
        "\n" +
        "WHAT TO DO. In the Fusion DB Connect console, Connections, press\n" +
        "Sign in on this pod's row. A code appears; approve it in the\n" +
        "browser that opens. Connections from this machine then work\n" +
        "without a password until the sign-in expires.\n" +
        "\n" +
        "WHY IT DID NOT SIMPLY ASK. Whatever is running cannot show you a\n" +
        "code -- a background service, a scheduled job, or a tool with no\n" +
        "screen of its own. Waiting for an approval that nobody can give\n" +
        "would hang it, so it stops and tells you instead.\n" +
        "\n" +
        "IF YOU ARE SITTING AT A TERMINAL and only redirected the output,\n" +
        "say so and the code will be printed:\n" +
        "\n" +
        "    -Dfdbc.oauth.interactive=true\n" +
        "\n" +
        "Unattended use -- a scheduled extract, a service account -- is not\n" +
        "what a device sign-in is for. That is what certificate sign-on, on\n" +
        "Professional and Enterprise, exists to do: it needs no person and\n" +
        "no browser.\n"),

// ---- 3xxx BI Publisher and Fusion's own faults ------------------------

    /** Fusion rejected the Fusion user name or password. */
    FUSION_BAD_CREDENTIALS(3001, "28000",
        "Fusion rejected your user name or password.",
        "Your Fusion user name or password is wrong, or the account is\n" +
        "locked.\n" +
        "\n" +
        "This is your FUSION account -- the one you sign in to Oracle with\n" +
        "-- not your Fusion DB Connect subscription.\n" +
        "\n" +
        "Check the credentials on this connection and try again. If you can\n" +
        "sign in to Fusion in a browser with the same details, check for a\n" +
        "trailing space in the saved password, and that the user name is\n" +
        "the one Fusion knows you by rather than your email address.\n"),

    /** The user cannot create the BI Publisher catalog objects. */
    BIP_CANNOT_CREATE(3002, "42501",
        "Your Fusion account does not have permission to {0}.",
        "YOU CANNOT FIX THIS YOURSELF. It needs a Fusion administrator.\n" +
        "\n" +
        "Fusion DB Connect keeps a small reporting folder, data model and\n" +
        "report in BI Publisher, and creates them the first time it\n" +
        "connects. Your account can sign in, but may not create catalog\n" +
        "objects.\n" +
        "\n" +
        "Ask your Fusion administrator to grant your user a role that\n" +
        "permits creating BI Publisher catalog objects under\n" +
        "/Custom/FenveNex -- normally 'BI Author Role' or 'BI Administrator\n" +
        "Role'.\n" +
        "\n" +
        "ALTERNATIVELY, and often easier: an administrator can create the\n" +
        "objects once, by connecting with Fusion DB Connect themselves.\n" +
        "After that any licensed user can query without needing create\n" +
        "permission at all.\n" +
        "\n" +
        "The message names the exact step that was refused. That matters,\n" +
        "because privilege in BI Publisher is granted per operation: an\n" +
        "account can be allowed to create the folder and upload the report\n" +
        "and still be refused the data model. Quote the step when you ask.\n"),

    /** The user cannot run the report even though it exists. */
    BIP_CANNOT_RUN(3003, "42501",
        "Your Fusion account is not allowed to run the Fusion DB Connect report.",
        "THE REPORTING OBJECTS EXIST. This is not a setup problem, and it\n" +
        "is not about your ability to create anything -- an account that\n" +
        "can create catalog objects perfectly well can still see this.\n" +
        "\n" +
        "It is a permission on the objects themselves, and it is a\n" +
        "different grant from the one in FDBC-3002, often given by a\n" +
        "different person: whoever created them.\n" +
        "\n" +
        "Ask your Fusion administrator, or whoever created them, to grant\n" +
        "your user read and run permission on /Custom/FenveNex and the\n" +
        "objects inside it. In BI Publisher that is done from the catalog:\n" +
        "select the folder, choose Permissions, and add your user or role.\n" +
        "\n" +
        "The driver only says this once it has confirmed the objects are\n" +
        "there, so you can rely on it: the setup is done, the grant is\n" +
        "missing.\n"),

    /**
     * BI Publisher's "does not have permission to run the report", which means
     * either a refusal or a missing report.
     */
    BIP_RUN_DENIED_OR_MISSING(3004, "42000",
        "Fusion DB Connect could not {0}.",
        "BI Publisher said \"does not have permission to run the report\".\n" +
        "On this service that wording means EITHER a refusal OR the report\n" +
        "simply not being there, and the two are indistinguishable.\n" +
        "\n" +
        "CONFIRMED against a live pod on 22-SEP-2026: an account holding BI\n" +
        "Administrator, able to list /Custom without trouble, asked to run\n" +
        "three reports that did not exist -- including one inside a folder\n" +
        "it owned -- and got this wording for every one of them.\n" +
        "\n" +
        "It is the mirror of how reads behave. A read reports refusal as\n" +
        "absence; a run reports absence as refusal. Neither can be trusted\n" +
        "on its own.\n" +
        "\n" +
        "The driver's response is to go ahead and install, which is almost\n" +
        "always right, so you should rarely see this text. If you have, the\n" +
        "install failed too and there will be a second message -- that one\n" +
        "is the real problem.\n"),

    /** The BI Publisher endpoint did not answer at all. */
    BIP_UNREACHABLE(3005, "08001",
        "Fusion DB Connect could not reach BI Publisher.",
        "The pod did not answer on its BI Publisher endpoint.\n" +
        "\n" +
        "The network detail follows the first line. Usual causes, in the\n" +
        "order worth checking:\n" +
        "\n" +
        "  - the host name is right but the pod is down or in maintenance\n" +
        "  - a proxy or firewall between you and Oracle\n" +
        "  - the address is an internal one only reachable on a VPN\n" +
        "\n" +
        "Nothing is wrong with your licence or your credentials; the\n" +
        "driver never got far enough to use them.\n"),

    /** The reporting objects were installed and the check query failed. */
    BIP_INSTALLED_NOT_VERIFIED(3006, "08001",
        "Fusion DB Connect installed its reporting objects but could not verify them.",
        "The folder, data model and report were created, and the check\n" +
        "query that should have proved they work did not complete.\n" +
        "\n" +
        "The objects are almost certainly fine. What failed is the\n" +
        "verification call, usually because the connection dropped between\n" +
        "the upload and the check.\n" +
        "\n" +
        "Reconnect. If the objects are there and usable, the next connect\n" +
        "will find them and say nothing.\n"),

    /** A BI Publisher fault the driver does not recognise. */
    BIP_UNKNOWN_FAULT(3007, "42000",
        "Fusion DB Connect could not {0}.",
        "BI Publisher returned a fault this driver does not recognise.\n" +
        "\n" +
        "The server's own words are quoted verbatim after the first line,\n" +
        "and that text is the whole of what we know.\n" +
        "\n" +
        "This is deliberately not guessed at. Version 6.6 treated\n" +
        "unrecognised faults as success, which is precisely why privilege\n" +
        "failures went unreported for years and surfaced much later as\n" +
        "\"report definition not found\".\n" +
        "\n" +
        "Please send the quoted text to support -- an unrecognised fault is\n" +
        "one we should be classifying and are not.\n"),

    /**
     * The catalog setup was attempted on a connection that signs in with a
     * token rather than a password.
     */
    BIP_NEEDS_A_PASSWORD(3008, "28000",
        "The reporting catalog cannot be set up without a password.",
        "This connection signs in with a token -- OAuth, or a certificate --\n" +
        "and BI Publisher's catalog service does not accept one. It reads a\n" +
        "user name and password from inside the request and from nowhere\n" +
        "else, so it answered as though nothing had been sent.\n" +
        "\n" +
        "Measured on a live pod: a bearer token, HTTP basic and a WS-Security\n" +
        "header are each ignored exactly as sending nothing is. This is\n" +
        "Oracle's, not ours, and nothing is wrong with your sign-in --\n" +
        "QUERIES STILL WORK. It is only the one-off catalog setup that\n" +
        "cannot be done this way.\n" +
        "\n" +
        "WHAT TO DO. The reporting objects are imported once, by an\n" +
        "administrator, from a file we publish:\n" +
        "\n" +
        "    https://docs.vendor.example/guides/install-query-processor\n" +
        "\n" +
        "The file is FenveNex.catalog, on the downloads page and beside the\n" +
        "installers. After it is imported, this connection runs queries\n" +
        "without a password as usual.\n"),

    /** Fusion answered a token as though no credentials had been sent. */
    BIP_TOKEN_NOT_ACCEPTED(3009, "28000",
        "Fusion ignored this connection's token.",
        "The connection presented a token -- a certificate assertion, or an\n" +
        "OAuth access token -- to a service that does read tokens, and\n" +
        "Fusion answered as though nothing had been sent at all.\n" +
        "\n" +
        "THAT IS WHAT FUSION DOES WITH A TOKEN IT DOES NOT TRUST. It does\n" +
        "not say \"I do not trust this\"; it discards it and reports a\n" +
        "missing user name, which is the message quoted above.\n" +
        "\n" +
        "FOR CERTIFICATE SIGN-ON, the usual cause is that this certificate\n" +
        "is not registered on this pod. Each one has its own thumbprint, so\n" +
        "a certificate issued recently -- after a pod was registered again,\n" +
        "a certificate generated, or one rotated or renewed -- is a NEW\n" +
        "certificate and has to be registered even where an older one\n" +
        "already was.\n" +
        "\n" +
        "A Fusion administrator registers it in Security Console -> API\n" +
        "Authentication, as a trusted issuer. The web console's Fusion\n" +
        "Instances page shows the certificate and what to register.\n" +
        "\n" +
        "FOR OAUTH, the application exists and issued a token, but it has\n" +
        "no access to the Fusion resource -- add that resource and its\n" +
        "scope to the application's token issuance policy.\n" +
        "\n" +
        "Nothing is wrong with your Fusion user name or password, and\n" +
        "nothing needs importing. This is a registration, not a repair.\n"),

// ---- 4xxx certificates ------------------------------------------------

    /** Certificate sign-on was requested and no certificate is held for the host. */
    CERT_NONE_FOR_HOST(4001, "28000",
        "No certificate is available for this Fusion instance.",
        "Run  SYNC  on any working connection to collect certificates.",
        "Certificate sign-on was requested and no certificate is held for\n" +
        "this host.\n" +
        "\n" +
        "Certificates are issued per Fusion instance by your administrator\n" +
        "and collected by the driver at check-in. Run SYNC on any working\n" +
        "connection to collect them, then try again.\n" +
        "\n" +
        "If SYNC reports none available, the certificate has not been\n" +
        "registered against this instance yet -- that is an administrator's\n" +
        "task on the Northgate console.\n" +
        "\n" +
        "Certificate sign-on is a PROFESSIONAL and ENTERPRISE feature.\n"),

    /** A certificate authorises a user; with no user there is no token. */
    CERT_NO_USER(4002, "28000",
        "A Fusion user is required to sign in with a certificate.",
        "A certificate is held for this instance, but the connection does\n" +
        "not say which Fusion user to sign in as.\n" +
        "\n" +
        "A certificate authorises the driver to act on behalf of a named\n" +
        "user; it does not identify one by itself. Put the Fusion user name\n" +
        "on the connection. No password is needed.\n"),

    /** The stored certificate record has no key or no certificate. */
    CERT_MATERIAL_MISSING(4003, "28000",
        "Certificate material is missing.",
        "The stored certificate record is present but has no key or no\n" +
        "certificate in it.\n" +
        "\n" +
        "This is a damaged cache rather than anything you have done. Run\n" +
        "SYNC to fetch it again.\n"),

    /** The stored certificate or key is not in PEM text form. */
    CERT_NOT_PEM(4004, "28000",
        "Certificate material is not a {0} PEM.",
        "The certificate or key stored for this instance is not in the\n" +
        "expected PEM text form.\n" +
        "\n" +
        "This means the licence service sent something unexpected, or the\n" +
        "cached copy is corrupt. Run SYNC to fetch it again; if it recurs,\n" +
        "it is a server-side problem and support will need to know which\n" +
        "instance.\n"),

    /** The certificate was used and Fusion did not accept the result. */
    CERT_SIGN_IN_FAILED(4005, "28000",
        "Could not sign in to {0} with its certificate.",
        "The certificate was found and used, and Fusion did not accept the\n" +
        "result.\n" +
        "\n" +
        "The underlying detail follows the first line. Most often the\n" +
        "certificate registered on the Northgate console no longer matches\n" +
        "the one installed in Fusion -- they are rotated independently, and\n" +
        "replacing one without the other produces exactly this.\n" +
        "\n" +
        "Ask your administrator to re-register the certificate for this\n" +
        "instance, then run SYNC.\n"),

// ---- 5xxx the result set, and report output ---------------------------

    /** A connection was used after it was closed. */
    CONNECTION_CLOSED(5001, "08003",
        "This connection is closed.",
        "Something tried to use a connection after it was closed.\n" +
        "\n" +
        "In a tool, reconnect. In your own code, this is a lifecycle bug --\n" +
        "most often a connection closed by a try-with-resources block while\n" +
        "a statement or result set from it is still in use.\n"),

    /** Execution was asked for with no SQL. */
    NO_QUERY(5002, "42000",
        "No query was given.",
        "Execution was asked for with no SQL.\n" +
        "\n" +
        "Usually an empty worksheet, or a statement built from a string\n" +
        "that turned out blank.\n"),

    /** The result set was read after being closed. */
    RESULT_CLOSED(5003, "24000",
        "The result set is closed.",
        "A result set was read after it was closed.\n" +
        "\n" +
        "Note that closing a Statement closes the ResultSet it produced,\n" +
        "and running a second query on the same Statement closes the first\n" +
        "result. If you need both at once, use two statements.\n"),

    /** A column was read before the cursor was advanced onto a row. */
    NO_CURRENT_ROW(5004, "24000",
        "No current row. Call next() first.",
        "A column was read before the cursor was moved onto a row.\n" +
        "\n" +
        "A freshly returned result set sits BEFORE the first row. next()\n" +
        "moves onto it and returns false when there are no more.\n"),

    /** A column index was outside the result's columns. */
    COLUMN_OUT_OF_RANGE(5005, "22023",
        "Column {0} is out of range; this result has {1} column(s).",
        "A column number was asked for that this result does not have.\n" +
        "\n" +
        "JDBC column numbers start at 1, not 0 -- that accounts for most of\n" +
        "these. Use getMetaData().getColumnCount() for the real count, or\n" +
        "read by name.\n"),

    /** setQueryTimeout was given something negative. */
    NEGATIVE_TIMEOUT(5006, "HY024",
        "Timeout cannot be negative.",
        "setQueryTimeout() was given a negative number.\n" +
        "\n" +
        "Zero means no timeout. Any positive number is seconds.\n"),

    /** The report body could not be decoded as base64. */
    OUTPUT_NOT_BASE64(5007, "22000",
        "Fusion returned report output that is not valid base64.",
        "BI Publisher reported success and sent a body the driver could not\n" +
        "decode.\n" +
        "\n" +
        "This is a pod-side fault, not a query fault. It is worth retrying\n" +
        "once -- a truncated response from a pod under load looks exactly\n" +
        "like this.\n" +
        "\n" +
        "If it repeats for one query and not others, send support the\n" +
        "query; a data model can be made to emit output that breaks its own\n" +
        "encoding.\n"),

    /** The decoded report output was not well-formed XML. */
    OUTPUT_NOT_XML(5008, "22000",
        "Fusion returned report output that is not valid XML: {0}",
        "The report output decoded but would not parse.\n" +
        "\n" +
        "The commonest cause by far is a column containing a control\n" +
        "character that BI Publisher emitted without escaping. If one\n" +
        "specific query does this and the rest are fine, that is what it\n" +
        "will be -- find the column and it will be free text somebody has\n" +
        "pasted into.\n"),

    /** The report output stopped part way through. */
    OUTPUT_TRUNCATED(5009, "08S01",
        "Fusion's report output ended unexpectedly after {0} row(s): {1}",
        "The result stopped arriving part way through.\n" +
        "\n" +
        "The row count in the message is how far it got, and is worth\n" +
        "noting: a consistent stopping point suggests a pod-side limit,\n" +
        "while a varying one suggests the network.\n" +
        "\n" +
        "The driver reports this rather than returning the rows it managed\n" +
        "to read. A short result that looks complete is far more dangerous\n" +
        "than an error.\n"),

    /** The reading thread was interrupted. */
    INTERRUPTED(5010, "HY008",
        "Interrupted while reading the result.",
        "The thread reading the result was interrupted.\n" +
        "\n" +
        "Normal if you cancelled the query. If you did not, something in\n" +
        "the host application is interrupting its worker threads.\n"),

    /** A bucket of a CHUNK query failed, so the whole query fails. */
    BUCKET_FAILED(5011, "HY000",
        "A bucketed query failed: {0}",
        "A CHUNK query splits one query into buckets run in parallel, and\n" +
        "one of them failed.\n" +
        "\n" +
        "The underlying failure is quoted and is the real error -- look it\n" +
        "up on its own terms.\n" +
        "\n" +
        "The whole query fails when any bucket does. Returning the buckets\n" +
        "that succeeded would be a silently incomplete result.\n"),

    /** The reporting objects were present when the connection opened and are not now. */
    REPORT_GONE(5012, "42000",
        "The Fusion DB Connect report is no longer available.",
        "Reconnect. The driver reinstalls the reporting objects if your account may create them.",
        "The reporting objects were present when this connection opened and\n" +
        "are not now.\n" +
        "\n" +
        "Either someone deleted them from the BI Publisher catalog, or this\n" +
        "account has just lost visibility of them.\n" +
        "\n" +
        "RECONNECTING IS THE FIX. On connect the driver checks for the\n" +
        "objects and reinstalls them if your account is allowed to create\n" +
        "them. If it is not, you will get FDBC-3002, which names who to\n" +
        "ask.\n"),

    /** A CHUNK hint was present and could not be read. */
    CHUNK_MALFORMED(5013, "42000",
        "The CHUNK operator in this query is malformed: {0}",
        "The form is:\n" +
        "\n" +
        "    /*CHUNK <order-by column> <rows per bucket> [<workers>]*/\n" +
        "\n" +
        "for example:\n" +
        "\n" +
        "    /*CHUNK PERSON_ID 50000 5*/\n" +
        "\n" +
        "The column must be one the query selects and must order rows\n" +
        "uniquely enough to split on -- a primary key is ideal. Rows per\n" +
        "bucket and workers are whole numbers.\n"),

    /** A tool's catalog query has no translation yet and was refused. */
    CATALOG_UNTRANSLATED(5014, "0A000",
        "Fusion DB Connect does not yet translate this catalog query.",
        "YOU DID NOT TYPE THIS QUERY. Your tool did.\n" +
        "\n" +
        "SQL Developer builds its schema browser on a catalog this driver\n" +
        "has to translate into Oracle, and it has just asked for something\n" +
        "with no translation yet.\n" +
        "\n" +
        "Sending it on unchanged would fail with ORA-00942 naming a table\n" +
        "you have never heard of and never referenced, which is a far worse\n" +
        "experience than this message. It was refused instead.\n" +
        "\n" +
        "THIS IS NOT A PROBLEM WITH YOUR CONNECTION OR YOUR CREDENTIALS.\n" +
        "Everything else still works, including queries you write yourself.\n" +
        "\n" +
        "Please send the quoted query to support. Each one reported becomes\n" +
        "a translation, and it is the only way we learn which parts of the\n" +
        "browser people actually use.\n"),

    /** A virtual table was queried with something other than SELECT *. */
    VIRTUAL_TABLE_PLAIN_SELECT(5016, "0A000",
        "FDBC_HISTORY and FDBC_QUERIES answer SELECT * only.",
        "These two are not tables on your Fusion pod. They are this driver's own\n" +
        "query history and saved queries, offered under a table name so a\n" +
        "worksheet will show them in a grid rather than as text.\n" +
        "\n" +
        "Ask for them exactly:\n" +
        "\n" +
        "    SELECT * FROM FDBC_HISTORY\n" +
        "    SELECT * FROM FDBC_QUERIES\n" +
        "\n" +
        "A WHERE clause, a join or a column list is refused rather than ignored:\n" +
        "reading a filtered list that was never filtered is worse than being told\n" +
        "no. Sort and filter in the grid once the rows are there.\n"),
    /** The result is exactly the size of the tier's row cap, so it may be truncated. */
    ROW_CAP_REACHED(5015, "01000",
        "Exactly {0} rows came back, and this license caps results at {0}.",
        "The result is the size of your tier's row cap, so it may have been\n" +
        "truncated.\n" +
        "\n" +
        "The driver cannot tell the difference between a query that\n" +
        "returned exactly the cap and one that returned more and was cut\n" +
        "off, so it warns on both.\n" +
        "\n" +
        "On the command line, pass --allow-capped to suppress this when you\n" +
        "know the count is genuine. To raise the cap, upgrade the tier.\n"),


// ---- 6xxx the REST console -------------------------------------------

    /** SERVICE was asked for on a connection with no REST session. */
    REST_NO_SESSION_CONSOLE(6001, "08003",
        "This connection cannot make REST calls, so there is nothing for the console to talk to.",
        "SERVICE was run on a connection with no REST session.\n" +
        "\n" +
        "A registration-only connection is the usual reason: it exists so\n" +
        "you can fix a licence, and it holds no Fusion session.\n" +
        "\n" +
        "Fix the licence, reconnect, and SERVICE will work.\n"),

    /** A REST resource was queried on a connection with no REST session. */
    REST_NO_SESSION(6002, "08003",
        "This connection cannot make REST calls.",
        "A REST resource was queried on a connection with no REST session.\n" +
        "\n" +
        "Same cause as FDBC-6001: the connection is registration-only.\n"),

    /** The console's local web server could not start. */
    REST_CONSOLE_START_FAILED(6003, "0A000",
        "The REST console could not start: {0}",
        "The console runs as a small local web server, and it could not\n" +
        "start one.\n" +
        "\n" +
        "Almost always a security policy or endpoint-protection product\n" +
        "blocking loopback listeners. The detail quoted names what failed.\n"),

    /** The console started and no browser could be launched to show it. */
    REST_NO_BROWSER(6004, "0A000",
        "No browser could be opened for the REST console.",
        "The console started and the driver could not launch a browser to\n" +
        "show it.\n" +
        "\n" +
        "Two ways on:\n" +
        "\n" +
        "  - copy the URL printed with this message into a browser yourself\n" +
        "  - run with -Dfdbc.console.swing=true for a plain window instead\n" +
        "\n" +
        "Common on servers and in remote sessions, where there is no\n" +
        "desktop for a browser to open on.\n"),

    /** The Swing console was asked for on a headless JVM. */
    REST_NO_DISPLAY(6005, "0A000",
        "The Swing console needs a display, and this Java has none.",
        "-Dfdbc.console.swing=true was set and this JVM is headless.\n" +
        "\n" +
        "Remove the property to use the browser console instead, which does\n" +
        "not need a display of its own.\n"),

    /** The console failed while opening, after it had started. */
    REST_CONSOLE_OPEN_FAILED(6006, "0A000",
        "Fusion DB Connect could not open the REST console: {0}",
        "The console failed while opening, after starting successfully.\n" +
        "\n" +
        "The cause is quoted. Send it to support; this one is ours, not\n" +
        "yours.\n"),

    /** A query named a REST resource the pillar does not publish. */
    REST_NO_SUCH_RESOURCE(6007, "42S02",
        "There is no REST resource called {0} in {1}.",
        "The named resource is not in that pillar's catalogue.\n" +
        "\n" +
        "Resource names come from Oracle's published endpoint list and are\n" +
        "usually plural -- \"invoices\" rather than \"invoice\". List the\n" +
        "schema's tables to see the exact names.\n"),

    /** The resource has no collection GET to list it with. */
    REST_NOT_LISTABLE(6008, "0A000",
        "{0} cannot be listed: it publishes no collection GET, only calls that need an identifier.",
        "This resource has no \"fetch all\" endpoint.\n" +
        "\n" +
        "Oracle publishes some resources only as single-record lookups, so\n" +
        "there is nothing for a SELECT with no WHERE clause to call.\n" +
        "\n" +
        "Query it with the identifier the resource expects.\n"),

    /** A REST call failed at the transport. */
    REST_CALL_FAILED(6009, "08000",
        "Fusion DB Connect could not call {0} on {1}.",
        "The REST request did not complete.\n" +
        "\n" +
        "The network detail follows. This is transport, not authorisation\n" +
        "-- the pod never answered. See FDBC-3005 for the same causes in\n" +
        "the same order.\n"),

    /** The pod answered with an unexpected HTTP status. */
    REST_READ_FAILED(6010, "08000",
        "Fusion DB Connect could not read {0} (HTTP {1}).",
        "The pod answered with an HTTP status the driver did not expect.\n" +
        "\n" +
        "The status is the useful part. 500 and 503 are pod-side and worth\n" +
        "retrying; anything in the 400s usually means the request itself\n" +
        "was not acceptable.\n"),

    /** A method other than GET was issued without PROFESSIONAL. */
    REST_METHOD_NOT_LICENSED(6020, "28000",
        "Your Fusion DB Connect license does not include {0} requests.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>  on this connection.",
        "The REST console is included with STANDARD FOR READING -- GET\n" +
        "only.\n" +
        "\n" +
        "The method you tried would CHANGE DATA in your pod, and that is\n" +
        "part of the PROFESSIONAL tier.\n" +
        "\n" +
        "Upgrade the subscription, then run REGISTER <your subscription id>\n" +
        "on this connection.\n"),

    /** The tier does not include the REST console. */
    REST_CONSOLE_NOT_LICENSED(6021, "28000",
        "The Fusion REST console is not included in your Fusion DB Connect license.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>  on this connection.",
        "The console sends REST requests to your pod on your behalf, which\n" +
        "is part of the STANDARD tier and above.\n" +
        "\n" +
        "Upgrade the subscription, then run REGISTER <your subscription id>\n" +
        "on this connection.\n" +
        "\n" +
        "EVERYTHING ELSE ON THIS CONNECTION IS UNAFFECTED. Queries continue\n" +
        "to work.\n"),

    /** The services schemas were selected and the tier does not read them. */
    REST_SERVICES_NOT_LICENSED(6022, "28000",
        "Fusion REST services are not included in your Fusion DB Connect license.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>  on this connection.",
        "The services schemas list the REST resources your pod publishes,\n" +
        "and reading them is part of the PROFESSIONAL tier.\n" +
        "\n" +
        "Upgrade the subscription, then run REGISTER <your subscription id>\n" +
        "on this connection.\n" +
        "\n" +
        "EVERYTHING ELSE ON THIS CONNECTION IS UNAFFECTED.\n"),

    /** The resource is published but this user is not allowed to read it. */
    REST_RESOURCE_FORBIDDEN(6030, "42000",
        "Your Fusion user is not allowed to read this REST resource.",
        "THE RESOURCE IS LISTED BUT YOU CANNOT READ IT, AND BOTH ARE\n" +
        "CORRECT.\n" +
        "\n" +
        "The catalogue is Oracle's, published for the whole product, so it\n" +
        "lists everything the product offers. Access to each resource is\n" +
        "granted by role on your pod, and your user does not hold the role\n" +
        "for this one.\n" +
        "\n" +
        "Ask your administrator for the privilege, or query the underlying\n" +
        "tables instead -- the data is usually reachable both ways, and the\n" +
        "SQL route uses a different set of grants.\n"),

    /** The resource is in the published catalogue and absent from the pod. */
    REST_RESOURCE_ABSENT(6031, "42S02",
        "This REST resource is not present on {0}.",
        "THE RESOURCE IS LISTED AND YOUR POD DOES NOT SERVE IT.\n" +
        "\n" +
        "The catalogue lists what the product publishes; a pod serves only\n" +
        "the offerings it is licensed for. A Financials resource on an HCM\n" +
        "pod produces exactly this.\n" +
        "\n" +
        "Nothing is misconfigured. That resource is not part of what you\n" +
        "have bought from Oracle.\n"),

    /** Oracle's published endpoint list could not be fetched. */
    REST_CATALOG_UNREADABLE(6040, "08001",
        "Fusion DB Connect could not read the {0} endpoint list from Oracle's documentation.",
        "The services schemas are built from Oracle's published endpoint\n" +
        "documentation, and it could not be fetched.\n" +
        "\n" +
        "THIS DOES NOT AFFECT THE REST OF THE CONNECTION. Only the services\n" +
        "schemas are unavailable; SQL queries are untouched.\n" +
        "\n" +
        "Usually a proxy or an outage at Oracle's documentation site. Set\n" +
        "-Dfdbc.services.disabled=true to hide the services schemas\n" +
        "entirely if you do not use them.\n"),

// ---- 7xxx the query worksheet -----------------------------------------

    /** QUERYTOOL had no connection to hand to the worksheet. */
    WORKSHEET_NO_CONNECTION(7001, "08003",
        "There is no connection for the worksheet to use.",
        "QUERYTOOL was run on a connection that cannot run queries.\n" +
        "\n" +
        "A registration-only connection is the usual reason. Fix the\n" +
        "licence with REGISTER, reconnect, and the worksheet will open.\n"),

    /** The worksheet's loopback listener would not start. */
    WORKSHEET_NO_LISTENER(7002, "08006",
        "The query worksheet could not start a local listener: {0}",
        "The worksheet runs as a small local web server and could not open\n" +
        "a loopback port.\n" +
        "\n" +
        "This usually means a security policy or endpoint-protection\n" +
        "product is blocking loopback listeners. It is the same cause as\n" +
        "FDBC-6003 and the same conversation with whoever manages the\n" +
        "desktop.\n"),

    /** QUERYTOOL was given a connection name where it can only use this session. */
    WORKSHEET_NAMED_CONNECTION(7003, "0A000",
        "QUERYTOOL cannot choose a connection here: [{0}] was named.",
        "Run  QUERYTOOL  with no name to open a worksheet on this connection.",
        "QUERYTOOL accepts a saved connection name -- QUERYTOOL prod -- when\n" +
        "it is run from an editor or the command line, because there the\n" +
        "driver opens the connection itself.\n" +
        "\n" +
        "Arriving as SQL through an existing connection there is nothing to\n" +
        "choose: the worksheet can only use the session the statement came\n" +
        "in on. Rather than quietly open a worksheet on a different pod from\n" +
        "the one named, this is refused.\n" +
        "\n" +
        "Run QUERYTOOL on its own, or open the connection you want first.\n"),

// ---- 7xxx support -----------------------------------------------------

    /** SUPPORT was run and the subscription does not include it. */
    SUPPORT_NOT_ENTITLED(7010, "28000",
        "Support requests are included with Professional and Enterprise.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>.",
        "Raising and reading support requests from inside the driver is part of\n" +
        "the PROFESSIONAL and ENTERPRISE tiers.\n" +
        "\n" +
        "Everything else on this connection is unaffected.\n" +
        "\n" +
        "A subscription of any tier can still raise a request on the web at\n" +
        "vendor.example -- this is about doing it from the tool you are\n" +
        "already in, with the failing query attached by reference.\n"),

    /** SUPPORT was run on a machine with no licence token. */
    SUPPORT_NOT_REGISTERED(7011, "28000",
        "This machine is not registered, so there is no subscription to support.",
        "Run  REGISTER <your subscription id>  in a worksheet on this connection.",
        "A support request is raised against a subscription, and this machine has\n" +
        "no licence token to name one.\n" +
        "\n" +
        "Register the machine and SUPPORT will open.\n"),

    /** The support service could not be reached. */
    SUPPORT_UNAVAILABLE(7012, "08000",
        "The support service could not be reached.",
        "Nothing was sent and nothing you typed has been lost.\n" +
        "\n" +
        "The support service is at Northgate, not on your Fusion pod, so this is\n" +
        "about reaching us rather than anything to do with your connection --\n" +
        "a proxy, or a network that does not allow it.\n" +
        "\n" +
        "Everything else on this connection is unaffected. You can also raise a\n" +
        "request on the web at vendor.example.\n"),

    /** The support window could not start its loopback listener. */
    SUPPORT_NO_LISTENER(7013, "08006",
        "The support window could not start a local listener: {0}",
        "SUPPORT runs as a small local web server, the same way the query\n" +
        "worksheet does, and it could not open a loopback port.\n" +
        "\n" +
        "This usually means a security policy or endpoint-protection product is\n" +
        "blocking loopback listeners. It is the same cause as FDBC-7002 and the\n" +
        "same conversation with whoever manages the desktop.\n"),

// ---- 8xxx driver limitations ------------------------------------------

    /** A JDBC operation this driver does not implement. */
    UNSUPPORTED(8001, "0A000",
        "Fusion DB Connect does not support {0}.",
        "A JDBC operation this driver does not implement.\n" +
        "\n" +
        "Mostly seen by tools rather than people. If a tool shows you this\n" +
        "and then carries on, it has found an alternative -- that is how\n" +
        "JDBC is meant to work.\n"),

    /** An operation that writes; the BI Publisher path is read only. */
    UNSUPPORTED_READ_ONLY(8002, "0A000",
        "Fusion DB Connect does not support {0}. Queries run through a BI Publisher report, which is read only.",
        "THIS IS A DESIGN CONSTRAINT, NOT A GAP.\n" +
        "\n" +
        "Queries reach Fusion through a BI Publisher data model. That path\n" +
        "reads; it has no way to write. No version of this driver will\n" +
        "support INSERT, UPDATE or DELETE through it.\n" +
        "\n" +
        "To change data in Fusion, use the REST console -- SERVICE -- with\n" +
        "a PROFESSIONAL licence.\n"),

    /** Scrollable result sets were requested. */
    UNSUPPORTED_FORWARD_ONLY(8003, "0A000",
        "Fusion DB Connect does not support {0}. Results are streamed forward only, so earlier rows are no longer held.",
        "THIS IS A DESIGN CONSTRAINT, NOT A GAP.\n" +
        "\n" +
        "Results stream from Fusion and are not buffered, which is what\n" +
        "lets the driver return millions of rows without exhausting\n" +
        "memory. The cost is that rows already read are gone.\n" +
        "\n" +
        "If you need to revisit rows, read them into your own structure as\n" +
        "they arrive, or re-run the query.\n"),

// ---- 9xxx the standalone command line ---------------------------------

    /** fdbc was run with a command it does not know. */
    CLI_UNKNOWN_COMMAND(9001, "42000",
        "Unknown command [{0}]. Try  help.",
        "The first argument was not a command this tool knows.\n" +
        "\n" +
        "Run  fdbc help  for the list.\n"),

    /** query was run with neither --sql nor --sql-file. */
    CLI_NOTHING_TO_RUN(9002, "42000",
        "Nothing to run. Use --sql or --sql-file.",
        "The query command was given no SQL.\n" +
        "\n" +
        "Either:\n" +
        "\n" +
        "    fdbc query --sql \"select 1 from dual\"\n" +
        "    fdbc query --sql-file myquery.sql\n"),

    /** The file named by --sql-file holds no SQL. */
    CLI_EMPTY_SQL_FILE(9010, "42000",
        "There is no SQL in [{0}].",
        "In an editor: select the statement you want to run, or switch to the tab holding it.",
        "The file named by --sql-file exists and is empty.\n" +
        "\n" +
        "FROM AN EDITOR, THIS USUALLY MEANS THE WRONG TAB. The Notepad++ and\n" +
        "VS Code scripts save what you have selected, or the whole document when\n" +
        "nothing is selected -- so an empty document, or the results tab from the\n" +
        "last query, writes an empty file.\n" +
        "\n" +
        "The results of a query open in a tab of their own, and that tab is the\n" +
        "one in front when the query finishes. Click back to your SQL before\n" +
        "pressing the key again.\n"),

    /** fdbc login was run with no terminal to prompt on. */
    CLI_LOGIN_NO_TERMINAL(9003, "42000",
        "login is interactive and there is no terminal here.",
        "The login command prompts for a password, and there is no\n" +
        "terminal to prompt on -- output is redirected, or this is running\n" +
        "from a script or a scheduler.\n" +
        "\n" +
        "Supply the connection details as arguments instead, or set\n" +
        "FDBC_PASSWORD in the environment.\n");


// ---- plumbing ---------------------------------------------------------

    /** Where errors are described online; the full URL is SITE + the code. */
    public static final String SITE = "https://www.vendor.example/errors/";

    /** Prefix of the lookup line that closes every message. */
    public static final String LOOKUP_HINT = "LOOKUP ERROR ";

    /**
     * The number every other identifier is derived from. code() prefixes it with "FDBC-", sql()
     * passes it as the SQLException vendor code, and BY_NUMBER uses it as the lookup key. Every
     * number declared above is distinct. Declaration order does not follow numeric order: 5016
     * comes before 5015, and 9010 before 9003.
     */
    private final int number;
    /**
     * A five-character SQLSTATE handed unchanged to the SQLException. The classes used follow the
     * standard groupings: 08 for connection problems, 28 for authorisation and licence refusals,
     * 0A for unsupported features and 22 for data errors. ROW_CAP_REACHED uses class 01, which the
     * standard reserves for warnings.
     */
    private final String sqlState;
    /**
     * A template whose {0}, {1} markers are replaced per call by fill. One marker may appear more
     * than once, as in ROW_CAP_REACHED, and a summary may be nothing but a marker, as in
     * LICENSE_UPGRADE_REFUSED, where the whole line is the caller's argument.
     */
    private final String summary;
    /**
     * Null for every constant declared with the four-argument constructor. It is never passed
     * through fill, so it is shown exactly as written; none of the declared actions contains a
     * brace marker.
     */
    private final String action;
    /**
     * The long explanation. It is reachable only through detail() and is never part of the text
     * that message() or the SQLException carries, so anything a user must see at the moment of
     * failure belongs in the summary or the action.
     */
    private final String detail;

    /**
     * Used by constants that have no action sentence; their third string is the summary and their
     * fourth is the detail.
     */
    FdbcError(int number, String sqlState, String summary, String detail)
    {
        // Passing null here is what makes With.message leave out the action paragraph for these
        // codes, instead of printing an empty paragraph or the word null.
        this(number, sqlState, summary, null, detail);
    }

    /**
     * Action comes before detail, and both are plain Strings, so swapping them in a constant still
     * compiles. Doing so would print the whole long explanation inside every message and return
     * the short sentence from detail().
     */
    FdbcError(int number, String sqlState, String summary, String action, String detail)
    {
        // No value is checked. Each is stored exactly as declared and, being final, is fixed for
        // the life of the class, so the constants can be shared freely between threads.
        this.number = number;
        this.sqlState = sqlState;
        this.summary = summary;
        this.action = action;
        this.detail = detail;
    }

    /**
     * The raw integer, for example 5005 for COLUMN_OUT_OF_RANGE. It is the value byCode maps back
     * from, and the value a caller sees from getErrorCode() on an exception built by sql().
     */
    public int number()
    {
        return number;
    }

    /**
     * Returned as declared, for example "22023" for COLUMN_OUT_OF_RANGE or "HY024" for
     * NEGATIVE_TIMEOUT. With.sql and With.sqlCaused read it through this accessor to set the
     * exception's SQLState.
     */
    public String sqlState()
    {
        return sqlState;
    }

    /** The code as printed: {@code FDBC-2010}. */
    public String code()
    {
        // Built fresh on each call by concatenation: number 2010 gives "FDBC-2010". With.message
        // prints this form three times, once as the opening of the first line and twice in the
        // lookup line, and byCode accepts it back unchanged.
        return "FDBC-" + number;
    }

    /** The one-line message, with arguments substituted. */
    public String summary(Object... args)
    {
        // Fills the stored template through fill. ROW_CAP_REACHED.summary(10000) gives "Exactly
        // 10000 rows came back, and this license caps results at 10000.", because every occurrence
        // of {0} is replaced. Too few arguments leave markers visible:
        // COLUMN_OUT_OF_RANGE.summary(7) gives "Column 7 is out of range; this result has {1}
        // column(s)."
        return fill(summary, args);
    }

    /** The action sentence, or null where the code has none. */
    public String action()
    {
        // Unlike summary, this takes no arguments and applies no substitution. With.message tests
        // the result for null to decide whether the action paragraph appears at all.
        return action;
    }

    /** The longer explanation. */
    public String detail()
    {
        // The cast makes null the argument array itself rather than a single null element. fill's
        // first check then returns the template untouched, so detail text is always shown
        // verbatim, braces included.
        return fill(detail, (Object[]) null);
    }

    /**
     * The full text a user sees: summary, what to do, and where to read more.
     * No quoted cause.
     */
    public String message(Object... args)
    {
        // Delegates to a With that has null context, so messages built straight from the enum and
        // those built through said or with share one builder and one layout. The only difference
        // is that no context paragraph appears. Arguments are used only to fill the summary.
        return with(null).message(args);
    }

    /** The message with Fusion's own text added, introduced as "Fusion said:". */
    public With said(String context)
    {
        // The label is written in front of the trimmed context. said("  table missing\n") yields a
        // paragraph reading "Fusion said: table missing". When the context is null or blank, the
        // label is dropped along with it, so no dangling prefix is printed.
        return new With(this, "Fusion said: ", context);
    }

    /** The message with context text added unlabelled. See {@link #said(String)}. */
    public With with(String context)
    {
        // Same as said but with an empty label, so the trimmed context stands as its own
        // paragraph. This suits text that introduces itself or that comes from somewhere other
        // than the server.
        return new With(this, "", context);
    }

    /** The message as a SQLException carrying this code's SQLSTATE and number. */
    public SQLException sql(Object... args)
    {
        // The exception's reason is the full message text, including the action and the lookup
        // line. Its SQLState and vendor code come from this constant, so NO_QUERY.sql() gives a
        // SQLException whose getErrorCode() is 5002 and whose getSQLState() is "42000".
        return with(null).sql(args);
    }

    /** {@link #sql(Object...)} chaining an underlying cause. */
    public SQLException sqlCaused(Throwable cause, Object... args)
    {
        // The cause is attached after the exception is built; see With.sqlCaused. A caller can
        // then read the lower-level failure from getCause() while the message keeps this code's
        // own wording.
        return with(null).sqlCaused(cause, args);
    }

    /** A code together with optional labelled context to quote after its summary. */
    public static final class With
    {
        /**
         * The code whose number, SQLSTATE, summary and action supply all of the assembled text.
         * Context is the only part With adds.
         */
        private final FdbcError error;
        /**
         * Written directly before the context and only when the context is printed. It is either
         * "Fusion said: " or the empty string, depending on which factory built this object.
         */
        private final String label;
        /**
         * May be null or blank; either case makes message omit the paragraph. It is stored
         * untrimmed and trimmed only when written out.
         */
        private final String context;

        /**
         * Private, so said and with are the only places that create a With. Every instance
         * therefore carries one of the two labels those methods supply.
         */
        private With(FdbcError error, String label, String context)
        {
            this.error = error;
            this.label = label;
            this.context = context;
        }

        /**
         * Builds up to four paragraphs separated by blank lines: the code and filled summary, then
         * the action if the code has one, then the labelled context if it is non-blank, then the
         * lookup line. Only the first and last are always present. The args fill the summary
         * alone; the action and context are never substituted.
         */
        public String message(Object... args)
        {
            StringBuilder b = new StringBuilder();
            // The first line is always code, colon and filled summary, for example "FDBC-5002: No
            // query was given.". Tools that show only the first line of an error still show the
            // code this way.
            b.append(error.code()).append(": ").append(error.summary(args));
            if (error.action() != null)
            {
                // Printed as stored and unfilled. Codes built with the four-argument constructor
                // skip this block entirely, so their context or lookup line follows the summary
                // directly.
                b.append("\n\n").append(error.action());
            }
            // Context is left out when null or blank.
            if (context != null && !context.isBlank())
            {
                // Trimming removes leading and trailing whitespace and newlines that server text
                // often carries. Without it, the blank-line spacing between paragraphs would grow
                // or the label would sit apart from its text.
                b.append("\n\n").append(label).append(context.trim());
            }
            // The lookup line always comes last.
            b.append("\n\nDetails: ").append(LOOKUP_HINT).append(error.code())
             .append(" | ").append(SITE).append(error.code());
            // A full trace: COLUMN_OUT_OF_RANGE.message(7, 3) returns the line "FDBC-5005: Column
            // 7 is out of range; this result has 3 column(s).", then a blank line, then "Details:
            // LOOKUP ERROR FDBC-5005 | " followed by SITE with "FDBC-5005" appended. The action
            // and context paragraphs are absent because the action is null and the context is
            // null.
            return b.toString();
        }

        public SQLException sql(Object... args)
        {
            // Each call builds a new exception and a freshly assembled message, so nothing is
            // shared between exceptions raised for the same code. The three-argument constructor
            // sets the reason, the SQLState and the vendor code in one step.
            return new SQLException(message(args), error.sqlState(), error.number());
        }

        public SQLException sqlCaused(Throwable cause, Object... args)
        {
            // Built exactly as in sql, with the same reason, SQLState and vendor code. The only
            // difference is the cause set on the next line.
            SQLException e = new SQLException(message(args), error.sqlState(), error.number());
            // The cause is set here because the constructor used takes none, which also means this
            // first initCause call succeeds. A null cause leaves getCause() null. Throwable allows
            // its cause to be set only once, so a second initCause on the returned exception would
            // raise IllegalStateException.
            e.initCause(cause);
            // The message does not mention the cause. Anything from it that the user must read has
            // to be passed separately as context through said or with.
            return e;
        }
    }

    /** The error for a code string, or null if it is not ours. */
    public static FdbcError byCode(String code)
    {
        // A null code is treated like any unknown one and gives null rather than an exception, so
        // callers can pass unvalidated input straight in.
        if (code == null) return null;
        // Normalises the input by upper-casing it with Locale.ROOT, so the result does not depend
        // on the default locale, then removing every "FDBC", hyphen and "#" and trimming the ends.
        // "fdbc-2010", "FDBC - 2010", "#2010" and " 2010 " all become "2010".
        String digits = code.toUpperCase(Locale.ROOT)
            .replace("FDBC", "").replace("-", "").replace("#", "").trim();
        // Only a digit string goes on to parsing. "FDBC-" becomes empty, and "ORA-00942" becomes
        // "ORA00942", which has letters; both return null here. Internal spaces also fail, so "20
        // 10" is rejected rather than joined.
        if (digits.isEmpty() || !digits.chars().allMatch(Character::isDigit)) return null;
        // Leading zeros are harmless, so "FDBC-05005" finds COLUMN_OUT_OF_RANGE. A well-formed
        // number that no constant declares, such as "1234", falls through to the map's null for a
        // missing key.
        return BY_NUMBER.get(Integer.parseInt(digits));
    }

    /**
     * Maps each number to its constant for byCode. It is filled once in the static block below,
     * and no shown code changes it afterwards.
     */
    private static final Map<Integer, FdbcError> BY_NUMBER;
    /**
     * Enum constants are constructed before the rest of the static initialisation runs, so
     * values() is complete here. The map is filled in this block rather than in the constructor
     * because the field has not yet been assigned while the constants are being built.
     */
    static
    {
        // A LinkedHashMap keeps entries in declaration order, which is not numeric order; for
        // example, 5016 precedes 5015. The shown code only looks entries up, so the order affects
        // nothing here.
        BY_NUMBER = new LinkedHashMap<>();
        // Adding a constant registers it here automatically. If two constants ever shared a
        // number, put would silently keep the later one and byCode could never return the earlier
        // one, so new numbers must stay unique.
        for (FdbcError e : values()) BY_NUMBER.put(e.number, e);
    }

    /**
     * Shared by summary and detail. It substitutes each argument for the marker carrying its index
     * and returns the result, and it leaves the stored template itself unchanged, since Strings
     * are immutable.
     */
    private static String fill(String template, Object... args)
    {
        // A null or empty argument array returns the template unchanged, with any markers still
        // showing. Both detail() and a summary called with no arguments take this path.
        if (args == null || args.length == 0) return template;
        String out = template;
        // Markers are replaced in index order, {0} first. Each pass works on the text the previous
        // pass produced.
        for (int i = 0; i < args.length; i++)
        {
            // String.replace matches the literal text, not a regular expression, so the braces
            // need no escaping and every occurrence is replaced. String.valueOf prints a null
            // argument as "null", and an argument with no matching marker is simply ignored. For
            // example, fill("Column {0} of {1}", 7, 3) gives "Column 7 of 3".
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        // The filled text. Markers for which no argument was supplied are still present in it.
        return out;
    }

}
