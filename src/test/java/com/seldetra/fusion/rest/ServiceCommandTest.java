package com.seldetra.fusion.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.core.util.Json;
import com.seldetra.license.Licences;
import com.seldetra.license.Tier;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SERVICE command and its REST console, the console begun behind the licence check as serve() begins it. */
class ServiceCommandTest {

    static final RestSession AUTHOR = new RestSession("acme.fa.us2.oraclecloud.com", "FUSION.AUTHOR", "Author#2024");
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void standIn() throws Exception {
        standin.StandIn.start();
    }

    /**
     * The route is appended straight to console.url(), so that URL must end with a slash.
     */
    static HttpResponse<String> post(RestConsole console, String json) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(console.url() + "api/send"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theConsoleServesItsPageAndSendsToThePod() throws Exception {
        // The console is started directly here, so serve()'s licence check is not run. The licence
        // has no account.
        RestConsole console = RestConsole.start(AUTHOR, Licences.of(Tier.STANDARD, null));
        try {
            String page = HTTP.send(HttpRequest.newBuilder(URI.create(console.url())).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(page.contains("Fusion REST console"), page);

            HttpResponse<String> got = post(console,
                    "{\"method\":\"GET\",\"path\":\"/fscmRestApi/resources/latest/invoices?limit=3\"}");
            Map<String, String> reply = Json.read(got.body());
            assertEquals("200", reply.get("status"));
            // The pod's body comes back as JSON text inside the reply, and limit=3 gives three
            // items.
            assertEquals(3, Json.objects(reply.get("body"), "items").size());

            HttpResponse<String> refused = post(console,
                    "{\"method\":\"POST\",\"path\":\"/fscmRestApi/resources/latest/invoices\",\"body\":\"{}\"}");
            // This POST is answered with HTTP 403 and an FDBC-6020 error, while the GET above went
            // through.
            assertEquals(403, refused.statusCode());
            assertTrue(Json.read(refused.body()).get("error").startsWith("FDBC-6020: "), refused.body());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the console listening.
            console.stop();
        }
    }

    @Test
    void theCommandNeedsASessionAndALicence() {
        // With no session the error is 6001, before any licence is asked for.
        assertEquals(6001, assertThrows(SQLException.class, () -> ServiceCommand.open(null)).getErrorCode());
        // This machine is not registered: the console is refused as not licensed.
        assertEquals(6021, assertThrows(SQLException.class, () -> ServiceCommand.serve(AUTHOR)).getErrorCode());
    }

    @Test
    void readsServiceAndRegister() {
        // Any case, surrounding spaces and a trailing semicolon are accepted, but a longer word is
        // not.
        assertTrue(ServiceCommand.isServiceCommand("  service ;"));
        assertFalse(ServiceCommand.isServiceCommand("SERVICES"));
        // Extra spaces and the semicolon are dropped. A bare REGISTER gives an empty id, and
        // another word gives null.
        assertEquals("Sub-42", ServiceCommand.registrationId("register  Sub-42;"));
        assertEquals("", ServiceCommand.registrationId("REGISTER"));
        assertNull(ServiceCommand.registrationId("REGISTERED x"));
    }
}
