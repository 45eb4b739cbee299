package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL on the services schemas ({@code SERVICES_FSCM} and the rest, see {@link Pillar}), answered
 * from Oracle's endpoint list ({@link EndpointCatalog}) and the pod's REST services:
 * <ul>
 *   <li>{@code SELECT ... FROM ALL_TABLES WHERE OWNER = 'SERVICES_FSCM'}: the schema's tables, which
 *       are the pillar's resources ({@code OWNER, TABLE_NAME, TITLE});</li>
 *   <li>{@code SELECT ... FROM SERVICES_FSCM.invoices}: the resource's rows, every page of its
 *       collection GET, a column per field the items carry.</li>
 * </ul>
 */
public final class ServiceQueries {

    private static final Logger LOG = FdbcLog.of(ServiceQueries.class);

    /** Items asked for a page. */
    private static final int PAGE = 500;

    private static final Pattern SCHEMA = Pattern.compile("\\bSERVICES_(FSCM|HCM|SCM|CRM|P2P|PPM)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern RESOURCE = Pattern.compile(
            "^\\s*SELECT\\s.*?\\bFROM\\s+\"?SERVICES_\\w+\"?\\s*\\.\\s*\"?([\\w$#]+)\"?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TABLES = Pattern.compile("^\\s*SELECT\\s.*?\\bFROM\\s+(SYS\\s*\\.\\s*)?ALL_TABLES\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** A table answered here. */
    public record Answer(List<String> columns, List<String[]> rows) {
    }

    private ServiceQueries() {
    }

    /** The pillar whose services schema the SQL names, or null. */
    public static Pillar pillarIn(String sql) {
        Matcher m = sql == null ? null : SCHEMA.matcher(sql);
        return m != null && m.find() ? Pillar.valueOf(m.group(1).toUpperCase(Locale.ROOT)) : null;
    }

    /**
     * The answer to SQL on a services schema, or null for other SQL.
     *
     * @throws SQLException FDBC-6002 with no REST session, 6040 when the endpoint list cannot be
     *         read, 6007 for a resource the pillar does not publish, 6008 for one without a
     *         collection GET, 6009 when the pod cannot be reached, 6030 when it refuses the user,
     *         6031 when it does not serve the resource, 6010 for another status
     */
    public static Answer answer(String sql, RestSession rest) throws SQLException {
        Pillar pillar = pillarIn(sql);
        if (pillar == null) {
            return null;
        }
        Matcher resource = RESOURCE.matcher(sql);
        if (resource.find()) {
            if (rest == null) {
                throw FdbcError.REST_NO_SESSION.sql();
            }
            return rows(find(pillar, resource.group(1)), rest);
        }
        if (TABLES.matcher(sql).find()) {
            List<String[]> rows = new ArrayList<>();
            for (RestResource r : catalog(pillar)) {
                rows.add(new String[] {pillar.schema(), r.name(), r.title()});
            }
            return new Answer(List.of("OWNER", "TABLE_NAME", "TITLE"), rows);
        }
        return null;
    }

    private static List<RestResource> catalog(Pillar pillar) throws SQLException {
        try {
            return EndpointCatalog.read(pillar);
        } catch (IOException e) {
            throw FdbcError.REST_CATALOG_UNREADABLE.with(e.getMessage()).sqlCaused(e, pillar.schema());
        }
    }

    private static RestResource find(Pillar pillar, String name) throws SQLException {
        for (RestResource r : catalog(pillar)) {
            if (r.name().equalsIgnoreCase(name)) {
                return r;
            }
        }
        throw FdbcError.REST_NO_SUCH_RESOURCE.sql(name, pillar.schema());
    }

    /** Every page of the resource's collection GET, as a table. */
    private static Answer rows(RestResource resource, RestSession rest) throws SQLException {
        RestOperation get = resource.collectionGet();
        if (get == null) {
            throw FdbcError.REST_NOT_LISTABLE.sql(resource.name());
        }
        Set<String> columns = new LinkedHashSet<>();
        List<Map<String, String>> items = new ArrayList<>();
        for (int offset = 0; offset >= 0; ) {
            RestSession.Reply reply = call(rest, get.path() + "?limit=" + PAGE + "&offset=" + offset);
            for (Map<String, String> item : Json.objects(reply.body(), "items")) {
                item.remove("links");
                columns.addAll(item.keySet());
                items.add(item);
            }
            Map<String, String> page = Json.read(reply.body());
            int count = Integer.parseInt(page.getOrDefault("count", "0"));
            offset = "true".equals(page.get("hasMore")) && count > 0 ? offset + count : -1;
        }
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> item : items) {
            String[] row = new String[columns.size()];
            int i = 0;
            for (String column : columns) {
                row[i++] = item.get(column);
            }
            rows.add(row);
        }
        LOG.log(Level.FINE, "{0}: {1} row(s)", new Object[] {resource.name(), rows.size()});
        return new Answer(new ArrayList<>(columns), rows);
    }

    /** One GET, its failures told as the 6xxx codes say. */
    private static RestSession.Reply call(RestSession rest, String path) throws SQLException {
        RestSession.Reply reply;
        try {
            reply = rest.send("GET", path, null);
        } catch (IOException e) {
            throw FdbcError.REST_CALL_FAILED.with(e.toString()).sqlCaused(e, path, rest.host());
        }
        switch (reply.status()) {
            case 200:
                return reply;
            case 401:
            case 403:
                throw FdbcError.REST_RESOURCE_FORBIDDEN.said(reply.body()).sql();
            case 404:
                throw FdbcError.REST_RESOURCE_ABSENT.said(reply.body()).sql(rest.host());
            default:
                throw FdbcError.REST_READ_FAILED.said(reply.body()).sql(path, reply.status());
        }
    }
}
