package com.seldetra.fusion.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Oracle's endpoint lists, as the stand-in for docs.oracle.com serves them. */
class EndpointCatalogTest {

    @BeforeAll
    static void standIn() throws Exception {
        // Started once for the class, before both reads below.
        standin.StandIn.start();
    }

    @Test
    void givesTheReleaseAndAPillarsResourcesWithTheirOperations() throws Exception {
        assertEquals("26d", EndpointCatalog.currentRelease());

        List<RestResource> resources = EndpointCatalog.read(Pillar.FSCM);
        assertEquals(1, resources.size());
        RestResource invoices = resources.get(0);
        assertEquals("Invoices", invoices.title());
        assertEquals("invoices", invoices.name());
        // The root path keeps the versioned segment of the listed resource.
        String root = "/fscmRestApi/resources/11.13.18.05/invoices";
        assertEquals(root, invoices.rootPath());
        // Operations come in the order of their titles. Those on one item add the
        // /{invoicesUniqID} segment to the root path.
        assertEquals(List.of(new RestOperation("Create an invoice", "POST", root),
                new RestOperation("Delete an invoice", "DELETE", root + "/{invoicesUniqID}"),
                new RestOperation("Get all invoices", "GET", root),
                new RestOperation("Get an invoice", "GET", root + "/{invoicesUniqID}"),
                new RestOperation("Update an invoice", "PATCH", root + "/{invoicesUniqID}")), invoices.operations());
    }
}
