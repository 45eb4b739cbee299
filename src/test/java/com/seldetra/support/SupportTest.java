package com.seldetra.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Support: tickets through the support service (the stand-in), as the Bridge and the support window make them; SUPPORT's
 * licence gates, and the window it opens once they are passed.
 */
class SupportTest {

    private final HttpClient http = HttpClient.newHttpClient();

    @TempDir
    Path dir;

    /**
     * The cached support session is dropped before and after each test. Otherwise a balance cached
     * under one test's token would answer the next test.
     */
    @BeforeEach
    void ownConfigDirectory() {
        System.setProperty("fdbc.config.dir", dir.toString());
        SupportSession.invalidate();
    }

    @AfterEach
    void forget() {
        System.clearProperty("fdbc.config.dir");
        SupportSession.invalidate();
    }

    @Test
    void unpaidRefusesThenAGrantedPlanRaisesListsRepliesAndCloses() throws Exception {
        standin.StandIn.start();
        // A token unique to this directory, so the grants and tickets under it start empty.
        String token = "support-" + dir.getFileName();
        Files.writeString(dir.resolve("license.jwt"), token);

        // balance(true) asks the service again. With no plan granted, nothing can be raised and no
        // priority is left.
        SupportClient.Balance unpaid = SupportSession.balance(true);
        assertFalse(unpaid.canRaise);
        assertEquals(0, unpaid.priorityRemaining);
        SupportClient.Draft draft = new SupportClient.Draft();
        draft.subject = "Queries time out";
        draft.body = "Since Monday every query on ACME times out.";
        draft.priority = true;
        draft.files.add(new SupportClient.File("query.sql", "select 1 from dual".getBytes(StandardCharsets.UTF_8), null));
        // The refusal comes back as support_not_purchased and is thrown as Refused.
        SupportClient.Refused refused = assertThrows(SupportClient.Refused.class,
                () -> SupportSession.run(c -> c.raise(draft, unpaid)));
        assertEquals("support_not_purchased", refused.code);

        // Grants a PROFESSIONAL plan with one priority request.
        standin.LibraryAndSupport.grantSupport(token, "PROFESSIONAL", 1);
        // balance(false) returns the cached balance, so the grant is seen only after a refresh.
        SupportClient.Balance paid = SupportSession.balance(false);
        assertFalse(paid.canRaise, "kept until invalidated");
        paid = SupportSession.balance(true);
        assertTrue(paid.canRaise);
        SupportClient.Balance current = paid;
        SupportClient.Raised raised = SupportSession.run(c -> c.raise(draft, current));
        // The one file is stored, and the priority request is not denied.
        assertEquals(1, raised.attachmentsStored);
        assertNull(raised.priorityDenied);

        SupportClient.Listing listing = SupportSession.run(c -> c.list(25, 0));
        assertEquals(1, listing.tickets.size());
        assertTrue(listing.tickets.get(0).priority);
        assertEquals(raised.ticketNumber, listing.tickets.get(0).ticketNumber);
        assertFalse(listing.more);

        // A file larger than the plan allows is not sent, and is counted as not kept.
        List<SupportClient.File> files = List.of(
                new SupportClient.File("log.txt", new byte[] {1, 2, 3}, "text/plain"),
                new SupportClient.File("dump.bin", new byte[(int) current.maxFileBytes + 1], null));
        // The small file is stored and the oversized one is counted as failed.
        SupportClient.Replied replied = SupportSession.run(c -> c.reply(raised.ticketId, "Still failing.", files, current));
        assertEquals(1, replied.attachmentsStored);
        assertEquals(1, replied.attachmentsFailed);

        SupportClient.Ticket ticket = SupportSession.run(c -> c.get(raised.ticketId));
        assertEquals("Queries time out", ticket.summary.subject);
        assertEquals(draft.body, ticket.body);
        assertEquals("Still failing.", ticket.messages.get(0).text);
        // Attachments are listed in the order sent, raise first then reply. dump.bin is absent.
        assertEquals(List.of("query.sql", "log.txt"), ticket.attachments.stream().map(a -> a.filename).toList());

        // The one priority request was used by the raise: off is allowed, on again is refused.
        assertFalse(SupportSession.run(c -> c.priority(raised.ticketId)).priority);
        assertEquals("no_priority_left", assertThrows(SupportClient.Refused.class,
                () -> SupportSession.run(c -> c.priority(raised.ticketId))).code);

        // Closing is repeatable: true when it closes the ticket, false when the ticket was already
        // closed.
        boolean closedNow = SupportSession.run(c -> c.close(raised.ticketId));
        boolean closedAgain = SupportSession.run(c -> c.close(raised.ticketId));
        assertTrue(closedNow);
        assertFalse(closedAgain);
        assertEquals("no_such_ticket", assertThrows(SupportClient.Refused.class,
                () -> SupportSession.run(c -> c.get("T-99"))).code);
    }

    @Test
    void aMachineWithNoTokenIsRefusedBeforeAnythingIsSent() {
        // No token file: the refusal is not_registered, and its message carries FDBC-7011.
        SupportClient.Refused refused = assertThrows(SupportClient.Refused.class, () -> SupportSession.balance(true));
        assertEquals("not_registered", refused.code);
        assertTrue(refused.getMessage().startsWith("FDBC-7011: "), refused.getMessage());
    }

    @Test
    void refusedWithoutATokenOrBelowProfessional() throws Exception {
        // Surrounding spaces and repeated semicolons are accepted. A trailing word is not.
        assertTrue(SupportCommand.isSupportCommand("  support ;; "));
        assertFalse(SupportCommand.isSupportCommand("SUPPORT ME"));
        // No token gives 7011. A token that does not verify gives 7010.
        SQLException none = assertThrows(SQLException.class, () -> SupportCommand.open("acme", "u", null));
        assertEquals(7011, none.getErrorCode());
        // A token that does not verify licenses nothing, so the machine is below PROFESSIONAL.
        Files.writeString(dir.resolve("license.jwt"), "a.token.held");
        assertEquals(7010, assertThrows(SQLException.class, () -> SupportCommand.open("acme", "u", null)).getErrorCode());
    }

    @Test
    void theSupportWindowServesItsPageAndRoutes() throws Exception {
        standin.StandIn.start();
        Files.writeString(dir.resolve("license.jwt"), "window-" + dir.getFileName());
        // What SUPPORT starts once the licence checks have passed.
        SupportServer server = SupportServer.start("acme.fa.us2.oraclecloud.com", "FUSION.VIEWER", "ACME");
        try {
            HttpResponse<String> page = get(server.url());
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("/api/raise"), page.body());
            // The window's context echoes the host it was started with.
            assertTrue(post(server.url() + "api/context", "{}").body().contains("\"host\":\"acme.fa.us2.oraclecloud.com\""));
            HttpResponse<String> balance = post(server.url() + "api/balance", "{}");
            assertEquals(200, balance.statusCode());
            // No plan is granted for this token, so the balance says it cannot raise.
            assertTrue(balance.body().contains("\"canRaise\":false"), balance.body());
            // File contents are sent as base64 in "data".
            HttpResponse<String> raise = post(server.url() + "api/raise", "{\"subject\":\"Help\",\"body\":\"Please\","
                    + "\"files\":[{\"filename\":\"a.txt\",\"data\":\"aGk=\"}]}");
            // The service's refusal reaches the window as HTTP 403, with the service's code under
            // "error".
            assertEquals(403, raise.statusCode());
            assertTrue(raise.body().contains("\"error\":\"support_not_purchased\""), raise.body());
            assertEquals(200, post(server.url() + "api/list", "{\"offset\":0}").statusCode());
            // An unknown route is 404.
            assertEquals(404, post(server.url() + "api/nothing", "{}").statusCode());
        } finally {
            // Stopped in finally, so the server is stopped even when an assertion fails.
            server.stop();
        }
    }

    private HttpResponse<String> get(String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String url, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
