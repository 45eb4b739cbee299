package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.rest.impl.RestBasicCredentials;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.fenvenex.utilities.sqlparser.SqlStatementProcessor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
 *   <li>{@code SELECT ... FROM SERVICES_FSCM.invoices WHERE ...}: the resource's rows, as
 *       {@link SqlStatementProcessor} reads them from its collection GET with the select list and
 *       WHERE clause.</li>
 * </ul>
 */
public final class ServiceQueries {

    private static final Logger LOG = FdbcLog.of(ServiceQueries.class);

    /**
     * The \b after the name keeps SERVICES_FSCMX from counting as FSCM. The first schema named in
     * the SQL decides the pillar.
     */
    private static final Pattern SCHEMA = Pattern.compile("\\bSERVICES_(FSCM|HCM|SCM|CRM|P2P|PPM)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the whole qualified name, quotes included, and is what the splice in rows
     * replaces. Group 2 is the bare resource name.
     */
    private static final Pattern RESOURCE = Pattern.compile(
            "^\\s*SELECT\\s.*?\\bFROM\\s+(\"?SERVICES_\\w+\"?\\s*\\.\\s*\"?([\\w$#]+)\"?)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * ALL_TABLES may be named with or without SYS.
     */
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
        // Table reads are tried before the table list, so a query on a services table is never
        // answered as ALL_TABLES.
        Matcher resource = RESOURCE.matcher(sql);
        if (resource.find()) {
            // Only row reads need a session. The table list comes from the endpoint list alone.
            if (rest == null) {
                throw FdbcError.REST_NO_SESSION.sql();
            }
            return rows(sql, resource, find(pillar, resource.group(2)), rest);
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
            // The name is matched without regard to case, and the first resource matching wins.
            if (r.name().equalsIgnoreCase(name)) {
                return r;
            }
        }
        throw FdbcError.REST_NO_SUCH_RESOURCE.sql(name, pillar.schema());
    }

    /**
     * The statement run over the resource's REST service by {@link SqlStatementProcessor}, the way
     * the older driver runs its {@code #} tables: the table is named by its collection path, with
     * the version as {@code latest}, and the select list and WHERE clause are kept.
     */
    private static Answer rows(String sql, Matcher table, RestResource resource, RestSession rest) throws SQLException {
        RestOperation get = resource.collectionGet();
        if (get == null) {
            throw FdbcError.REST_NOT_LISTABLE.sql(resource.name());
        }
        String restTable = StringUtil.swapVersionLatest("REST_" + get.path().substring(1).replace("/", "_"), "_");
        // Only the table reference is replaced. The select list, the WHERE clause and everything
        // after stay as written.
        String statement = sql.substring(0, table.start(1)) + restTable + sql.substring(table.end(1));
        absTable result;
        try {
            result = new SqlStatementProcessor().runStatement(statement, "https://" + rest.host(),
                    new RestBasicCredentials(0, rest.user(), rest.password()));
        } catch (RuntimeException e) {
            // Only a RuntimeException that wraps an IOException is reported as a failed call. Any
            // other is rethrown unchanged.
            if (!(e.getCause() instanceof IOException)) {
                throw e;
            }
            throw FdbcError.REST_CALL_FAILED.with(e.getCause().toString()).sqlCaused(e, get.path(), rest.host());
        }
        // The parser's own columns (RI_PARENT_ID) and the item's links (link_<name>) are not fields.
        List<String> columns = new ArrayList<>(result.getColumns().keySet());
        // The columns keep the order the result gives them, less the filtered ones.
        columns.removeIf(c -> c.startsWith("RI_") || c.startsWith("link_"));
        List<String[]> rows = new ArrayList<>();
        for (absRow item : result.getRows()) {
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++) {
                Object value = item.get(columns.get(i));
                // An absent value stays SQL null rather than becoming the text "null".
                row[i] = value == null ? null : String.valueOf(value);
            }
            rows.add(row);
        }
        LOG.log(Level.FINE, "{0}: {1} row(s)", new Object[] {resource.name(), rows.size()});
        return new Answer(columns, rows);
    }
}
