package com.seldetra.core.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ConsoleServerTest {

    /** A console with one route, answering what it was sent. */
    static final class Echo extends ConsoleServer {
        @Override
        protected String indexAsset() {
            return "console.html";
        }

        @Override
        protected String description() {
            return "test console";
        }

        @Override
        protected boolean handle(String path, HttpExchange request) throws Exception {
            if ("/api/fail".equals(path)) {
                throw new IllegalStateException("it \"broke\"");
            }
            if (!"/api/echo".equals(path)) {
                return false;
            }
            // An absent or valueless parameter must read as "", not null.
            json(request, 200, "{\"q\":\"" + param(request, "q") + "\",\"none\":\"" + param(request, "x")
                    + "\",\"body\":\"" + read(request) + "\"}");
            return true;
        }
    }

    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<String> send(String url, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesThePageAndRoutesAndStopsWhenThePageHasGone() throws Exception {
        Echo console = new Echo();
        console.begin();
        String url = console.url();
        // Bound to the loopback address only, on a port the system picks.
        assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/"), url);

        // The root answers with the index asset, even to a POST.
        HttpResponse<String> page = send(url, "");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>console</title>"));
        assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").orElse(""));

        // "%26" decodes to '&' inside the value rather than splitting parameters. Percent escapes
        // and the body both decode as UTF-8.
        HttpResponse<String> echo = send(url + "api/echo?x&q=a%20b%26c%C3%A9", "b\u00e9");
        assertEquals("{\"q\":\"a b&c\u00e9\",\"none\":\"\",\"body\":\"b\u00e9\"}", echo.body());
        // handle() returning false gives 404.
        assertEquals(404, send(url + "api/none", "").statusCode());
        HttpResponse<String> failed = send(url + "api/fail", "");
        // An exception from handle() becomes 500, with its message as JSON and its quotes escaped.
        assertEquals(500, failed.statusCode());
        assertEquals("{\"error\":\"it \\\"broke\\\"\"}", failed.body());

        // A goodbye followed by a request, as a reload makes, keeps it running.
        assertEquals(204, send(url + "gone", "").statusCode());
        assertEquals(204, send(url + "alive", "").statusCode());
        // Waiting out the grace period after the request must not stop the server, because the
        // request cancelled the goodbye.
        Thread.sleep((ConsoleServer.GONE_GRACE_SECONDS + 1) * 1000L);
        assertEquals(204, send(url + "alive", "").statusCode());

        // A goodbye with nothing after it stops the server within the grace period. The extra 5
        // seconds are slack.
        send(url + "gone", "");
        assertTimeoutPreemptively(Duration.ofSeconds(ConsoleServer.GONE_GRACE_SECONDS + 5),
                console::awaitShutdown);
        assertFalse(isListening(url));
    }

    /**
     * Any failure to send counts as not listening.
     */
    private boolean isListening(String url) {
        try {
            send(url + "alive", "");
            return true;
        } catch (Exception refused) {
            return false;
        }
    }
}
