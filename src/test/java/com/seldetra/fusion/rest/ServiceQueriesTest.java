package com.seldetra.fusion.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQL on the services schemas, answered from the endpoint list and the stand-in pod's REST services. */
class ServiceQueriesTest {

    static final String POD = "acme.fa.us2.oraclecloud.com";
    static final RestSession AUTHOR = new RestSession(POD, "FUSION.AUTHOR", "Author#2024");

    @BeforeAll
    static void standIn() throws Exception {
        standin.StandIn.start();
    }

    @Test
    void listsASchemasTablesAndReturnsAResourcesRows() throws SQLException {
        String tables = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = 'SERVICES_HCM'";
        // The pillar is read from the quoted OWNER value.
        assertEquals(Pillar.HCM, ServiceQueries.pillarIn(tables));
        ServiceQueries.Answer listed = ServiceQueries.answer(tables, AUTHOR);
        assertEquals(1, listed.rows().size());
        // Each listed row is schema, resource name and title.
        assertArrayEquals(new String[] {"SERVICES_HCM", "workers", "Workers"}, listed.rows().get(0));

        ServiceQueries.Answer one = ServiceQueries.answer(
                "select InvoiceNumber, Supplier from SERVICES_FSCM.invoices where InvoiceNumber = 'INV-0007'", AUTHOR);
        // Columns keep the order and case of the select list.
        assertEquals(List.of("InvoiceNumber", "Supplier"), one.columns());
        assertEquals(1, one.rows().size());
        assertArrayEquals(new String[] {"INV-0007", "Globex Corporation"}, one.rows().get(0));
        // Invoice n is Initech's when n mod 3 = 2 and paid when n mod 4 = 0: 21 of 250, over two pages.
        String paid = "SELECT * FROM services_fscm.Invoices i WHERE i.Supplier = 'Initech' AND i.PaidStatus = 'Paid'";
        assertEquals(21, ServiceQueries.answer(paid, AUTHOR).rows().size());
        // No match gives an empty list, not null.
        assertTrue(ServiceQueries.answer(paid.replace("Initech", "Nobody"), AUTHOR).rows().isEmpty());
        // With no filter all 250 invoices come back, over every page.
        assertEquals(250, ServiceQueries.answer("select * from SERVICES_FSCM.invoices", AUTHOR).rows().size());

        // An unknown resource in a known schema is refused with 6007.
        SQLException unknown = assertThrows(SQLException.class,
                () -> ServiceQueries.answer("SELECT * FROM SERVICES_HCM.absences", AUTHOR));
        assertEquals(6007, unknown.getErrorCode());
    }

    @Test
    void otherSqlIsNotAnsweredHere() throws SQLException {
        String sql = "SELECT * FROM PER_ALL_PEOPLE_F";
        assertNull(ServiceQueries.pillarIn(sql));
        // A null answer means the SQL is not for a services schema and is not answered here.
        assertNull(ServiceQueries.answer(sql, AUTHOR));
        // A DELETE on a services schema also gives null, not an error.
        assertNull(ServiceQueries.answer("DELETE FROM SERVICES_FSCM.invoices", AUTHOR));
    }

    @Test
    void refusalsAreTheirFdbcCodes() {
        String workers = "SELECT * FROM SERVICES_HCM.workers";
        // With no session the error is 6002.
        assertEquals(6002, assertThrows(SQLException.class, () -> ServiceQueries.answer(workers, null)).getErrorCode());
        // A viewer's session is refused with a message saying it is not authorized.
        SQLException forbidden = assertThrows(SQLException.class, () -> ServiceQueries.answer(workers,
                new RestSession(POD, "FUSION.VIEWER", "Viewer#2024")));
        assertTrue(forbidden.getMessage().contains("not authorized"), forbidden.getMessage());
        SQLException unlicensed = RestEntitlement.refusal(Pillar.HCM);
        // The unlicensed refusal is 6022 with SQLState 28000, invalid authorization.
        assertEquals(6022, unlicensed.getErrorCode());
        assertEquals("28000", unlicensed.getSQLState());
    }
}
