package com.seldetra.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.core.url.JdbcUrlParser;
import com.seldetra.fusion.bip.BiCatalogClient;
import com.seldetra.fusion.bip.BipBackend;
import com.seldetra.fusion.rest.RestSession;
import com.seldetra.license.License;
import com.seldetra.license.Tier;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a licence unlocks, begun behind the check: the License built as the licence tests build
 * it, and the connection built as FdbcDriver builds it once the check has passed.
 */
class LicensedConnectionTest {

    static final String POD = "acme.fa.us2.oraclecloud.com";

    @TempDir
    Path dir;

    @BeforeEach
    void ownDirectories() throws Exception {
        System.setProperty("fdbc.config.dir", dir.toString());
        System.setProperty("fdbc.catalog.cache.dir", dir.resolve("catalog").toString());
        standin.StandIn.start();
    }

    @AfterEach
    void forget() {
        System.clearProperty("fdbc.config.dir");
        System.clearProperty("fdbc.catalog.cache.dir");
    }

    static License license(Tier tier) throws Exception {
        Constructor<License> made = License.class.getDeclaredConstructor(Tier.class, Instant.class, String.class, String.class);
        made.setAccessible(true);
        return made.newInstance(tier, Instant.now().plus(Duration.ofDays(365)), "ACME", null);
    }

    static FdbcConnection connect(Tier tier) throws Exception {
        BipBackend backend = new BipBackend(new BiCatalogClient(POD, "FUSION.AUTHOR", "Author#2024", null));
        backend.open();
        return new FdbcConnection(backend, JdbcUrlParser.parse("jdbc:seldetra:@" + POD), license(tier), "FUSION.AUTHOR",
                new RestSession(POD, "FUSION.AUTHOR", "Author#2024"));
    }

    static List<String> column(ResultSet rs, String label) throws Exception {
        List<String> values = new ArrayList<>();
        try (rs) {
            while (rs.next()) {
                values.add(rs.getString(label));
            }
        }
        return values;
    }

    @Test
    void queriesReturnThePodsRowsCappedOnARowLimitedTierAndFillParameters() throws Exception {
        try (FdbcConnection c = connect(Tier.STANDARD); Statement st = c.createStatement()) {
            assertEquals(List.of("1001", "1002", "1003", "1004", "1005"),
                    column(st.executeQuery("select person_number from per_all_people_f order by 1"), "PERSON_NUMBER"));
        }
        String pairs = "select a.column_name from all_tab_columns a, all_tab_columns b";
        try (FdbcConnection c = connect(Tier.FREE); Statement st = c.createStatement()) {
            assertEquals(200, column(st.executeQuery(pairs), "COLUMN_NAME").size());
            try (PreparedStatement ps = c.prepareStatement(
                    "select full_name /* not a ? */ from per_person_names_f where person_id = ? and name_type = ?")) {
                assertEquals(2, ps.getParameterMetaData().getParameterCount());
                ps.setLong(1, 300000004L);
                ps.setString(2, "FR");
                assertEquals(List.of("Germain, Marie-Sophie"), column(ps.executeQuery(), "FULL_NAME"));
            }
        }
    }

    @Test
    void metadataAndAClientsCatalogueQueryReadTheDictionary() throws Exception {
        try (FdbcConnection c = connect(Tier.PROFESSIONAL); Statement st = c.createStatement()) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals(List.of("FUSION"), column(md.getSchemas(), "TABLE_SCHEM"));
            ResultSet tables = md.getTables(null, "FUSION", "PER%", new String[] {"TABLE", "VIEW", "SYNONYM"});
            List<String> found = new ArrayList<>();
            while (tables.next()) {
                found.add(tables.getString("TABLE_NAME") + " " + tables.getString("TABLE_TYPE"));
            }
            assertEquals(List.of("PER_ALL_PEOPLE_F TABLE", "PER_PERSON_NAMES_F TABLE", "PER_PERSON_NAMES_F_V VIEW"), found);
            ResultSet columns = md.getColumns(null, "FUSION", "PER_ALL_PEOPLE_F", "%");
            assertTrue(columns.next());
            assertEquals("PERSON_ID NUMBER NO", columns.getString("COLUMN_NAME") + " " + columns.getString("TYPE_NAME")
                    + " " + columns.getString("IS_NULLABLE"));
            assertEquals(6, 1 + column(columns, "COLUMN_NAME").size());

            List<String> listed = column(st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES\n"
                    + " WHERE TABLE_SCHEMA = 'FUSION' AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"), "TABLE_NAME");
            listed.sort(null);
            assertEquals(List.of("PER_ALL_PEOPLE_F", "PER_PERSON_NAMES_F"), listed);
        }
    }
}
