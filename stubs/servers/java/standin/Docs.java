package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle's REST documentation on docs.oracle.com: each pillar's endpoint list,
 * {@code /en/cloud/saas/<area>/<release>/<book>/rest-endpoints.html} (any release such as {@code 24a} or
 * {@code 26d}), listing the resources of that book that the pods' REST services ({@link FusionRest}) serve, from
 * seed.sql's STANDIN.REST_BOOKS and REST_RESOURCES. The release-independent address,
 * {@code /en/cloud/saas/<area>/<book>/rest-endpoints.html}, redirects to the current release, {@value #RELEASE}.
 * The page keeps each part the drivers read on a line of its own, as both parsers read it line by line: within a
 * {@code <section>}, per resource a {@code panel-heading} line with the title, a {@code heading-title} line
 * followed by the title, a {@code panel-body} line followed by the root path, then one {@code <dt>} line per
 * endpoint, {@code <a href="...html">Name</a> <div>Method: <code class="tt">get</code></div> Path: <code
 * class="tt">/path</code>}, sorted by name, and {@code </dl>}.
 */
final class Docs {

    static final String HOST = "docs.oracle.com";
    static final String RELEASE = "26d";
    /** The version segment the lists give in the paths. */
    private static final String VERSION = "11.13.18.05";
    private static final Pattern LIST = Pattern.compile("/en/cloud/saas/([\\w-]+)/(?:(\\d\\d[a-z])/)?(\\w+)/rest-endpoints\\.html");

    private final FusionDatabase db;

    Docs(FusionDatabase db) {
        this.db = db;
    }

    StandIn.Reply answer(String path) {
        Matcher m = LIST.matcher(path);
        try (Connection c = db.open()) {
            String title = m.matches() ? book(c, m.group(1), m.group(3)) : null;
            if (title == null) {
                return new StandIn.Reply(404, "text/html;charset=UTF-8", "<html><body><h1>Page Not Found</h1></body></html>");
            }
            if (m.group(2) == null) {
                return new StandIn.Reply(302, "text/html;charset=UTF-8", new byte[0], false, Map.of("Location",
                        "https://" + HOST + "/en/cloud/saas/" + m.group(1) + "/" + RELEASE + "/" + m.group(3) + "/rest-endpoints.html"));
            }
            return new StandIn.Reply(200, "text/html;charset=UTF-8", page(c, title, m.group(3)));
        } catch (SQLException e) {
            return new StandIn.Reply(500, "text/plain;charset=UTF-8", String.valueOf(e.getMessage()));
        }
    }

    private static String book(Connection c, String area, String book) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT TITLE FROM STANDIN.REST_BOOKS WHERE AREA = ? AND BOOK = ?")) {
            ps.setString(1, area);
            ps.setString(2, book);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static String page(Connection c, String title, String book) throws SQLException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n<title>All REST Endpoints - ")
                .append(title).append("</title>\n</head>\n<body>\n<h1>All REST Endpoints</h1>\n<section>\n");
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT ROOT, NAME, TITLE, ITEM FROM STANDIN.REST_RESOURCES WHERE BOOK = ? ORDER BY TITLE")) {
            ps.setString(1, book);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(2);
                    String item = rs.getString(4);
                    String root = "/" + rs.getString(1) + "/resources/" + VERSION + "/" + name;
                    String one = root + "/{" + name + "UniqID}";
                    html.append("<div class=\"panel panel-default\">\n<div class=\"panel-heading\">").append(rs.getString(3))
                            .append("</div>\n<div class=\"heading-title\">\n").append(rs.getString(3)).append("\n</div>\n")
                            .append("<div class=\"panel-body\">\n<div>").append(root).append("</div>\n<dl>\n");
                    endpoint(html, name, "post", "Create " + item, root);
                    endpoint(html, name + "-" + name + "uniqid", "delete", "Delete " + item, one);
                    endpoint(html, name, "get", "Get all " + name, root);
                    endpoint(html, name + "-" + name + "uniqid", "get", "Get " + item, one);
                    endpoint(html, name + "-" + name + "uniqid", "patch", "Update " + item, one);
                    html.append("</dl>\n</div>\n</div>\n");
                }
            }
        }
        return html.append("</section>\n</body>\n</html>\n").toString();
    }

    private static void endpoint(StringBuilder html, String page, String method, String name, String path) {
        html.append("<dt><a class=\"url\" href=\"op-").append(page).append('-').append(method).append(".html\">").append(name)
                .append("</a> <div>Method: <code class=\"tt\">").append(method).append("</code></div> Path: <code class=\"tt\">")
                .append(path).append("</code></dt>\n");
    }
}
