package com.seldetra.fusion.rest;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.net.GovernmentCloud;
import com.seldetra.core.net.NoPrompt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Reads Oracle's published <b>REST endpoint index</b> for a pillar, a page of the form
 * {@code https://docs.oracle.com/en/cloud/saas/<area>/<release>/<book>/rest-endpoints.html},
 * listing each resource and its endpoints in a block the {@link #parse scraper} reads:
 * <pre>
 *   &lt;div class="heading-title"&gt;
 *   Resource Name
 *   &lt;div class="panel-body"&gt;
 *   RootPath
 *   ...
 *   &lt;dt&gt;&lt;a href="ID"&gt;Endpoint Name&lt;/a&gt; &lt;div&gt;Method: &lt;code&gt;GET&lt;/code&gt;&lt;/div&gt; Path: &lt;code&gt;/path&lt;/code&gt;&lt;/dt&gt;
 * </pre>
 * The release alias is discovered each time (see {@link #currentRelease}); {@link #PROP_RELEASE}
 * pins it when set.
 */
public final class EndpointCatalog {

    private static final Logger LOG = FdbcLog.of(EndpointCatalog.class);

    private static final String BASE = "https://docs.oracle.com/en/cloud/saas/";
    private static final String LIST = "rest-endpoints.html";
    /** Optional system property pinning the release alias; unset = discover it. */
    public static final String PROP_RELEASE = "fdbc.rest.release";
    /** System property; when {@code "true"}, the REST endpoint catalog is reported as disabled. */
    public static final String PROP_DISABLED = "fdbc.rest.disabled";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    private EndpointCatalog() {
    }

    /** True when {@link #PROP_DISABLED} is set to {@code "true"}; read on every call. */
    public static boolean isDisabled() {
        return Boolean.getBoolean(PROP_DISABLED);
    }

    /**
     * The current release alias (e.g. {@code 26d}), taken from the URL the release-independent
     * landing page redirects to &mdash; the second path segment after {@link #BASE}.
     */
    public static String currentRelease() throws IOException {
        String pinned = System.getProperty(PROP_RELEASE);
        if (pinned != null && !pinned.isBlank()) {
            return pinned.trim();
        }
        // The FSCM pillar's landing page is used only to read the release alias, which is then
        // applied to every pillar.
        String landing = landingUrl(BASE + Pillar.FSCM.area() + "/" + Pillar.FSCM.book() + "/" + LIST);
        // <area>/<release>/<book>/…  →  the alias
        String rest = landing.startsWith(BASE) ? landing.substring(BASE.length()) : landing;
        String[] seg = rest.split("/");
        // Example: ".../saas/applications-common/26d/farca/rest-endpoints.html" splits to
        // seg[0]="applications-common" and seg[1]="26d".
        if (seg.length >= 2 && looksLikeRelease(seg[1])) {
            return seg[1];
        }
        throw new IOException("could not determine the current Fusion release from " + landing);
    }

    /** A release alias is two digits plus a letter, e.g. {@code 26d}. */
    private static boolean looksLikeRelease(String s) {
        return s != null && s.length() == 3
                && Character.isDigit(s.charAt(0)) && Character.isDigit(s.charAt(1))
                && Character.isLetter(s.charAt(2));
    }

    /**
     * Reads one pillar&rsquo;s REST endpoint index. Tries the current release&rsquo;s list first and
     * falls back to the URL without a release segment.
     */
    public static List<RestResource> read(Pillar pillar) throws IOException {
        String release = currentRelease();
        String releaseUrl = BASE + pillar.area() + "/" + release + "/" + pillar.book() + "/" + LIST;
        String currentUrl = BASE + pillar.area() + "/" + pillar.book() + "/" + LIST;
        IOException last = null;
        // The release-specific URL is tried first; the unversioned one is used only if that fails.
        // The exception from the last attempt is the one kept for the message.
        for (String url : new String[] { releaseUrl, currentUrl }) {
            try {
                // A page that parses to zero resources is returned as it is; only an IOException
                // moves on to the next URL.
                List<RestResource> resources = parse(open(url));
                LOG.log(Level.FINE, "{0}: {1} resource(s) from {2}", new Object[] { pillar.schema(), resources.size(), url });
                return resources;
            } catch (IOException e) {
                last = e;
                LOG.log(Level.FINE, "{0}: {1}", new Object[] { url, e.getMessage() });
            }
        }
        throw new IOException("no endpoint list for " + pillar.schema() + " at release " + release
                + ": " + (last == null ? "?" : last.getMessage()), last);
    }

    /** Opens a list URL, insisting on 200 and checking the final URL after redirects. */
    private static InputStream open(String url) throws IOException {
        HttpURLConnection c = connect(url);
        int status = c.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status);
        }
        String finalUrl = c.getURL().toString();
        // Redirects are followed automatically, so the final host is checked again here, not just
        // the one first requested.
        GovernmentCloud.insist(finalUrl);
        // After redirects the page must still be the endpoint list.
        if (!finalUrl.endsWith(LIST)) {
            throw new IOException("redirected away from the endpoint list, to " + finalUrl);
        }
        InputStream in = c.getInputStream();
        // gzip is requested in connect(), so a gzip-encoded body has to be unwrapped here.
        // HttpURLConnection does not decode it on its own.
        return "gzip".equalsIgnoreCase(c.getContentEncoding()) ? new GZIPInputStream(in) : in;
    }

    /** Follows the landing redirect and returns the final URL, checked the same way as the start. */
    private static String landingUrl(String url) throws IOException {
        HttpURLConnection c = connect(url);
        // Only called for its side effect: it makes the request and follows redirects, so getURL()
        // then returns the final address. The status is ignored because only the URL matters here.
        c.getResponseCode();
        String finalUrl = c.getURL().toString();
        c.disconnect();
        GovernmentCloud.insist(finalUrl);
        return finalUrl;
    }

    private static HttpURLConnection connect(String url) throws IOException {
        GovernmentCloud.insist(url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Set before the connection is used, so an authentication challenge cannot pop up an
        // interactive prompt.
        NoPrompt.on(c);
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setRequestProperty("Accept-Encoding", "gzip");
        return c;
    }

    /**
     * Extracts resources and operations from the page HTML. Line-oriented: a small state machine
     * takes the line after a heading as the title, the line after a panel body as the root path,
     * and each {@code <dt>} line as an operation.
     */
    static List<RestResource> parse(InputStream in) throws IOException {
        List<RestResource> resources = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            RestResource current = null;
            boolean nextIsTitle = false;
            boolean nextIsRoot = false;
            String pendingTitle = null;

            for (String raw = reader.readLine(); raw != null; raw = reader.readLine()) {
                String line = raw.trim();

                // Matching is on trimmed lines that start with the marker, so the page must keep
                // each marker at the start of its own line; a marker in the middle of a line is
                // not seen.
                if (line.startsWith("<div class=\"heading-title\"")) {
                    nextIsTitle = true;
                    continue;
                }
                // The title is the next line whatever it holds, even a blank one; a blank title
                // becomes "" and no resource is created from it.
                if (nextIsTitle) {
                    nextIsTitle = false;
                    pendingTitle = strip(line);
                    continue;
                }
                if (line.startsWith("<div class=\"panel-body\">")) {
                    nextIsRoot = true;
                    continue;
                }
                if (nextIsRoot) {
                    nextIsRoot = false;
                    // A panel body that has no pending title is skipped, so that panel creates no
                    // resource. Clearing the title afterwards keeps one heading from naming two
                    // resources.
                    if (pendingTitle != null && !pendingTitle.isEmpty()) {
                        current = new RestResource(pendingTitle, strip(line));
                        resources.add(current);
                        pendingTitle = null;
                    }
                    continue;
                }

                // A <dt> that appears before the first resource is dropped. Later ones are
                // attached to the most recent resource until the next one starts.
                if (line.startsWith("<dt>") && current != null) {
                    RestOperation op = operation(line);
                    if (op != null) {
                        current.add(op);
                    }
                }
            }
        }
        return resources;
    }

    /**
     * Recovers one operation from a {@code <dt>} line:
     * {@code <a href="ID">Name</a> <div>Method: <code>GET</code></div> Path: <code>/path</code></dt>}.
     */
    private static RestOperation operation(String line) {
        String name = between(line, "\">", "</a>");
        String method = strip(between(line, "Method:", "</div>"));
        // The path is the code element after "Path:"; the first <code> on the line is the method's.
        String path = between(line, "Path:", "</code>");
        // A <dt> line that lacks any one of the markers is skipped rather than added half-filled.
        if (name == null || method == null || path == null) {
            return null;
        }
        return new RestOperation(name.trim(), method.trim().toUpperCase(), strip(path));
    }

    /** The substring between the first {@code from} and the next {@code to}, or null if either is missing. */
    private static String between(String s, String from, String to) {
        int a = s.indexOf(from);
        if (a < 0) {
            return null;
        }
        a += from.length();
        // The search for "to" begins after "from", so an earlier closing marker cannot produce a
        // negative range.
        int b = s.indexOf(to, a);
        return b < 0 ? null : s.substring(a, b);
    }

    /** Strips HTML tags and collapses whitespace, leaving the visible text. */
    private static String strip(String html) {
        if (html == null) {
            // A missing fragment becomes "" rather than null, so the caller gets "" where a piece
            // of the line was missing.
            return "";
        }
        StringBuilder out = new StringBuilder(html.length());
        boolean inTag = false;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<') {
                inTag = true;
            } else if (c == '>') {
                // A lone '>' in text is dropped, and a '<' with no closing '>' hides the rest of
                // the string.
                inTag = false;
            } else if (!inTag) {
                out.append(c);
            }
        }
        return out.toString().replaceAll("\\s+", " ").trim();
    }
}
