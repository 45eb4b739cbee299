package standin;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.Fields;

/**
 * Stand-in for a Fusion pod's REST services, on every pod host: the resources of seed.sql's
 * STANDIN.REST_RESOURCES under their roots, {@code /<root>/resources/<version>/<resource>} with any version segment
 * ({@code 11.13.18.05}, {@code latest}), each over its table in the stand-in's database (the table's columns are the
 * resource's fields). Basic authentication with the pod's users; STANDIN.REST_GRANTS says who may read a resource
 * and who may change it (else 403). What it answers:
 * <ul>
 * <li>{@code GET <resource>?limit=&offset=&fields=}: the collection, {@code {"items":[{...,"links":[...]}],"count",
 * "hasMore","limit","offset","links":[...]}}, items in key order, limit 25 unless given, at most 500;</li>
 * <li>{@code GET <resource>/<id>}, the item; {@code GET <resource>/describe}, its attributes;</li>
 * <li>{@code POST <resource>}: creates an item from a JSON object of fields (the key, when missing, is the next
 * free one), 201 with the item;</li>
 * <li>{@code POST <resource>/<id>} with {@code X-HTTP-Method-Override: PATCH}: changes the fields given, 200 with
 * the item;</li>
 * <li>{@code DELETE <resource>/<id>}: 204.</li>
 * </ul>
 * Errors are a status of 400 and up with a plain-text message.
 */
final class FusionRest {

    private static final Pattern PATH = Pattern.compile("/(\\w+RestApi)/resources/([^/]+)/([^/]+)(?:/([^/]+))?/?");
    private static final int DEFAULT_LIMIT = 25;
    private static final int MAX_LIMIT = 500;

    /** A refusal to answer, with the status and message it is answered with. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A resource: its name, table, key field and the fields, each with its SQL type, precision and nullability. */
    private record Resource(String name, String table, String key, Map<String, int[]> fields) { }

    private final FusionDatabase db;

    FusionRest(FusionDatabase db) {
        this.db = db;
    }

    /** Whether the path is under a REST root of the pods. */
    static boolean serves(String path) {
        return path.matches("/\\w+RestApi/resources/.*");
    }

    StandIn.Reply answer(String host, Request request, String body) {
        try (Connection c = db.open()) {
            Matcher m = PATH.matcher(request.getHttpURI().getPath());
            Resource r = m.matches() ? resource(c, m.group(1), m.group(3)) : null;
            if (r == null) {
                throw new Refused(404, "The requested resource does not exist: " + request.getHttpURI().getPath());
            }
            String method = request.getMethod();
            String override = request.getHeaders().get("X-HTTP-Method-Override");
            if (method.equals("POST") && override != null) {
                method = override.toUpperCase(Locale.ROOT);
            }
            allow(c, user(request.getHeaders().get("Authorization")), r, method);
            String base = "https://" + host + "/" + m.group(1) + "/resources/" + m.group(2) + "/" + r.name();
            String id = m.group(4);
            switch (method + (id == null ? "" : "describe".equals(id) ? " describe" : " id")) {
                case "GET":
                    return json(200, collection(c, r, base, Request.extractQueryParameters(request)));
                case "GET describe":
                    return json(200, describe(r, base));
                case "GET id":
                    return json(200, item(c, r, base, id));
                case "POST":
                    return json(201, item(c, r, base, create(c, r, body)));
                case "PATCH id":
                    update(c, r, id, body);
                    return json(200, item(c, r, base, id));
                case "DELETE id":
                    if (execute(c, "DELETE FROM STANDIN.\"" + r.table() + "\" WHERE \"" + r.key() + "\" = ?", List.of(id)) == 0) {
                        throw new Refused(404, "There is no " + r.name() + " item " + id + ".");
                    }
                    return new StandIn.Reply(204, "text/plain", new byte[0], false);
                default:
                    throw new Refused(405, "The method " + method + " is not allowed here.");
            }
        } catch (Refused e) {
            return text(e.status, e.getMessage());
        } catch (SQLException | RuntimeException e) {
            return text(400, e.getMessage());
        }
    }

    private static Resource resource(Connection c, String root, String name) throws SQLException {
        String table;
        String key;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT TABLE_NAME, KEY_FIELD FROM STANDIN.REST_RESOURCES WHERE ROOT = ? AND NAME = ?")) {
            ps.setString(1, root);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                table = rs.getString(1);
                key = rs.getString(2);
            }
        }
        Map<String, int[]> fields = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM STANDIN.\"" + table + "\" WHERE 1 = 0")) {
            ResultSetMetaData md = ps.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                fields.put(md.getColumnName(i), new int[] {md.getColumnType(i), md.getPrecision(i), md.getScale(i),
                        md.isNullable(i)});
            }
        }
        return new Resource(name, table, key, fields);
    }

    /** The pod user of a basic Authorization header, or 401. */
    private FusionDatabase.User user(String authorization) throws Refused, SQLException {
        String[] basic = StandIn.basic(authorization);
        FusionDatabase.User user = basic == null ? null : db.signIn(basic[0], basic[1]);
        if (user != null) {
            return user;
        }
        throw new Refused(401, "Authentication failed: the user name or password is not valid.");
    }

    /** 403 unless the user holds a grant on the resource, one that may write for any method but GET. */
    private static void allow(Connection c, FusionDatabase.User user, Resource r, String method) throws Refused, SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT MAY_WRITE FROM STANDIN.REST_GRANTS WHERE USER_NAME = ? AND RESOURCE_NAME = ?")) {
            ps.setString(1, user.name());
            ps.setString(2, r.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !method.equals("GET") && !"Y".equals(rs.getString(1))) {
                    throw new Refused(403, "User " + user.name() + " is not authorized to " + method + " " + r.name() + ".");
                }
            }
        }
    }

    private static JsonObject collection(Connection c, Resource r, String base, Fields query) throws SQLException, Refused {
        int limit = Math.min(MAX_LIMIT, number(query.getValue("limit"), DEFAULT_LIMIT));
        int offset = number(query.getValue("offset"), 0);
        Set<String> fields = new LinkedHashSet<>();
        String asked = query.getValue("fields");
        for (String f : asked == null ? r.fields().keySet().toArray(new String[0]) : asked.split(",")) {
            if (!r.fields().containsKey(f.trim())) {
                throw new Refused(400, "The field " + f.trim() + " is not an attribute of " + r.name() + ".");
            }
            fields.add(f.trim());
        }
        JsonArrayBuilder items = Json.createArrayBuilder();
        int count = 0;
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM STANDIN.\"" + r.table() + "\" ORDER BY \""
                + r.key() + "\" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY")) {
            ps.setInt(1, offset);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(row(rs, r, base, fields));
                    count++;
                }
            }
        }
        int total;
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM STANDIN.\"" + r.table() + "\"");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            total = rs.getInt(1);
        }
        return Json.createObjectBuilder().add("items", items).add("count", count).add("hasMore", offset + count < total)
                .add("limit", limit).add("offset", offset)
                .add("links", Json.createArrayBuilder().add(link("self", base, r.name(), "collection"))).build();
    }

    private static JsonObject item(Connection c, Resource r, String base, String id) throws SQLException, Refused {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM STANDIN.\"" + r.table() + "\" WHERE \"" + r.key() + "\" = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Refused(404, "There is no " + r.name() + " item " + id + ".");
                }
                return row(rs, r, base, r.fields().keySet());
            }
        }
    }

    /** One item: the fields asked for, in the resource's order, and its links. */
    private static JsonObject row(ResultSet rs, Resource r, String base, Set<String> fields) throws SQLException {
        JsonObjectBuilder item = Json.createObjectBuilder();
        for (Map.Entry<String, int[]> f : r.fields().entrySet()) {
            if (!fields.contains(f.getKey())) {
                continue;
            }
            int type = f.getValue()[0];
            if (rs.getObject(f.getKey()) == null) {
                item.addNull(f.getKey());
            } else if (isNumber(type)) {
                item.add(f.getKey(), rs.getBigDecimal(f.getKey()));
            } else if (type == Types.DATE || type == Types.TIMESTAMP) {
                item.add(f.getKey(), rs.getTimestamp(f.getKey()).toLocalDateTime().toLocalDate().toString());
            } else {
                item.add(f.getKey(), rs.getString(f.getKey()));
            }
        }
        String self = base + "/" + rs.getString(r.key());
        return item.add("links", Json.createArrayBuilder().add(link("self", self, r.name(), "item"))
                .add(link("canonical", self, r.name(), "item"))).build();
    }

    private static JsonObject describe(Resource r, String base) {
        JsonArrayBuilder attributes = Json.createArrayBuilder();
        for (Map.Entry<String, int[]> f : r.fields().entrySet()) {
            int[] t = f.getValue();
            String type = t[0] == Types.DATE || t[0] == Types.TIMESTAMP ? "date"
                    : isNumber(t[0]) ? (t[2] == 0 && t[1] > 0 ? "integer" : "number")
                    : "string";
            attributes.add(Json.createObjectBuilder().add("name", f.getKey()).add("type", type)
                    .add("updatable", !f.getKey().equals(r.key())).add("mandatory", t[3] == ResultSetMetaData.columnNoNulls)
                    .add("queryable", true).add("precision", t[1])
                    .add("title", f.getKey().replaceAll("(?<=[a-z])(?=[A-Z])", " ")));
        }
        return Json.createObjectBuilder().add("Resources", Json.createObjectBuilder().add(r.name(),
                Json.createObjectBuilder().add("title", r.name()).add("attributes", attributes)
                        .add("links", Json.createArrayBuilder().add(link("self", base + "/describe", "describe", "describe")))))
                .build();
    }

    /** Creates an item from the fields sent and gives its key. */
    private static String create(Connection c, Resource r, String body) throws SQLException, Refused {
        Map<String, String> values = fields(r, body);
        if (values.get(r.key()) == null) {
            try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(MAX(\"" + r.key() + "\"), 0) + 1 FROM STANDIN.\"" + r.table() + "\"");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                values.put(r.key(), rs.getString(1));
            }
        }
        execute(c, "INSERT INTO STANDIN.\"" + r.table() + "\" (\"" + String.join("\", \"", values.keySet()) + "\") VALUES ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", new ArrayList<>(values.values()));
        return values.get(r.key());
    }

    private static void update(Connection c, Resource r, String id, String body) throws SQLException, Refused {
        Map<String, String> values = fields(r, body);
        if (values.containsKey(r.key())) {
            throw new Refused(400, "The attribute " + r.key() + " cannot be changed.");
        }
        List<String> params = new ArrayList<>(values.values());
        params.add(id);
        String set = values.isEmpty() ? "\"" + r.key() + "\" = \"" + r.key() + "\""
                : "\"" + String.join("\" = ?, \"", values.keySet()) + "\" = ?";
        if (execute(c, "UPDATE STANDIN.\"" + r.table() + "\" SET " + set + " WHERE \"" + r.key() + "\" = ?", params) == 0) {
            throw new Refused(404, "There is no " + r.name() + " item " + id + ".");
        }
    }

    /** The fields of a JSON object sent, as text (null for JSON null); 400 for a field the resource has not. */
    private static Map<String, String> fields(Resource r, String body) throws Refused {
        JsonObject sent;
        try {
            sent = Json.createReader(new StringReader(body)).readObject();
        } catch (RuntimeException e) {
            throw new Refused(400, "The request body is not a JSON object: " + e.getMessage());
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> e : sent.entrySet()) {
            if (!r.fields().containsKey(e.getKey())) {
                throw new Refused(400, "The field " + e.getKey() + " is not an attribute of " + r.name() + ".");
            }
            JsonValue v = e.getValue();
            values.put(e.getKey(), v instanceof JsonString s ? s.getString() : v instanceof JsonNumber n ? n.toString()
                    : v.getValueType() == JsonValue.ValueType.NULL ? null : v.toString());
        }
        return values;
    }

    private static int execute(Connection c, String sql, List<String> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            return ps.executeUpdate();
        }
    }

    private static JsonObjectBuilder link(String rel, String href, String name, String kind) {
        return Json.createObjectBuilder().add("rel", rel).add("href", href).add("name", name).add("kind", kind);
    }

    private static boolean isNumber(int type) {
        return type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT
                || type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL;
    }

    private static int number(String text, int missing) throws Refused {
        try {
            return text == null ? missing : Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            throw new Refused(400, "Not a number: " + text);
        }
    }

    private static StandIn.Reply json(int status, JsonObject json) {
        return new StandIn.Reply(status, "application/vnd.oracle.adf.resourcecollection+json", json.toString());
    }

    private static StandIn.Reply text(int status, String message) {
        return new StandIn.Reply(status, "text/plain;charset=UTF-8", String.valueOf(message));
    }
}
